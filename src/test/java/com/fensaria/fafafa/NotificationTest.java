/*
 * Checks the notifications posted by the app's push and alarm receivers under Robolectric. Each
 * test starts a local HTTP server that serves the launcher icon, so picture URLs load without the
 * network. It also clears GCMIntentService._PushDataList, the static list where message and reward
 * ids are kept. deliverToGcm starts GCMIntentService with an intent and idles every looper. shown
 * finds a posted notification by its text and checks its title and the activity it opens.
 */
package com.fensaria.fafafa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private HttpServer server;
    private String picUrl;

    /** Serves a PNG at /pic.png on this machine. */
    @Before
    public void servePicture() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        // Port 0 lets the system pick a free port; picUrl is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        picUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
        // This list is static and outlives a test, so it is reset so that no test sees ids kept by
        // another.
        GCMIntentService._PushDataList = null;
    }

    @After
    public void stopServer() {
        // Stops with no delay, so each test releases its port.
        server.stop(0);
    }

    static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The notification posted with this text, which opens SlotsActivity and is titled with app_name. */
    static Notification shown(String text) {
        Notification notification = posted().stream()
                .filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                .findFirst().get();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SlotsActivity.class.getName(), opened.getComponent().getClassName());
        // The title is expected even when the message carries its own title, as the firebase and
        // alarm tests send "t".
        assertEquals("Slots", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return notification;
    }

    /** Delivers an intent to GCMIntentService as GCM does, and waits for its worker thread. */
    static GCMIntentService deliverToGcm(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1. Every looper is idled, not just the
        // main one, so work posted to any looper has run before the checks.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create()
                .startCommand(0, 1).get();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        return service;
    }

    @Test
    public void gcmRegistrationReachesTheGame() {
        AppTest.launch();
        GCMIntentService service = deliverToGcm(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .putExtra("registration_id", "reg-1"));
        // The registration id should be the only message sent to the game.
        assertEquals(Arrays.asList("ArkObject.notifyGCMRegID: reg-1"), AppTest.toGame());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("GoldenHoyeah"));
        // The service runs in the foreground on the GoldenHoyeah channel, which has to be created
        // before a notification can use it.
        assertEquals("GoldenHoyeah", shadowOf(service).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void gcmMessageShowsANotificationAndKeepsItsIds() {
        deliverToGcm(new Intent(GCMBaseIntentService.ACTION_MESSAGE)
                .putExtra("msg", "Free coins").putExtra("msg_id", "m1").putExtra("reward_id", "r1"));
        Notification notification = shown("Free coins");
        // Without btn_msg there is no action button.
        assertNull(notification.actions);
        // msg_id and reward_id are kept joined by a comma.
        assertEquals(Arrays.asList("m1,r1"), GCMIntentService._PushDataList);

        deliverToGcm(new Intent(GCMBaseIntentService.ACTION_MESSAGE)
                .putExtra("msg", "Look").putExtra("big_pic_url", picUrl).putExtra("btn_msg", "Play"));
        Notification picture = shown("Look");
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Play", picture.actions[0].title.toString());
        // The second message carries no ids, so the list is unchanged.
        assertEquals(Arrays.asList("m1,r1"), GCMIntentService._PushDataList);
    }

    @Test
    public void gcmMessageWithoutTextOnlyKeepsTheServiceInTheForeground() {
        GCMIntentService service = deliverToGcm(new Intent(GCMBaseIntentService.ACTION_MESSAGE));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // Without msg, only the foreground notification is posted and no ids are kept.
        assertEquals(Arrays.asList(foreground), posted());
        assertNull(GCMIntentService._PushDataList);
    }

    @Test
    public void firebaseMessageShowsANotificationAndKeepsItsIds() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "t").addData("body", "Spin now").addData("image", picUrl)
                .addData("color", "#00ff00").addData("btn_msg", "Go").addData("msg_id", "m2")
                .addData("reward_id", "r2").build());
        Notification notification = shown("Spin now");
        // #00ff00 is parsed with full alpha, giving 0xff00ff00.
        assertEquals(0xff00ff00, notification.color);
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Go", notification.actions[0].title.toString());
        assertEquals(Arrays.asList("m2,r2"), GCMIntentService._PushDataList);

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("body", "No picture").build());
        Notification text = shown("No picture");
        // Without an image, the body is shown in the big-text style and has no button.
        assertEquals(Notification.BigTextStyle.class.getName(), text.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(text.actions);
        assertEquals(Arrays.asList("m2,r2"), GCMIntentService._PushDataList);
    }

    @Test
    public void alarmShowsANotification() {
        Context context = RuntimeEnvironment.getApplication();
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class)
                .putExtra("title", "t").putExtra("label", "Daily bonus").putExtra("picUrl", picUrl)
                .putExtra("btnText", "Collect"));
        Notification notification = shown("Daily bonus");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm's notification names a channel that has been created.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }
}
