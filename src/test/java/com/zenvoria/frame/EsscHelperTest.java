/*
 * Checks EsscHelper.openPayPage from the main activity. When an app is registered for "balance"
 * links, it must start an ACTION_VIEW intent whose link carries the return URL and the given
 * query. Without such an app it starts nothing and shows a toast. The first test then feeds return
 * links to the activity through newIntent and reads what the main WebView loads.
 */
package com.zenvoria.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvoria.frame.essc.EsscHelper;
import com.zenvoria.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EsscHelperTest {

    @Test
    public void openPayPageStartsThePayAppAndItsReturnLinkReportsBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The WebView is taken as the activity's root content view.
        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("balance");
        // Registers an activity in the Robolectric package manager with a VIEW filter on the
        // "balance" scheme, so the pay link resolves.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("essc.app", "essc.app.Pay"));
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("essc.app", "essc.app.Pay"), filter);

        EsscHelper.openPayPage(main, webView, "orderNo=42&amt=1.00");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("balance://essc:8888/open?appBackUrl=scheme://elinb/mainPage&orderNo=42&amt=1.00", started.getDataString());

        // The pay app returns through the launcher, which hands the link to payPageBack.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("scheme://elinb/mainPage?error=1&errorMsg=it%27s%2520off")));
        assertEquals("javascript:payPageBack('1','it\\'s\\x2520off')", shadowOf(webView).getLastLoadedUrl());

        // A link without an error leaves the last loaded URL unchanged, so no new script is run
        // for it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("scheme://elinb/mainPage?orderNo=42")));
        assertEquals("javascript:payPageBack('1','it\\'s\\x2520off')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void openPayPageWithoutThePayAppToasts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With checkActivities on, starting an activity that nothing resolves throws instead of
        // being recorded.
        shadowOf(main.getApplication()).checkActivities(true);
        EsscHelper.openPayPage(main, new WebView(main), "orderNo=1");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("未安装张家港电子社保卡APP", ShadowToast.getTextOfLatestToast());
    }
}
