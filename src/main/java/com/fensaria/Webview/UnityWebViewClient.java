package com.fensaria.Webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensaria.ArkMainActivity;
import com.unity3d.player.UnityPlayer;

public class UnityWebViewClient extends WebViewClient
{
    private WebView webview = null;
    private String mGameObject;
    private ArkWebviewActivity webviewActivity = null;
    private String lastLoadPage = "";
    public void setGameObject(String gameObject) {
        mGameObject = gameObject;
    }

    public void setWebview(WebView webview) {
        this.webview = webview;
    }

    public void setWebviewActivity(ArkWebviewActivity activity) {
        this.webviewActivity = activity;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        if (webview != null) {
            webview.invalidate();
        }
        // On API 18 and below, a repeated start for the same address as the last one is dropped,
        // so there Unity gets one onLoadStart per address.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 && url.compareTo(lastLoadPage) == 0)
        {
            return;
        }
        lastLoadPage = url;
        UnityPlayer.UnitySendMessage(mGameObject, "onLoadStart", url);
        if (url.startsWith("ark://") && url.length()>6)
        {
            String[] parts = url.split("ark://");
            String str = parts[1];
            Log.i("ArkPlugin", "callBackFuncName: " + str);
            UnityPlayer.UnitySendMessage(mGameObject, str, url);
        }
        if (url.startsWith("ark://") && webviewActivity != null) {
            webviewActivity.load("about:blank");
            webviewActivity.stopActivity();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	Log.i("ArkPlugin", "shouldOverrideUrlLoading!!!");
    	 if (url == null) return false;
    	try
    	{
	        // Only http, https and ark addresses stay in this WebView; any other scheme is opened
	        // through ArkMainActivity.mActivity, and if that throws, the error is logged and the
	        // load is still swallowed.
	        if (!(url.startsWith("http://") || url.startsWith("https://") ||url.startsWith("ark://")))
	        {
	        	// other schemes are handed to the system
	        	Intent paymentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	ArkMainActivity.mActivity.startActivity(paymentIntent);
	        	Log.i("ArkPlugin", "url:" + url);
	            return true;

	        }
    	}catch(Exception e){Log.i("ArkPlugin", "shouldOverrideUrlLoading Exception:" + e.toString()); return true;}
        // Loading in the same view and returning true keeps navigation inside this WebView rather
        // than handing it to another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public boolean onRenderProcessGone (final WebView view, final RenderProcessGoneDetail detail)
    {
        // The dead WebView is taken out and destroyed, and the activity is built again with a new one.
        ((ViewGroup) view.getParent()).removeView(view);
        view.destroy();
        if (webviewActivity != null) {
            webviewActivity.recreate();
        }
        // Both a system kill and a crash return true, which tells Android the app handled the
        // loss, so it is not terminated.
        if (!detail.didCrash()) {
            Log.e("ArkPlugin","System killed the WebView rendering process " +
                    "to reclaim memory. Recreating...");

            return true; // The app continues executing.
        }

        Log.e("ArkPlugin","The WebView rendering process crashed!");
        return true; // The app continues executing.
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        if (webview != null) {
            webview.invalidate();
        }
        UnityPlayer.UnitySendMessage(mGameObject, "onLoadFinish", url);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onReceivedError(WebView webView, int errorCode, String str, String url) {
        if (webview != null) {
            webview.invalidate();
        }
        UnityPlayer.UnitySendMessage(mGameObject, "onLoadFail", url);
    }

}
