/*
 * Receives push messages, turns the data payload into a system notification that opens
 * SlotsActivity, and records the message's ids for later use. onMessageReceived drives the flow:
 * it downloads the optional picture with getBitmapfromUrl, hands the display fields to
 * sendNotification, then joins msg_id and reward_id into one string and appends it to the static
 * list GCMIntentService._PushDataList. Every shown field comes from the data map; the notification
 * part of the message is only logged.
 */
package com.fensaria.fafafa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
* For receive notification from Google Firebase Service.
*/
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "HoYeah_FCM";

    // notification channel id
    public static final String channel_id = "GoldenHoyeah";
    // notification channel name, visible to the user
    public static final String channel_Name = "Setting";

    /**
     * Holds the picture of the latest message. Each call of onMessageReceived overwrites it, and
     * it is null when the message has no image or the download fails.
     */
    Bitmap bitmap;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Each field is read from the data map, so a missing key gives null. The title is read but
        // not shown, since sendNotification uses the app name instead.
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        String image = remoteMessage.getData().get("image");
        String color = remoteMessage.getData().get("color");

        // Blocks until the picture arrives or fails. A null result makes sendNotification fall
        // back to the big-text layout.
        bitmap = getBitmapfromUrl(image);

        String btn_msg = remoteMessage.getData().get("btn_msg");

        // The notification is shown before the ids are recorded, so a failure while showing it
        // does not stop them from being queued.
        sendNotification(title, body, bitmap, color, btn_msg);


        // parse data from FCM
        String reward_id = remoteMessage.getData().get("reward_id");
        String msg_id = remoteMessage.getData().get("msg_id");
        // Builds the id string. With msg_id "42" and reward_id "7" it becomes "42,7"; msg_id alone
        // gives "42"; reward_id alone gives ",7", because data starts empty.
        String data = "";

        if (msg_id == null || msg_id.isEmpty()) {
        } else {

            data = msg_id;
            MyLog.i("push", "get msg_id:" + data);
        }

        if (reward_id == null || reward_id.isEmpty()) {
        } else {
            MyLog.i("push", "get reward_id:" + reward_id);
            data = data + "," + reward_id;
        }


        // Nothing is queued when both ids are missing or empty.
        if (!data.isEmpty()) {
            // The shared static list is created on first use, so the list can start out null.
            if (GCMIntentService._PushDataList == null) {
                GCMIntentService._PushDataList = new ArrayList<>();
            }

            GCMIntentService._PushDataList.add(data);
        }
    }


    /*
     *To get a Bitmap image from the URL received
     * */
    public Bitmap getBitmapfromUrl(String imgUrl) {
        // A null or empty address returns null without any network call. Any failure while
        // connecting, reading or decoding is printed and also gives null, so callers only need a
        // null check.
        if (imgUrl == null || imgUrl.isEmpty()) return null;

        try {
            URL url = new URL(imgUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null when the bytes are not an image it can decode.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param title    title from the message (the app name is shown instead)
     * @param body     message text
     * @param bitmap   picture to show, or null
     * @param colorStr notification color, e.g. "#00ff00"
     * @param btn_msg  label of the action button shown with a picture
     */
    private void sendNotification(String title, String body, Bitmap bitmap, String colorStr, String btn_msg) {
        Log.d(TAG, "Message sendNotification start");

        try {
            Intent intent = new Intent(this, SlotsActivity.class);
            // Tapping the notification, or its action button, opens SlotsActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, 0);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The colour is 0 when none is given. Color.parseColor throws IllegalArgumentException
            // for text it cannot read, such as "green2", and the catch below then ends the method
            // without posting anything.
            int intColor = 0;
            if (colorStr != null && !colorStr.isEmpty()) {
                intColor = Color.parseColor(colorStr);
            }


            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


            String app_str_icon = "ic_launcher";

            // Above API level 20 (KITKAT_WATCH) the small icon is ic_alpha_launcher; older levels
            // use ic_launcher. Both are found by name, and getIdentifier returns 0 when the
            // drawable does not exist.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

                app_str_icon = "ic_alpha_launcher";
            }

            int ResourceIdIcon = getResources().getIdentifier(app_str_icon,
                    "drawable", getPackageName());

            // The title shown is this app_name string, looked up by name at run time.
            int ResourceIdStr = getResources().getIdentifier("app_name",
                    "string", getPackageName());
            String app_name = getString(ResourceIdStr);


            Random rand = new Random();
            // A random id gives each message its own notification rather than replacing the last
            // one. The sum wraps on overflow, so Integer.MAX_VALUE + 7777 becomes a negative
            // number, and any int serves as an id.
            int notificationId = rand.nextInt() + 7777;

            // Android O and later need a channel, so this branch uses the platform builder with
            // channel_id.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification;
                Notification.Builder builder = new Notification.Builder(getApplicationContext(), channel_id)
                        .setContentTitle(app_name)
                        .setSmallIcon(ResourceIdIcon)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentText(body)
                        .setColor(intColor);

                // With a picture, the expanded view shows it along with the launcher icon as large
                // icon and an action button. Without one, the body is shown as big text.
                if (bitmap != null) {
                    int largeIconId = getResources().getIdentifier("ic_launcher", "drawable", "com.fensaria.fafafa");
                    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), largeIconId);

                    builder.setLargeIcon(largeIcon);

                    builder.setStyle(new Notification.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setSummaryText(body)
                            .setBigContentTitle(app_name)
                    ); // show bitmap

                    // A missing btn_msg gives a button with an empty label, not a missing button.
                    builder.addAction(0, (btn_msg == null ? "" : btn_msg), pendingIntent);
                } else {
                    // noPicture can only use BigTextStyle

                    builder.setStyle(new Notification.BigTextStyle()
                            .bigText(body)
                            .setBigContentTitle(app_name)
                    );
                    // show big text
                }


                NotificationChannel notificationChannel;
                // IMPORTANCE_HIGH lets the notification pop up on screen. Creating a channel whose
                // id already exists does not reset the user's settings for it.
                notificationChannel = new NotificationChannel(channel_id, channel_Name, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("HoYeah Channel");

                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(channel_id);
                notification = builder.build();


                notificationManager.notify(notificationId, notification);


            } else {

                // Before Android O there are no channels, so the compat builder is created without
                // a channel id.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentTitle(app_name)
                        .setSmallIcon(ResourceIdIcon)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentText(body)
                        .setColor(intColor);

                if (bitmap != null) {
                    int largeIconId = getResources().getIdentifier("ic_launcher", "drawable", "com.fensaria.fafafa");
                    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), largeIconId);


                    builder.setLargeIcon(largeIcon);

                    // In this branch Html.fromHtml renders markup in the body and app name of the
                    // expanded view, while the collapsed text stays plain. The O branch shows the
                    // body unparsed.
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .setSummaryText(Html.fromHtml(body))
                            .setBigContentTitle(Html.fromHtml(app_name))); // show bitmap

                    builder.addAction(0, (btn_msg == null ? "" : btn_msg), pendingIntent);


                } else {
                    //noPicture can only use BigTextStyle

                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(body)
                            //bigText is message
                            .setSummaryText(Html.fromHtml(body))
                            .setBigContentTitle(Html.fromHtml(app_name))); // show big text
                }

                // Posted under the same random id as on O, so earlier notifications stay visible.
                notificationManager.notify(notificationId, builder.build());
            }


        } catch (Exception ex) {
            // Any exception, such as a bad colour string or a missing resource, ends the method
            // here with only a printed stack trace, so the end log line below is skipped.
            ex.printStackTrace();
            return;
        }


        Log.d(TAG, "Message sendNotification end");
    }

}
