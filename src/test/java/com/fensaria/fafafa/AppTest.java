/*
 * Robolectric tests that launch the app the way the launcher does and check several behaviours.
 * They cover the shared statics on ArkMainActivity and the hand-off of activity results to the
 * last registered callback. They also cover SendService's JSON POST against a local HttpServer,
 * PayChecker's store of data per order, and MyLog's on/off switch. Results are read from ShadowLog
 * records by tag, and toGame reads messages sent to the game from the Unity tag.
 */
package com.fensaria.fafafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.fensaria.ArkMainActivity;
import com.fensaria.SendService;
import com.fensaria.fafafa.util.PayChecker;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric runs the activity and the framework classes on the JVM, so no device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Launches SlotsActivity as Android launches the app, with the launcher intent. */
    static SlotsActivity launch() {
        // Resolving the launcher intent from the manifest checks that SlotsActivity really is the
        // launcher entry, not just that it can be built.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fensaria.fafafa");
        assertEquals(SlotsActivity.class.getName(), launcher.getComponent().getClassName());
        // setup drives create, start and resume, so onCreate has already filled the statics before
        // the assertions run.
        return Robolectric.buildActivity(SlotsActivity.class, launcher).setup().get();
    }

    /** What reached the game through UnityPlayer.UnitySendMessage, in order. */
    static List<String> toGame() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void appStartsAndHandsResultsToTheLastCallback() {
        SlotsActivity activity = launch();
        assertSame(activity, ArkMainActivity.mActivity);
        assertSame(activity, ArkMainActivity.mContext);
        assertSame(activity, UnityPlayer.currentActivity);

        final int[] first = {0};
        final Intent[] got = {null};
        // Only one callback is kept: the second registration replaces the first, so first stays 0
        // after the result arrives.
        ArkMainActivity.registerOnActivityResultCallBack((req, res, data) -> first[0]++);
        ArkMainActivity.registerOnActivityResultCallBack((req, res, data) -> got[0] = data);
        Intent request = new Intent("request");
        activity.startActivityForResult(request, 7);
        Intent result = new Intent("result");
        // receiveResult matches the earlier request with code 7 and delivers result code 3 through
        // onActivityResult, and the callback must get the very same Intent.
        shadowOf(activity).receiveResult(request, 3, result);
        assertSame(result, got[0]);
        assertEquals(0, first[0]);
    }

    @Test
    public void sendServicePostsTheMessageIdAsJson() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> seen = new AtomicReference<>();
        server.createContext("/log", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            seen.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + body);
            // The content length of 2 matches the "ok" body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
            // get with a timeout waits for the task so the assertion sees the request, and the
            // expected body pins the exact JSON spacing.
            new SendService().execute(url, "42").get(10, TimeUnit.SECONDS);
            assertEquals("POST application/json {\"msg_id\": \"42\", \"platform\": \"android\"}", seen.get());
        } finally {
            server.stop(0);
        }
        // Nothing listens here: the failure is only printed.
        new SendService().execute("http://127.0.0.1:1/log", "43").get(10, TimeUnit.SECONDS);
        // A URL that cannot be parsed must also complete without get throwing.
        new SendService().execute("not a url", "44").get(10, TimeUnit.SECONDS);
        // The end message is expected from at least one of the SendService runs above.
        assertTrue(ShadowLog.getLogsForTag("SendService").stream().anyMatch(l -> l.msg.equals("SendService2 end")));
    }

    @Test
    public void payCheckerKeepsTheLastDataPerOrder() {
        // A second add for the same order replaces the first, and after removal, or for an order
        // never added, the lookup gives null.
        PayChecker.addSignData("order1", "a");
        PayChecker.addSignData("order1", "b");
        assertEquals("b", PayChecker.getSignData("order1"));
        PayChecker.removeSignData("order1");
        assertNull(PayChecker.getSignData("order1"));
        assertNull(PayChecker.getSignData("unknown"));
    }

    @Test
    public void myLogWritesOnlyWhileSwitchedOn() {
        // Logging is expected to be on at the start, and the finally block turns it back on for
        // later tests.
        try {
            MyLog.i("MyLogTest", "on");
            MyLog.setIsShowLog(false);
            MyLog.e("MyLogTest", "off");
            MyLog.w("MyLogTest", "off");
            // Only the info message written while logging was on is recorded; the e and w calls
            // after the switch-off write nothing.
            assertEquals(1, ShadowLog.getLogsForTag("MyLogTest").size());
            assertEquals(Log.INFO, ShadowLog.getLogsForTag("MyLogTest").get(0).type);
        } finally {
            MyLog.setIsShowLog(true);
        }
    }
}
