/*
 * Shows one URL from the caller's extras in a WebView, with JavaScript on or off according to the
 * EnableJavaScript1 extra. The WebView and close button stay hidden, and a Loading dialog shows,
 * until a page finishes. Every later link loads in the same WebView. The close button and the Back
 * key both set result code 999. A lost render process rebuilds the activity.
 */
package com.fensaria.fafafa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/***
 *
 * Activity that shows a URL opened from WebView_Style0 in its own WebView.
 */

@SuppressLint("SetJavaScriptEnabled")
public class WebView_Style1 extends Activity {
    private WebView mWebView = null;
    private Button BtnClose = null;
    /**
     * Copied from the caller's extras in onCreate; a missing extra reads as false.
     */
    private Boolean WebView1_JavaScriptEnable = false; // The JavaScript of WebView Opened URL
    private ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and view ids are found by name at run time, and getIdentifier returns 0 when
        // a name does not exist.
        int layoutid = WebView_Style1.this.getResources().getIdentifier("webview_style1", "layout", getPackageName());
        setContentView(layoutid);

        // The intent must carry extras, because getExtras returns null when there are none.
        Bundle BD = getIntent().getExtras();
        String URL = BD.getString("URL"); // Get WebView URL from the Caller
        WebView1_JavaScriptEnable = BD.getBoolean("EnableJavaScript1"); // Get the JavaScript of WebView Opened URL from the Caller

        mWebView = findViewById(this.getResources().getIdentifier("webView1", "id", getPackageName()));
        // Hidden until onPageFinished, so a half-loaded page is not shown.
        mWebView.setVisibility(WebView.INVISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(WebView1_JavaScriptEnable); // Determines if the WebView1 must support JavaScript, yes or no
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.loadUrl(URL);
        // The dialog is dismissed by page finish, the close button, the Back key or render-process
        // loss.
        pd = ProgressDialog.show(WebView_Style1.this, null, "Loading");

        BtnClose = findViewById(this.getResources().getIdentifier("BtnClose", "id", getPackageName()));
        BtnClose.setVisibility(Button.INVISIBLE);
        BtnClose.setOnClickListener(new Button.OnClickListener() { //Close the WebView1 Activity
            public void onClick(View v) {
                pd.dismiss();
                setResult(999, null);
                WebView_Style1.this.finish();
            }
        });
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link, whatever its scheme or host, stays in this WebView. Returning true tells
            // the WebView that the load is handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This runs for every finished page, so on later pages showing the views and
            // dismissing the dialog again have no further effect.
            mWebView.setVisibility(WebView.VISIBLE);
            BtnClose.setVisibility(Button.VISIBLE);
            pd.dismiss();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Keeps the default WebViewClient handling, which cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

        @SuppressLint("LongLogTag")
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is taken out and destroyed, and the screen is built again with a new one.
            ((ViewGroup) view.getParent()).removeView(view);
            // The view is removed from its parent before it is destroyed. recreate then runs
            // onCreate again, which inflates a fresh WebView and shows a new Loading dialog.
            view.destroy();
            pd.dismiss();
            WebView_Style1.this.recreate();
            // didCrash is false when the system ended the renderer to free memory. Both branches
            // return true, because returning false would end the app's process too.
            if (!detail.didCrash()) {
                Log.e("WebView_Style1", "System killed the WebView rendering process " +
                        "to reclaim memory. Recreating...");
                return true; // The app continues executing.
            }
            Log.e("WebView_Style1", "The WebView rendering process crashed!");
            return true; // The app continues executing.
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // Back key
                // Back sets the same result as the close button, and the call to super then
                // carries out the normal Back action.
                setResult(999, null);
                pd.dismiss();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
