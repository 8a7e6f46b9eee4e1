package com.fensaria.Webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.fensaria.ArkMainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

public class ArkWebviewActivity extends Activity
{
    public static ArkMainActivity arkMainActivity;
    public static ArkWebviewActivity webviewActivity;
    private WebView webview = null;
    private FrameLayout layout;
    private String url = "";
    private String data = null;
    private String urlOnBackPressed = "";

    public ArkWebviewActivity()
    {
        super();
    }
    public void Init(final String url, final String data)
    {
        webviewActivity = this;
        // Creating and loading views must happen on the UI thread, so all the work runs in this
        // Runnable; inside run, url and data are Init's final parameters, which shadow the fields
        // of the same names.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        // The view tree is built only on the first call; later calls reuse the same
		        // WebView and go straight to loading.
		        if (webview == null)
		        {
		        	webview = WebViewFactory.Create(webviewActivity, "ArkObject",webviewActivity);

		        	layout = new FrameLayout(webviewActivity);
		        	webviewActivity.addContentView(layout, new LayoutParams(
		        			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		        	layout.setFocusable(true);
		        	layout.setFocusableInTouchMode(true);
		        	layout.addView(webview, new FrameLayout.LayoutParams(
		        			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
		        			Gravity.NO_GRAVITY));

		        	ImageButton btn= new ImageButton(webviewActivity);
		        	InputStream istr = null;
		            AssetManager assetManager = webviewActivity.getAssets();
		            Drawable d = null;
		            // If the icon asset cannot be opened, the IOException is dropped and the
		            // button is added without an image.
		            try {
		                istr = assetManager.open("ark_webview_close_icon.png");
		            } catch (IOException ex)
		            {
		            }
		            if(istr!=null){
		            	d = Drawable.createFromStream(istr, null);
		            	btn.setImageDrawable(d);
		            	try {
		            		istr.close();
		            	} catch (IOException ex)
		            	{
		            	}
		            }
		            btn.setAdjustViewBounds(true);
		            btn.setMaxHeight(64);
		            btn.setMaxWidth(64);
		            btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view)
						{
							// The close button only navigates to urlOnBackPressed; it does not
							// finish the activity.
							webview.loadUrl(urlOnBackPressed);
						}
	        		});
		            // Inserted at index 0, below the WebView, then lifted with bringToFront so it
		            // sits in the top right corner above the page.
		            layout.addView(btn, 0,new FrameLayout.LayoutParams(
		        			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
		        			Gravity.RIGHT | Gravity.TOP));
		            btn.bringToFront();
		        }
		        // A non-empty url wins over data: with url "" and data "<p>x</p>" the HTML string
		        // is loaded instead, and with a null url and null data nothing is loaded.
		        if (url != null && !url.isEmpty())
		        {
		            Log.i("ArkPlugin", "Load url: " + url);
		            webview.loadUrl(url);
		        }
		        else if (data != null)
		        {
		            Log.i("ArkPlugin", "Load data: " + data);
		            webview.loadDataWithBaseURL("blarg://ignored", data, "text/html", "utf-8", "");
		        }
		    }
            });

    }

    public void load(String url)
    {
        // Both load methods do nothing until Init has created the WebView, and unlike Init,
        // loadData here passes no base URL.
        if (webview != null)
        {
            webview.loadUrl(url);
            webview.setVisibility(View.VISIBLE);
        }
    }

    public void loadData(String data)
    {
        if (webview != null)
        {
            webview.loadData(data, "text/html", "utf-8");
            webview.setVisibility(View.VISIBLE);
        }
    }

    public class JavaScriptInterface {
        Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void ToUnity(String message) {
        	UnityPlayer.UnitySendMessage("ArkObject", "JsCallback", message);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        webview.setVisibility(View.VISIBLE);
    }


    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        this.url = bundle.getString("url");
        this.data = bundle.getString("data");
        this.urlOnBackPressed = bundle.getString("url_on_back_pressed");
    	Init(url,data);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The static field is cleared only while it still points at this instance, so destroying
        // an older activity does not clear a newer one.
        if (webviewActivity == this)
        {
            webviewActivity = null;
        }
    }

    public void stopActivity()
    {
        Intent intent = new Intent();
        // Reports RESULT_OK with an empty Intent to the caller before finishing.
        setResult(RESULT_OK, intent);
        finish();//finishing activity


    }
    @Override
    public void onBackPressed()
    {
    	// super.onBackPressed is never called, so Back never closes the activity; when there is no
    	// url_on_back_pressed value, it does nothing at all.
    	if (this.urlOnBackPressed != null && this.urlOnBackPressed.compareTo("") != 0)
    	{
    		load(urlOnBackPressed);
    	}
    }

}
