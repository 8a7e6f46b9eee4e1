/*
 * Turns an alarm broadcast into a local notification whose title is the app name and whose body
 * comes from the label extra, and a tap opens SlotsActivity. On API 26 and up it posts a plain
 * notification on the GoldenHoyeah channel. Below that it can also fetch the picUrl image in an
 * AsyncTask: it posts first without the picture and then replaces the same notification once Push
 * receives the bitmap. The builder, style, manager and id live in fields because onReceive and the
 * later Push call share them, and goAsync keeps the broadcast open until the download ends.
 */
package com.fensaria.fafafa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlarmReceiver extends BroadcastReceiver {

    NotificationManager mNM;
    NotificationCompat.Builder _builder;
    Notification.Builder _NBuilder;
    NotificationCompat.BigPictureStyle _stytle;
    Notification.BigPictureStyle _NStytle;
    int pushId;
    Bitmap _LargePic;
    /**
     * Obtained from goAsync only when a picture download starts, and finished in
     * DownloadImage.onPostExecute.
     */
    PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {

       Log.d("Unity", "Alarm Recieved!");
        Bundle extras = intent.getExtras();

        PackageManager manager = context.getPackageManager();
        ApplicationInfo info;
        try {
            // Fetched with meta data, but only the icon field is read; if the package name is not
            // found, the broadcast ends without a notification.
            info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        int d = info.icon;
        String Title = (String)extras.get("title");
        String message = (String)extras.get("label");
        String url = (String)extras.get("picUrl");
        String btnText = (String)extras.get("btnText");

        int icon=0;
        // API 21 and above use the ic_alpha_launcher drawable and older releases ic_launcher;
        // getIdentifier returns 0 when the resource is missing.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            icon = context.getResources().getIdentifier("ic_alpha_launcher", "drawable", context.getPackageName());
        }else {
            icon = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
        }

        MyLog.i("Unity", " android OS Level : " + Build.VERSION.SDK_INT);
        String ns = Context.NOTIFICATION_SERVICE;
        int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        String strAppName = context.getString(appNameId);
        // A fixed id of 9 means every alarm notification replaces the previous one, and Push
        // updates the one just posted.
        pushId = 9;
        Intent intentNotifyMsg = new Intent(context, SlotsActivity.class);
        // With FLAG_UPDATE_CURRENT and request code 9, all alarm notifications share one
        // PendingIntent, whose extras are updated each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pushId, intentNotifyMsg, PendingIntent.FLAG_UPDATE_CURRENT);

        try {

            if(strAppName == null){
              strAppName = "";

            }

            if (message == null) {
                message = "";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The red accent color is set only when both app name and message are non-empty;
                // otherwise the same notification is posted without a color.
                if (strAppName != null && !strAppName.isEmpty() && message != null && !message.isEmpty()) {

                    _NBuilder = new Notification.Builder(context.getApplicationContext(), "GoldenHoyeah")
                            .setContentTitle(Html.fromHtml(strAppName))
                            .setContentText(Html.fromHtml(message))
                            .setSmallIcon(icon)
                            .setAutoCancel(true)
                            .setColor(Color.parseColor("#C52727"));

                }else {
                    _NBuilder = new Notification.Builder(context.getApplicationContext(), "GoldenHoyeah")
                            .setContentTitle(Html.fromHtml(strAppName))
                            .setContentText(Html.fromHtml(message))
                            .setSmallIcon(icon)
                            .setAutoCancel(true);
                }

                _NBuilder.setContentIntent(pendingIntent);
                mNM = (NotificationManager) context.getSystemService(ns);
                // The channel must exist before notify on API 26 and up; creating it again with
                // the same id on later alarms does not fail.
                mNM.createNotificationChannel(new NotificationChannel("GoldenHoyeah", "Setting", NotificationManager.IMPORTANCE_DEFAULT));
                mNM.notify(pushId, _NBuilder.build());
                MyLog.i("Unity", "VERSION_CODES.O Set Finish  ");

            }else {

                // Below API 26, an empty name or message posts nothing and also skips the sound,
                // since the return leaves before it.
                if (strAppName == null || strAppName.isEmpty() || message == null || message.isEmpty()) {
                    return;
                }
                _builder = new NotificationCompat.Builder(context);
                _builder.setAutoCancel(true);

                _builder.setSmallIcon(icon);
                _builder.setContentTitle(Html.fromHtml(strAppName));
                _builder.setContentText(Html.fromHtml(message));
                _builder.setContentIntent(pendingIntent);
                _builder.setColor(Color.parseColor("#C52727"));

                if (!(url == null || url.isEmpty())) {
                    int largeIconId = context.getResources().getIdentifier("ic_launcher", "drawable", "com.fensaria.fafafa");
                    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);

                    // the big picture is attached in Push once the download finishes; goAsync keeps
                    // the broadcast alive until then
                    DownloadImage downloadImage = new DownloadImage();
                    // goAsync is called before execute so the receiver stays alive after onReceive
                    // returns; the notification below is posted at once, without the picture.
                    pendingResult = goAsync();
                    downloadImage.execute(url);

                    _builder.setLargeIcon(largeIcon);
                    _stytle = new NotificationCompat.BigPictureStyle().setSummaryText(Html.fromHtml(message)).setBigContentTitle(Html.fromHtml(strAppName));

                    _builder.setStyle(_stytle);
                    if (btnText == null)
                        btnText = "";

                    // The action button fires the same SlotsActivity intent as a tap on the
                    // notification body.
                    _builder.addAction(0, btnText, pendingIntent);

                }

                mNM = (NotificationManager) context.getSystemService(ns);
                mNM.notify(pushId, _builder.build());
                MyLog.i("Unity", "Set Finish  ");

            }

            // The sound plays in both branches, except after the early return below API 26.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void Push(Bitmap bitmap)
    {
        // Only the pre-26 path starts a download, so on newer releases this does nothing; it
        // re-posts under pushId, so the picture version replaces the one already shown.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            _stytle.bigPicture(bitmap);
            _builder.setStyle(_stytle);
            MyLog.i("Unity", "Set Finish From BigPicture Style ");
            mNM.notify(pushId, _builder.build());
            MyLog.i("Unity", "Push!!!!!!  ");
        }
    }
    /**
     * A blocking download that opens the connection, decodes the whole stream into a Bitmap and
     * returns null on IOException; here it runs only from doInBackground.
     */
    public Bitmap getBitmapFromURL(String srcUrl) {
        MyLog.i("Unity", "my notification - getBitmapFromURL : " + srcUrl);
        try {
            URL url = new URL(srcUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap mBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return mBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    private class DownloadImage extends AsyncTask<String, Void, Bitmap>{

        @Override
        protected Bitmap doInBackground(String... arg0) {
            // Only the first URL passed to execute is used.
            return getBitmapFromURL(arg0[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Push(result);
            // Called after Push so the broadcast stays open until the updated notification is
            // posted.
            pendingResult.finish();
            MyLog.i("Unity", "my notification - Download Finish");
        }

    }

    }
