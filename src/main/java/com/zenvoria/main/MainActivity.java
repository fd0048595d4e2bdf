/*
 * Hosts a JavaScript-enabled WebView, registers itself with MainApplication, and hands the data
 * URI of each arriving Intent to EsscHelper.payPageBack, both at creation and on later Intents.
 */
package com.zenvoria.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenvoria.frame.essc.EsscHelper;

/**
 * 主界面：承载前端页面的WebView，也是电子社保卡支付返回链接 scheme://elinb/mainPage 的落点
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        ((MainApplication) getApplication()).setMainActivity(this);
        EsscHelper.payPageBack(getIntent().getData());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest Intent; otherwise a reused instance
        // keeps returning the Intent it was created with.
        setIntent(intent);
        EsscHelper.payPageBack(intent.getData());
    }
}
