/*
 * Handles push-messaging broadcasts: onReceive sends registration results to handleRegistration
 * and incoming messages to handleReceive. A successful registration stores the device id in the
 * "gcm_regsiter_id" preferences and clears the "Smarthome_GCM" flag there, and handleReceive shows
 * anything only while that flag is true. An incoming message whose second text differs from the
 * one last kept in the application object has two outcomes. When the app is marked active, it
 * opens the message screen at once. Otherwise it posts a sound-and-vibrate notification that leads
 * through the login screen.
 */
package com.galvonex.smarthome;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

public class GCMReceiver extends BroadcastReceiver {

	private final String TAG = "gcm_demo" + "gcm_demo";
	private Boolean Smarthome_Gcm;
	// notification service
	private String serviceString = Context.NOTIFICATION_SERVICE;
	public static final String FILENAME = "gcm_regsiter_id";
	public SharedPreferences prefs;
	private String tickerString = "收到一則訊息通知";
	MyApplication myApp = null;

	public SoundPool soundPool;
	int alertId;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// handleRegistration reads myApp.debug without setting myApp, so this assignment must
		// happen before dispatch.
		myApp = (MyApplication) context.getApplicationContext();
		// The soundPool
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		alertId = soundPool.load(context, R.raw.ring, 1);

		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			if (myApp.debug)
			Log.w(TAG, "register intent is called");
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			if (myApp.debug)
			Log.w(TAG, "reveice intent is called");
			handleReceive(context, intent);
		}
	}
	@SuppressLint("NewApi")
	private void handleReceive(Context context, Intent intent) {
		myApp = (MyApplication) context.getApplicationContext();
		// prefs to check the gcm status
		prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences pref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// To filter the Smarthome apk or others
		Smarthome_Gcm = prefs.getBoolean("Smarthome_GCM", false);

		// whether has the different message
		// if same message, notification show one time
		String msg = intent.getExtras().getString("mykey1");
		String msg2 = intent.getExtras().getString("mykey2");
		// The latest second text is stored under "GCM_msg" whatever the flag or duplicate state;
		// commit writes synchronously.
		editor.putString("GCM_msg", msg2 );
		editor.commit();
		Log.d("GCMreceiver",msg2);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(serviceString);
		Intent notificationIntent;
		long when = System.currentTimeMillis();

		// If the same second text arrives twice in a row, the repeat is dropped; Pre_Gcm_msg is
		// updated before either branch, so a message received with the flag off still counts as
		// seen.
		if (!myApp.Pre_Gcm_msg.equals(msg2)) {
			myApp.Pre_Gcm_msg = msg2;
			// The phone is in main menu
			if (myApp.SmartHome_Active && Smarthome_Gcm) {
				if (myApp.debug)
				Log.e("GCM_Message", "No notofication");
				// NEW_TASK is required when starting an activity from a receiver context, and
				// CLEAR_TASK makes the message screen the only activity in its task.
				Intent mIntent = new Intent(context, message.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(mIntent);
			} 
			// Show the notification message
			else if (Smarthome_Gcm) {
				Log.d("GCM_Message", "Has notofication");
				notificationIntent = new Intent(context, loginexe.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// These extras and the matching application fields tell the login screen which
				// screen to open next and where the request came from.
				notificationIntent.putExtra("next", "message");
				notificationIntent.putExtra("from", "GCM");
				myApp.from_activity = "GCM";
				myApp.next_activity = "message";

				// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
				// its extras each time.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
						context).setContentTitle(msg)
						.setSmallIcon(R.drawable.app_icon).setContentIntent(contentIntent)
						.setContentText(msg2);
				//Expandablenotification
				NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
				bigStyle.bigText(msg2);
				bigStyle.setBigContentTitle(msg);
				notificationBuilder.setStyle(bigStyle);
				notificationBuilder.setAutoCancel(true);
				// Sound
				notificationBuilder.setSound(Uri.parse("android.resource://com.galvonex.smarthome/" + R.raw.ring));
				// play the ring
				soundPool.play(alertId, 1.0f, 1.0f, 0, 0, 1);
				// vibrate the phone 1s
				Vibrator myVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				myVibrator.vibrate(1000);
				// The fixed id 1 makes each new notification replace the previous one instead of
				// stacking.
				notificationManager.notify(1, notificationBuilder.build());
			}

		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registration = intent
				.getStringExtra("registration_id");

		Log.d("register?", String.valueOf(registration));
		// The error extra is checked first, so a broadcast carrying both an error and an id is
		// reported as a failure and the id is not saved.
		if (intent.getStringExtra("error") != null) {
			// register fail
			Toast.makeText(context, "推播服務註冊失敗", Toast.LENGTH_LONG).show();
		} else if (intent.getStringExtra("unregistered") != null) {
			// Unregister success
			Toast.makeText(context, "推播服務解除註冊成功!", Toast.LENGTH_LONG).show();
		} else if (registration != null) {
			// register success
			Toast.makeText(context, "推播服務註冊成功!", Toast.LENGTH_LONG).show();

			SharedPreferences pref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("device_id", registration);
			// A fresh registration clears the flag that handleReceive requires before it shows
			// anything.
			editor.putBoolean("Smarthome_GCM", false);
			editor.commit();
			if (myApp.debug)
			Log.v(TAG, registration);

		}
	}

}
