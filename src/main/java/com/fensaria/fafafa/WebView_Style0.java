package com.fensaria.fafafa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 *
 * Activity that shows the URL passed by the caller in a WebView.
 * Links may open a further WebView activity or the default browser.
 */


@SuppressLint("SetJavaScriptEnabled")
public class WebView_Style0 extends Activity {
    private WebView mWebView = null;
    private Button BtnClose = null;
    private Boolean WebView0_JavaScriptEnable = false, WebView1_JavaScriptEnable = false; // The JavaScript of WebView Opened URL
    private ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutid = WebView_Style0.this.getResources().getIdentifier("webview_style0", "layout", getPackageName());
        setContentView(layoutid);

        Bundle BD = getIntent().getExtras();
        String URL = BD.getString("URL"); // Get WebView URL from the Caller
        WebView0_JavaScriptEnable = BD.getBoolean("EnableJavaScript0"); // Get WebView JavaScript Enable from the Caller
        WebView1_JavaScriptEnable = BD.getBoolean("EnableJavaScript1"); // The JavaScript of WebView Opened URL

        mWebView = findViewById(this.getResources().getIdentifier("webView1", "id", getPackageName()));
        mWebView.setVisibility(WebView.INVISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(WebView0_JavaScriptEnable); // Determines if the WebView0 must support JavaScript, yes or no
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.loadUrl(URL);
        pd = ProgressDialog.show(WebView_Style0.this, null, "Loading");


        BtnClose = findViewById(this.getResources().getIdentifier("BtnClose", "id", getPackageName()));
        BtnClose.setVisibility(Button.INVISIBLE);
        BtnClose.setOnClickListener(new Button.OnClickListener() { //Close the WebView0 Activity
            public void onClick(View v) {
                pd.dismiss();
                setResult(999, null);

                WebView_Style0.this.finish();
            }
        });
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MyLog.i("URL", "shouldOverrideUrlLoading: " + url);
            final String HASH_KEY = "autologin";
            final String CASHIER = "(?i)cashFlow";

            // Cashier links on the host of the caller's URL get the user's hash inserted for automatic login
            String host = Uri.parse(url).getHost();
            if (Pattern.compile(CASHIER).matcher(url).find() && host != null &&
                    host.equalsIgnoreCase(Uri.parse(getIntent().getExtras().getString("URL")).getHost())) {
                if (SlotsActivity.USER_HASH_DATA != null && SlotsActivity.USER_HASH_DATA.length() > 0 &&
                        url.indexOf(HASH_KEY) <= 0 && url.indexOf("?") > 0) {


                    String[] params = url.split("[?]", 2);
                    if (params.length > 1) {
                        String HASH_VALUE = SlotsActivity.USER_HASH_DATA;
                        url = params[0] + "/" + HASH_KEY + "/" + HASH_VALUE + "?" + params[1];
                    }
                }
            }


            final String CREATE_WEBVIEW = "(?i)CreateWebView"; // For Java Pattern Matcher, (?i) means NOCASE
            final String CREATE_BROWSER = "(?i)CreateBrowser"; // (?i)為正規表示式，表示不區分大小寫
            MyLog.i("URL", "SlotsActivity.USER_HASH_DATA: " + SlotsActivity.USER_HASH_DATA);

            MyLog.i("URL", "url: " + url);

            Matcher patternCreateWebView = Pattern.compile(CREATE_WEBVIEW).matcher(url);
            Matcher patternCreateBrowser = Pattern.compile(CREATE_BROWSER).matcher(url);
            boolean matchesCreateWebView = patternCreateWebView.find();
            boolean matchesCreateBrowser = patternCreateBrowser.find();

            if (matchesCreateWebView) { // TRUE
                //Prepare the Parameter of WebView to Open URL and Send them to the new Activity
                //Parameter: URL, EnableJavaScript1
                Intent webview = new Intent(WebView_Style0.this, WebView_Style1.class);
                Bundle BD = new Bundle();
                BD.putString("URL", url);
                BD.putBoolean("EnableJavaScript1", WebView1_JavaScriptEnable);
                webview.putExtras(BD);
                startActivity(webview); // To Open the New Activity
            } else if (matchesCreateBrowser) { // TRUE
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); //Open default Browser
                startActivity(browser);
                pd.dismiss();
            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mWebView.setVisibility(WebView.VISIBLE);

            BtnClose.setVisibility(Button.VISIBLE);
            pd.dismiss();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @SuppressLint("LongLogTag")
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is taken out and destroyed, and the screen is built again with a new one.
            ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
            pd.dismiss();
            WebView_Style0.this.recreate();
            if (!detail.didCrash()) {
                Log.e("WebView_Style0", "System killed the WebView rendering process " +
                        "to reclaim memory. Recreating...");
                return true; // The app continues executing.
            }
            Log.e("WebView_Style0", "The WebView rendering process crashed!");
            return true; // The app continues executing.
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // Back key
                setResult(999, null);
                pd.dismiss();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
