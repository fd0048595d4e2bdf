/*
 * Launches an external electronic social-security card app through a custom-scheme deep link, and
 * later passes that app's error result into a WebView's JavaScript. The WebView is kept in a
 * static field between the two steps, so openPayPage must run before payPageBack can reach any
 * page.
 */
package com.zenvoria.frame.essc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.zenvoria.main.MainActivity;
import com.zenvoria.main.MainApplication;

import java.util.List;

/**
 * 电子社保卡
 */
public class EsscHelper {

    /**
     * This holds the last WebView given to openPayPage until a later call replaces it.
     */
    private static WebView webView;

    public static void openPayPage(Activity activity, WebView webView, String url) {
        MainActivity mainActivity = ((MainApplication) activity.getApplication()).getMainActivity();
        EsscHelper.webView = webView;
        // The caller's url is added after "&", so it must be extra query parameters that are
        // already encoded; appBackUrl tells the other app where to return.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("balance://essc:8888/open?appBackUrl=scheme://elinb/mainPage&" + url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These flags start the target in a fresh task and clear any older activities of that
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            mainActivity.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(mainActivity, "未安装张家港电子社保卡APP", Toast.LENGTH_LONG).show();
        }
    }

    public static void payPageBack(Uri data) {
        // Nothing happens until openPayPage has stored a WebView and the return Uri is non-null.
        if(webView != null && data != null) {
            String url = data.toString();
            String scheme = data.getScheme();
            String host = data.getHost();
            int port = data.getPort();
            String path = data.getPath();
            List<String> pathPieces = data.getPathSegments();
            String queryString = data.getQuery();
            String error = data.getQueryParameter("error");
            String errorMessage = data.getQueryParameter("errorMsg");
            // Only a non-empty error parameter triggers the page callback; a return without one
            // sends nothing to the page.
            if(error != null && !"".equals(error)) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                // JavaScript is switched on before loadUrl because the javascript: URL only runs
                // when it is enabled.
                webView.loadUrl("javascript:payPageBack('" + escapeJs(error) + "','" + escapeJs(errorMessage) + "')");
            }
        }
    }

    // 转义后放入单引号JS字符串，null按"null"输出
    private static String escapeJs(String value) {
        // Escapes backslashes, quotes and line breaks, for example it's becomes it\'s. A percent
        // sign becomes \x25 so it cannot begin a URL escape inside the javascript: URL.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25");
    }

}
