/*
 * Drives the payment activity under Robolectric through its three launch modes: a "tn" extra, a
 * "url" extra, or no extra. In URL mode, the tests fetch the JavaScript object registered on the
 * WebView under ZRCBConst.JSBRIDGE and call its methods by reflection, as page script would. They
 * then check window flags, loaded URLs, started intents and what reaches observers registered on
 * the IObserver singleton. Each observer is registered just before the step whose result it should
 * collect, so its list holds only that step's value.
 */
package com.melberen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.melberen.sdk.observer.IObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZRCPayActivityTest {

    @Test
    public void tnPaysAtOnceAndTheCallbackHearsUnpaid() {
        List<String> results = new ArrayList<>();
        IObserver.getInstance().regist(results::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZRCPayActivity.class).putExtra("tn", "201912");
        ZRCPayActivity activity = Robolectric.buildActivity(ZRCPayActivity.class, intent).create().get();
        // The list must hold exactly one value, "2", so nothing else reaches the observer while
        // the activity is created.
        assertEquals(List.of("2"), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlLoadsTheCashierPageWithItsBridge() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZRCPayActivity.class).putExtra("url", "http://127.0.0.1/cashier");
        ZRCPayActivity activity = Robolectric.buildActivity(ZRCPayActivity.class, intent).create().get();
        WebView webView = activity.findViewById(R.id.webview);
        // The URL extra is loaded into the WebView exactly as given.
        assertEquals("http://127.0.0.1/cashier", shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface(ZRCBConst.JSBRIDGE);

        // openScreenShot sets FLAG_SECURE on the window and stopScreenShot clears it; the bit is
        // tested through a mask, so other window flags do not affect the result.
        call(bridge, "openScreenShot");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call(bridge, "stopScreenShot");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // No wallet package is installed in the Robolectric package manager, so the answer sent
        // back to the page as a javascript: URL carries 'false'.
        call(bridge, "checkWalletInstalled");
        assertEquals("javascript:checkWalletInstalled('false')", shadowOf(webView).getLastLoadedUrl());

        // Registered only now, so the list collects just the value passed to payResultNotify,
        // which must arrive unchanged as "3".
        List<String> results = new ArrayList<>();
        IObserver.getInstance().regist(results::add);
        call(bridge, "payResultNotify", "3");
        assertEquals(List.of("3"), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheCashiersOriginStaysInTheBridgedWebView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZRCPayActivity.class).putExtra("url", "http://127.0.0.1/cashier");
        ZRCPayActivity activity = Robolectric.buildActivity(ZRCPayActivity.class, intent).create().get();
        WebView webView = activity.findViewById(R.id.webview);
        // The first URL shares scheme, host and port with the cashier URL and is loaded in the
        // WebView. The second has another host, so it is not loaded (the last URL stays step2) and
        // instead goes out as an ACTION_VIEW intent carrying it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/cashier/step2");
        assertEquals("http://127.0.0.1/cashier/step2", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.test/page");
        assertEquals("http://127.0.0.1/cashier/step2", shadowOf(webView).getLastLoadedUrl());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://other.test/page", opened.getDataString());
    }

    @Test
    public void bridgeUnionPayAndGoBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZRCPayActivity.class).putExtra("url", "http://127.0.0.1/cashier");
        ZRCPayActivity activity = Robolectric.buildActivity(ZRCPayActivity.class, intent).create().get();
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface(ZRCBConst.JSBRIDGE);
        List<String> results = new ArrayList<>();
        IObserver.getInstance().regist(results::add);
        // unionPay with a trade number and mode "00" must give the observer "2" once call has
        // idled the looper.
        call(bridge, "unionPay", "tn-1", "00");
        assertEquals(List.of("2"), results);

        // A fresh activity is built so that isFinishing reflects goBack alone and not anything the
        // pay step left behind.
        activity = Robolectric.buildActivity(ZRCPayActivity.class, intent).create().get();
        bridge = shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface(ZRCBConst.JSBRIDGE);
        call(bridge, "goBack");
        assertTrue(activity.isFinishing());
    }

    /**
     * Looks up a public method with one String parameter per argument and invokes it. Any
     * reflective failure, including an exception thrown inside the bridge method and wrapped as
     * InvocationTargetException, fails the test as an AssertionError.
     */
    private static void call(Object bridge, String name, String... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            bridge.getClass().getMethod(name, types).invoke(bridge, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs whatever the bridge method posted to the main looper, so the assertions after call
        // see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void neitherExtraToastsAndFinishes() {
        // With neither extra, the activity must show the expected toast and finish.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZRCPayActivity.class);
        ZRCPayActivity activity = Robolectric.buildActivity(ZRCPayActivity.class, intent).create().get();
        assertEquals("请传入有效参数", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
