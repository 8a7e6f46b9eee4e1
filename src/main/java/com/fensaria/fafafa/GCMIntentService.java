/*
 * Handles push messaging through the GCM client library: registration IDs go to an ISlotsNotify
 * listener, and each message becomes a notification that opens SlotsActivity. onMessage also
 * stores a msg_id and reward_id pair in the static _PushDataList, then calls sentPushMessage,
 * which fetches an optional big picture synchronously and posts under a random id. On API 26 and
 * up the service puts itself in the foreground on the GoldenHoyeah channel, both at registration
 * and for each message, and when a real message was posted it removes that foreground notification
 * again.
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
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * A static listener set through setNotify; registration events that arrive before it is set
	 * are not forwarded.
	 */
	private static ISlotsNotify _notify = null;
	/**
	 * Created on first use and only ever added to; each entry is a "msg_id,reward_id" string built
	 * in onMessage.
	 */
	public static List<String> _PushDataList;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		MyLog.i("push", "Device registered: regId = " + registrationId);
		if (_notify != null)
			_notify.notifyGCMRegID(registrationId);

		// On API 26 and up, registration creates the channel and calls startForeground with id 1
		// and an empty-text notification.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				NotificationChannel channel = new NotificationChannel("GoldenHoyeah", "Setting", NotificationManager.IMPORTANCE_DEFAULT);
				NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(channel);
				/*** Creates an explicit intent for an Activity in your app ***/
				Intent intent = new Intent(context, SlotsActivity.class);

				// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 1.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 1 /* Request code */, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				Notification.Builder builder = new Notification.Builder(getApplicationContext(), "GoldenHoyeah")
						.setAutoCancel(true)
						.setContentTitle(Html.fromHtml("GoldenHoyeah"))
						.setContentText(Html.fromHtml(""))
						.setContentIntent(pendingIntent) ;
				startForeground(1, builder.build());
				MyLog.i("push", "registered: startForeground");
			} catch (Exception e) {
			    e.printStackTrace();
            }
		}
	}

	public static void setNotify(ISlotsNotify notify) {
		_notify = notify;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		MyLog.i("push", "Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		MyLog.i("push", "Received message");
		String message = intent.getStringExtra("msg");
		String picUrl = intent.getStringExtra("big_pic_url");
		String btnMsg = intent.getStringExtra("btn_msg");
		MyLog.i("push", "get message:" + message);
		String reward_id = intent.getStringExtra("reward_id");
		String reward = "";
		String msg_id = intent.getStringExtra("msg_id");
		// With msg_id "5" and reward_id "12" the entry is "5,12", with only reward_id it is ",12",
		// with only msg_id it is "5", and with neither, nothing is stored.
		if (!(msg_id == null || msg_id.isEmpty())) {
			reward = msg_id;
			MyLog.i("push", "get msg_id:" + msg_id);
		} 
		if (!(reward_id == null || reward_id.isEmpty())) {
			MyLog.i("push", "get reward_id:" + reward_id);
			reward += "," + reward_id;
		} 
		if (!reward.isEmpty()) {
			if (_PushDataList == null) {
				_PushDataList = new ArrayList();
			}
			_PushDataList.add(reward);
		}
		sentPushMessage(context, message, picUrl, btnMsg);
	}
	
	private void sentPushMessage(Context context, String message, String big_pic_url, String btn_msg) {
		int icon=0;
		// Only API 21 and 22 use ic_alpha_launcher; every other release, including 23 and later,
		// uses ic_launcher from the com.fensaria.fafafa package.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			icon = context.getResources().getIdentifier("ic_alpha_launcher", "drawable", "com.fensaria.fafafa");
		}else {
			icon = context.getResources().getIdentifier("ic_launcher", "drawable", "com.fensaria.fafafa");
		}
		MyLog.i("Unity", " android OS Level : " + Build.VERSION.SDK_INT);
		// This value serves as both the notification id and the PendingIntent request code, so
		// separate pushes rarely replace each other; nextInt can return any int, so the sum may
		// wrap, for example Integer.MAX_VALUE + 7777 gives a negative id.
		int randomNumber = new Random().nextInt() + 7777; 
		String ns = Context.NOTIFICATION_SERVICE;
		int appNameId = context.getResources().getIdentifier("app_name", "string", getPackageName());
		String strAppName = context.getString(appNameId);
		MyLog.i("push", "get context getString : " + context.getResources().getIdentifier("app_name", "string", getPackageName()));
		MyLog.i("push", "push title:" + strAppName + ", content:" + message);
		if(strAppName == null){
			strAppName = "";
		}

		if(message == null){
			message = "";
		}

		try {
			NotificationManager mNotificationManager= (NotificationManager)context.getSystemService(ns);
			Intent intentNotifyMsg = new Intent(context, SlotsActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, randomNumber, intentNotifyMsg,
					PendingIntent.FLAG_UPDATE_CURRENT);

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel("GoldenHoyeah", "Setting", NotificationManager.IMPORTANCE_DEFAULT);
				Notification.Builder _NBuilder;

				// Title and text are set as plain strings here, while the pre-26 branch parses
				// them with Html.fromHtml.
				if (strAppName != null && !strAppName.isEmpty() && message != null && !message.isEmpty()) {

					_NBuilder = new Notification.Builder(getApplicationContext(),"GoldenHoyeah")
							.setContentTitle(strAppName)
							.setContentText(message)
							.setSmallIcon(icon)
							.setContentIntent(pendingIntent)
							.setAutoCancel(true);

					if(!(big_pic_url == null || big_pic_url.isEmpty())) {
						int largeIconId = context.getResources().getIdentifier("ic_launcher", "drawable", "com.fensaria.fafafa");
						Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
						// The download runs inside this call, before anything is posted; if it
						// returns null, the notification goes out without the picture, the large
						// icon or the button.
						Bitmap bpBitmap = getBitmapFromURL(big_pic_url);

						if (bpBitmap != null) {
							_NBuilder.setLargeIcon(largeIcon);

							_NBuilder.setStyle( new Notification.BigPictureStyle()
									.bigPicture(bpBitmap)
									.setSummaryText(message)
									.setBigContentTitle(strAppName));

							if (btn_msg == null)
								btn_msg = "";

							_NBuilder.addAction(0, btn_msg, pendingIntent);
						}
					}

					// The channel is created before notify, since posting on API 26 and up
					// requires it to exist.
					mNotificationManager.createNotificationChannel(channel);
					mNotificationManager.notify(randomNumber, _NBuilder.build());
					// Uses the same id 1 as the foreground notification from onRegistered.
					startForeground(1, _NBuilder.build());
					// the message is already posted under its own id, so the foreground copy goes
					stopForeground(true);
					MyLog.i("push", "Set channel Finish  ");

				}else {
					// empty push: only keep the service in the foreground
					PendingIntent pendingIntent_No_Push = PendingIntent.getActivity(context, randomNumber, intentNotifyMsg,
							PendingIntent.FLAG_CANCEL_CURRENT);
					_NBuilder = new Notification.Builder(getApplicationContext(),"GoldenHoyeah")
							.setContentTitle(strAppName)
							.setContentText(message)
							.setSmallIcon(icon)
							.setContentIntent(pendingIntent_No_Push)
							.setAutoCancel(true);
					mNotificationManager.createNotificationChannel(channel);
					startForeground(1, _NBuilder.build());
					MyLog.i("push", "Set empty channel Finish  ");
				}
			}else {

				// Below API 26, empty pushes are dropped, with no notification and no sound.
				if (strAppName == null || strAppName.isEmpty() || message == null || message.isEmpty()) {
					return;
				}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setAutoCancel(true);
				builder.setSmallIcon(icon);
				builder.setContentTitle(Html.fromHtml(strAppName));
				builder.setContentText(Html.fromHtml(message));

				if (!(big_pic_url == null || big_pic_url.isEmpty())) {
					int largeIconId = context.getResources().getIdentifier("ic_launcher", "drawable", "com.fensaria.fafafa");
					Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
					Bitmap bpBitmap = getBitmapFromURL(big_pic_url);

					// In this branch the large icon, picture style and button are set whenever a
					// URL is given, whatever the download returned.
					builder.setLargeIcon(largeIcon);

					builder.setStyle(new NotificationCompat.BigPictureStyle()
							.bigPicture(bpBitmap)
							.setSummaryText(Html.fromHtml(message))
							.setBigContentTitle(Html.fromHtml(strAppName)));

					if (btn_msg == null)
						btn_msg = "";
					builder.addAction(0, btn_msg, pendingIntent);
				}
				builder.setContentIntent(pendingIntent);

				mNotificationManager.notify(randomNumber, builder.build());
				// The sound plays only in this branch, for releases below API 26.
				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(context, soundUri);
				r.play();
				 
				MyLog.i("push", "Set Finish  ");

			}
			MyLog.i("push", "Push!!!!!!  ");
					 
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

	/**
	 * The same blocking download as in AlarmReceiver, except that any Exception, not just
	 * IOException, yields null.
	 */
	public Bitmap getBitmapFromURL(String imageURL) {
	    try {
	        URL url = new URL(imageURL);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        return bitmap;
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		MyLog.i("push", "Received deleted messages notification");

	}
	
	@Override
	public void onError(Context context, String errorId) {
		MyLog.i("push", "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		MyLog.i("push", "Received recoverable error: " + errorId);
		// Leaves the retry decision to the library's default.
		return super.onRecoverableError(context, errorId);
	}
}
