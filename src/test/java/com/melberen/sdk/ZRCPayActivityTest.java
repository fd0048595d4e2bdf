package com.melberen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        assertEquals(List.of("2"), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlLoadsTheCashierPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZRCPayActivity.class).putExtra("url", "http://127.0.0.1/cashier");
        ZRCPayActivity activity = Robolectric.buildActivity(ZRCPayActivity.class, intent).create().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/cashier", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void neitherExtraToastsAndFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZRCPayActivity.class);
        ZRCPayActivity activity = Robolectric.buildActivity(ZRCPayActivity.class, intent).create().get();
        assertEquals("请传入有效参数", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
