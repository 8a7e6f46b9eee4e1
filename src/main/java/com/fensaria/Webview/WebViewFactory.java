package com.fensaria.Webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebView;

public class WebViewFactory
{
    /**
     * Makes the WebView of ArkWebviewActivity: JavaScript on, a UnityWebViewClient that reports to
     * the game object, and the activity's JavaScriptInterface under the game object's name.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public static WebView Create(Activity activity, String gameObject, ArkWebviewActivity webviewActivity)
    {
        WebView webview = new WebView(activity);
        webview.getSettings().setJavaScriptEnabled(true);

        UnityWebViewClient client = new UnityWebViewClient();
        client.setGameObject(gameObject);
        client.setWebview(webview);
        client.setWebviewActivity(webviewActivity);
        webview.setWebViewClient(client);

        webview.addJavascriptInterface(webviewActivity.new JavaScriptInterface(activity), gameObject);
        return webview;
    }
}
