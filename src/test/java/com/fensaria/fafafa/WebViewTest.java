/*
 * Drives the app's WebView screens under Robolectric: ArkWebviewActivity, which reports page
 * events to the game, and WebView_Style0 and WebView_Style1, which end with result 999. open
 * builds a screen from string extra pairs through the full setup lifecycle, and find walks its
 * view tree for a widget. The test then calls the WebViewClient by hand as a WebView would, since
 * the shadow WebView only records what it is asked to load. Checks read the last URL loaded, the
 * intents started and the messages sent to the game.
 */
package com.fensaria.fafafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.fensaria.Webview.ArkWebviewActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * Searches depth-first, root first, and returns the first view of the type in child order, or
     * null when none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent();
        // Extras come in key, value pairs. The value "true" becomes a boolean extra and any other
        // value a string, so no string extra can be "true". An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1].equals("true")) intent.putExtra(extras[i], true);
            else intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs create, start and resume and makes the window visible, so the views exist
        // before the test looks for them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    static String loaded(Activity activity) {
        // Returns only the last URL given to loadUrl; content loaded through loadDataWithBaseURL
        // is not included.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void arkWebviewLoadsTheUrlAndReportsToTheGame() {
        ArkWebviewActivity activity = open(ArkWebviewActivity.class,
                "url", "https://example.test/page", "data", "<p>x</p>", "url_on_back_pressed", "https://example.test/back");
        WebView web = webView(activity);
        assertEquals("https://example.test/page", loaded(activity));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The ImageButton and the back key both load url_on_back_pressed; the back key is tested
        // after another page was loaded.
        find(activity.getWindow().getDecorView(), ImageButton.class).performClick();
        assertEquals("https://example.test/back", loaded(activity));
        web.loadUrl("https://example.test/other");
        activity.onBackPressed();
        assertEquals("https://example.test/back", loaded(activity));

        ((ArkWebviewActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("ArkObject")).ToUnity("hello");
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://example.test/a", null);
        client.onPageFinished(web, "https://example.test/a");
        client.onReceivedError(web, -2, "failed", "https://example.test/b");
        // Each callback becomes one message named after it, in call order.
        assertEquals(java.util.Arrays.asList("ArkObject.JsCallback: hello",
                "ArkObject.onLoadStart: https://example.test/a", "ArkObject.onLoadFinish: https://example.test/a",
                "ArkObject.onLoadFail: https://example.test/b"), AppTest.toGame());
    }

    @Test
    public void arkWebviewDataArkLinksAndOtherSchemes() {
        SlotsActivity game = AppTest.launch();
        // An empty url makes the screen load data instead, through loadDataWithBaseURL.
        ArkWebviewActivity activity = open(ArkWebviewActivity.class, "url", "", "data", "<p>x</p>");
        WebView web = webView(activity);
        assertEquals("<p>x</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A market: link goes to the system as ACTION_VIEW, started from the game activity. An
        // https link also returns true but is loaded in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.test/c"));
        assertEquals("https://example.test/c", loaded(activity));

        assertFalse(activity.isFinishing());
        client.onPageStarted(web, "ark://Done", null);
        assertTrue(AppTest.toGame().contains("ArkObject.Done: ark://Done"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void style0ShowsThePageOnceLoadedAndClosesWith999() {
        // EnableJavaScript0 set to true turns JavaScript on. The page and the close button stay
        // hidden until a page finishes.
        WebView_Style0 activity = open(WebView_Style0.class, "URL", "https://example.test/news", "EnableJavaScript0", "true");
        WebView web = webView(activity);
        Button close = find(activity.getWindow().getDecorView(), Button.class);
        assertEquals("https://example.test/news", loaded(activity));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());

        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.test/news");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertEquals(999, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void style0RoutesLinks() {
        WebView_Style0 activity = open(WebView_Style0.class, "URL", "https://example.test/", "EnableJavaScript1", "true");
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // USER_HASH_DATA is static, so the finally block sets it back to null for the other tests.
        try {
            SlotsActivity.USER_HASH_DATA = null;
            // With no hash, the cashFlow link loads unchanged.
            client.shouldOverrideUrlLoading(web, "https://example.test/cashFlow?a=1");
            assertEquals("https://example.test/cashFlow?a=1", loaded(activity));
            SlotsActivity.USER_HASH_DATA = "h4sh";
            // With a hash, a cashflow link on the opened host gets /autologin/ and the hash before
            // its query, e.g. .../cashflow?a=1 becomes .../cashflow/autologin/h4sh?a=1. A link
            // that already holds autologin, or one on another host, is left as it is.
            client.shouldOverrideUrlLoading(web, "https://example.test/cashflow?a=1");
            assertEquals("https://example.test/cashflow/autologin/h4sh?a=1", loaded(activity));
            client.shouldOverrideUrlLoading(web, "https://example.test/cashFlow/autologin/old?a=1");
            assertEquals("https://example.test/cashFlow/autologin/old?a=1", loaded(activity));
            client.shouldOverrideUrlLoading(web, "https://other.test/cashflow?a=1");
            assertEquals("https://other.test/cashflow?a=1", loaded(activity));
        } finally {
            SlotsActivity.USER_HASH_DATA = null;
        }
        client.shouldOverrideUrlLoading(web, "https://example.test/page");
        assertEquals("https://example.test/page", loaded(activity));

        // A CreateWebView link opens WebView_Style1 on the whole URL with JavaScript on, instead
        // of loading it here.
        client.shouldOverrideUrlLoading(web, "https://example.test/CreateWebView?x=1");
        Intent second = shadow.getNextStartedActivity();
        assertEquals(WebView_Style1.class.getName(), second.getComponent().getClassName());
        assertEquals("https://example.test/CreateWebView?x=1", second.getStringExtra("URL"));
        assertTrue(second.getBooleanExtra("EnableJavaScript1", false));

        // A CreateBrowser link goes to the system browser as ACTION_VIEW.
        client.shouldOverrideUrlLoading(web, "https://example.test/CreateBrowser");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.test/CreateBrowser", browser.getDataString());

        // The back key sets result 999, as the close button does.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(999, shadow.getResultCode());
    }

    @Test
    public void aKilledRendererGivesEachScreenANewWebView() {
        // didCrash returning false describes a renderer the system killed, not one that crashed.
        RenderProcessGoneDetail killed = new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return false;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
        // Both keys are set because WebView_Style0 and WebView_Style1 read URL while
        // ArkWebviewActivity reads url.
        Intent page = new Intent().putExtra("URL", "https://example.test/").putExtra("url", "https://example.test/");
        for (Class<? extends Activity> screen : Arrays.asList(WebView_Style0.class, WebView_Style1.class, ArkWebviewActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, page).setup();
            WebView dead = webView(controller.get());
            // Returning true tells the WebView the loss is handled, so the app process goes on.
            assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, killed));
            // Idling lets work posted to the main looper run before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(dead).wasDestroyCalled());
            assertNull(dead.getParent());
            // The dead view is destroyed and detached, and a new WebView loads the same page.
            assertNotSame(dead, webView(controller.get()));
            assertEquals("https://example.test/", loaded(controller.get()));
        }
    }

    @Test
    public void style1LoadsLinksInPlaceAndClosesWith999() {
        WebView_Style1 activity = open(WebView_Style1.class, "URL", "https://example.test/one");
        WebView web = webView(activity);
        assertEquals("https://example.test/one", loaded(activity));
        // With no EnableJavaScript extra, JavaScript stays off, and other links load in place.
        assertFalse(web.getSettings().getJavaScriptEnabled());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.test/two");
        assertEquals("https://example.test/two", loaded(activity));
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.test/two");
        assertEquals(View.VISIBLE, web.getVisibility());

        // The back key sets result 999; it is the close button, clicked next, that the test
        // expects to finish the screen.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(999, shadowOf(activity).getResultCode());
        find(activity.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(activity.isFinishing());
    }
}
