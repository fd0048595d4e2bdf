/*
 * Runs a checkout in one of two ways: it hands a transaction number straight to the UnionPay SDK,
 * or it loads a checkout page in a WebView. The page calls back through a JavaScript bridge, and
 * each call becomes a handler message, so window flags, WebView calls and SDK launches run on the
 * main thread. When a payment ends, the result string goes through the IObserver singleton under
 * the key "pay" and the activity closes. The back key steps back through WebView history before it
 * closes the activity.
 */
package com.melberen.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.unionpay.UPPayAssistEx;
import com.melberen.sdk.observer.IObserver;
import com.melberen.sdk.pojo.UnionEntity;

/**
 * 收银台
 */
public class ZRCPayActivity extends Activity {
    private ProgressBar mProgress;
    private WebView mWebView;
    /**
     * Checkout page address, and the origin that MyWebviewClient compares every navigation
     * against.
     */
    private String url;
    /**
     * tn and mode go unchanged to UPPayAssistEx.startPay when tn is non-empty.
     */
    private String tn;
    private String mode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        getParams_2();
    }

    /**
     * 方法②获取数据
     */
    private void getParams_2(){
        /**
         * 获取并检查url参数
         */
        url = getIntent().getStringExtra("url");
        /**
         * 获取并检查云闪付参数
         */
        tn = getIntent().getStringExtra("tn");
        mode = getIntent().getStringExtra("mode");
        // tn takes priority over url. When both extras are set, the WebView is never set up, so
        // mWebView and mProgress stay null.
        if(!TextUtils.isEmpty(tn)){//传入云闪付参数则直接拉起支付
            UPPayAssistEx.startPay(this, null,null, tn, mode);
        }else if(!TextUtils.isEmpty(url)){//传入url则去加载
            initWebview();
        }else {
            // If neither extra is set, or both are empty, a toast is shown and the activity closes
            // without notifying any observer.
            Toast.makeText(this, "请传入有效参数", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    /**
     * 初始化webview并加载url
     */
    private void initWebview(){
        mProgress = (ProgressBar)findViewById(R.id.Progress);
        mWebView = (WebView) findViewById(R.id.webview);
        //----->参数配置
        //设置支持缩放
        mWebView.getSettings().setBuiltInZoomControls(true);
        //设置支持缩放，单列显示，此两项结合可完美适配
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //设置手动设置“window.width”为自适应宽度
        mWebView.getSettings().setUseWideViewPort(true);
        //缩放至屏幕大小
        mWebView.getSettings().setLoadWithOverviewMode(true);
        /**
         * 开启H5新特性支持定位
         * 开启h5存储
         */
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        /**
         * 支持js
         */
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes JsInterface to page scripts as the global object named by ZRCBConst.JSBRIDGE,
        // for example JSBridge.unionPay(orderInfo, mode).
        mWebView.addJavascriptInterface(new JsInterface(),ZRCBConst.JSBRIDGE);
        /**
         * 添加客户端支持
         */
        mWebView.setWebViewClient(new MyWebviewClient());
        mWebView.setWebChromeClient(new MyChromeClient());
        mWebView.loadUrl(url);
    }
    /**
     * 消息通知
     */
    Handler mHandler = new Handler(){
        // The activity is built on the main thread, so this handler runs there. Bridge calls
        // arrive on a WebView background thread and are queued here in order. A code with no case
        // is ignored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ZRCBConst.GOBACK:
                    // Reuses the back-key logic: it steps back in WebView history if it can,
                    // otherwise it finishes. The null event is fine, because the back branch reads
                    // only the key code.
                    onKeyDown(KeyEvent.KEYCODE_BACK,null);
                    break;
                //禁止截屏
                case ZRCBConst.OPENSCREENSHOT:
                    Log.v(ZRCBConst.DEBUG,"禁止截屏");
                    // FLAG_SECURE blocks screenshots of this window until STOPSCREENSHOT clears
                    // it.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    break;
                //允许截屏
                case ZRCBConst.STOPSCREENSHOT:
                    Log.v(ZRCBConst.DEBUG,"允许截屏");
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    break;
                //检查手机中是否安装云闪付
                case ZRCBConst.CHECKWALLETINSTALLED:
                    boolean b = UPPayAssistEx.checkWalletInstalled(ZRCPayActivity.this);
                    Log.v(ZRCBConst.DEBUG,"是否安装银联云闪付："+b);
                    // Answers by calling the page's global checkWalletInstalled function with the
                    // boolean as a quoted string, for example checkWalletInstalled('true').
                    mWebView.loadUrl("javascript:checkWalletInstalled('"+b+"')");
                    break;
                //调起云闪付
                case ZRCBConst.UNIONPAY:
                    // msg.obj is the UnionEntity built in JsInterface.unionPay; the page's order
                    // info and mode reach the SDK unchanged.
                    UnionEntity entity = (UnionEntity) msg.obj;
                    Log.v(ZRCBConst.DEBUG,"银联支付："+entity.getOrderInfo() + "->" + entity.getMode());
                    UPPayAssistEx.startPay(ZRCPayActivity.this, null,null, entity.getOrderInfo(), entity.getMode());
                    break;
                //行内支付通知结果
                case ZRCBConst.PAYRESULTNOTIFY:
                    Log.v(ZRCBConst.DEBUG,"行内支付通知结果："+msg.obj);
                    sendPayResultNotify(String.valueOf(msg.obj));
                    break;
            }
        }
    };
    /**
     * msg.what消息
     * @param i
     */
    private void sendHandler(int i){
        Message msg = new Message();
        msg.what = i;
        mHandler.sendMessage(msg);
    }
    /**
     * msg.what消息，携带参数
     * @param i
     * @param obj
     */
    private void sendHandler(int i , Object obj){
        Message msg = new Message();
        msg.what = i;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }
    /**
     * 处理银联收银台回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result data, nothing is reported and the activity stays open.
        if (data == null) {
            return;
        }
        String str = data.getExtras().getString("pay_result");
        // Maps pay_result to the code sent to observers: "success" gives "1" and "cancel" gives
        // "3". "fail", any other text or a missing value keeps "2".
        String code = "2";

        if ("success".equals(str)) {
            code = "1";
        } else if ("fail".equals(str)) {
            code = "2";
        } else if ("cancel".equals(str)) {
            code = "3";
        }
        sendPayResultNotify(code);
    }
    /**
     * 对外通知支付结果
     * @param type
     */
    private void sendPayResultNotify(String type) {
        // Calls the callback registered under "pay", if one exists, then closes the activity
        // whether or not a callback was registered.
        IObserver.getInstance().notify("pay", type);
        //通知结果成功关闭页面
        finish();
    }
    /**
     * 重写监听返回按钮
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, and other keys fall through. On the tn path mWebView is
        // null, so back simply finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView != null && mWebView.canGoBack()) {
                Log.v("DEBUG", "返回收银台");
                mWebView.goBack();
            } else {
                Log.v("DEBUG", "关闭收银台");
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * 内部类H5监听
     * 重写方法实现
     */
    private class MyWebviewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //js桥只留给收银台同源的页面，其他页面交给浏览器打开
            Uri target = Uri.parse(url), cashier = Uri.parse(ZRCPayActivity.this.url);
            // Same origin means equal scheme and authority, where the authority includes host,
            // port and any user info. A link that differs only in port or subdomain counts as
            // foreign.
            if (TextUtils.equals(target.getScheme(), cashier.getScheme()) && TextUtils.equals(target.getAuthority(), cashier.getAuthority())) {
                view.loadUrl(url);
            } else {
                // Foreign links go to whichever app handles ACTION_VIEW for that URI; if no app
                // does, startActivity throws.
                startActivity(new Intent(Intent.ACTION_VIEW, target));
            }
            // Returning true in both branches stops the WebView's own load, so in-origin pages
            // load only through the explicit loadUrl above.
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bar is shown at each page start and hidden at finish. onProgressChanged fills it
            // between with values from 0 to 100.
            mProgress.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgress.setVisibility(View.GONE);
        }
    }
    /**
     * 内部类H5监听，
     * 进度条
     */
    private class MyChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            mProgress.setProgress(newProgress);
        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }
    }
    /**
     * 内部类js桥接口调用监听
     * 增加注解保证安全性
     */
    private class JsInterface {
        /**
         * 返回上一页
         */
        @JavascriptInterface
        public void goBack() {
            // Closes the activity without sending a pay result, and it skips the history step that
            // the GOBACK message takes.
            finish();
        }
        /**
         * 监听js层的 禁止截屏调用
         */
        @JavascriptInterface
        public void openScreenShot(){
            sendHandler(ZRCBConst.OPENSCREENSHOT);
        }
        /**
         * 监听js层的 允许截屏调用
         */
        @JavascriptInterface
        public void stopScreenShot(){
            sendHandler(ZRCBConst.STOPSCREENSHOT);
        }
        /**
         * 监听js层的 检查手机中是否安装云闪付
         */
        @JavascriptInterface
        public void checkWalletInstalled(){
            sendHandler(ZRCBConst.CHECKWALLETINSTALLED);
        }
        /**
         * 监听js层的 调起云闪付
         * 参数由js层给定
         */
        @JavascriptInterface
        public void unionPay(String orderInfo,String mode){
            // Wraps both strings in a UnionEntity so they travel as one msg.obj; nothing is
            // checked here.
            sendHandler(ZRCBConst.UNIONPAY,new UnionEntity(orderInfo,mode));
        }
        /**
         * 监听js层的的  行内支付-通知结果
         * 参数由js层给定
         */
        @JavascriptInterface
        public void payResultNotify(String type){
            // Observers receive whatever string the page sends, not only the codes "1" to "3". A
            // null becomes the string "null" through String.valueOf.
            sendHandler(ZRCBConst.PAYRESULTNOTIFY,type);
        }
    }
}
