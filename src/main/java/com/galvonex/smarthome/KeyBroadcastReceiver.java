/*
 * Watches the system-dialog-close broadcast for the home, recent-apps, power-menu and back
 * reasons. Each of these sets the application's is_home_key and disconnects the shared MQTT client
 * when one exists. For the power-menu reason it also sends its own ordered copy of the broadcast
 * tagged "myReason", which this receiver aborts when it comes back. Any non-null reason ends by
 * writing is_home_key to "home_key" in the same preferences file the push receiver uses.
 */
package com.galvonex.smarthome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.eclipse.paho.client.mqttv3.MqttException;

public class KeyBroadcastReceiver extends BroadcastReceiver {
	public static final String FILENAME = "gcm_regsiter_id";
	MyApplication myApp = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		myApp = (MyApplication) context.getApplicationContext();
		String action = intent.getAction();
		String keyString =  intent.getStringExtra("reason");

		// Intent.ACTION_CLOSE_SYSTEM_DIALOGS:代表按了HOME键

		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			System.out.println("Intent.ACTION_CLOSE_SYSTEM_DIALOGS : "
					+ intent.getStringExtra("reason"));
			
			// The tagged copy is an ordered broadcast, so abortBroadcast here stops it from
			// reaching receivers after this one; untagged broadcasts fall through.
			if (intent.getExtras() != null && intent.getExtras().getBoolean("myReason")) {
				abortBroadcast();  //到這行後不再繼續傳遞該Broadcast Receiver
			} else if (keyString != null) {
				if (keyString.equalsIgnoreCase("globalactions")) {
					myApp.is_home_key = true;
					// 再伪造一个按下HOME按键的广播
					Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					i.putExtra("myReason", true);
					context.sendOrderedBroadcast(i,null);
					System.out.println("電源  鍵被長按");
					try {
						// mClient is a static client shared across the app; the null check skips
						// the disconnect when none was created.
						if(MyApplication.mClient != null){
							MyApplication.mClient.disconnect();
						}
					} catch (MqttException e) {
						e.printStackTrace();
					}
				} else if (keyString.equalsIgnoreCase("homekey")) {
					myApp.is_home_key = true;
					System.out.println("Home 鍵被觸發");
					try {
						if(MyApplication.mClient != null){
							MyApplication.mClient.disconnect();
						}
					} catch (MqttException e) {
						e.printStackTrace();
					}
				} else if (keyString.equalsIgnoreCase("recentapps")) {
					myApp.is_home_key = true;
					System.out.println("Home 鍵被長按");
					try {
						if(MyApplication.mClient != null){
							MyApplication.mClient.disconnect();
						}
					} catch (MqttException e) {
						e.printStackTrace();
					}
				} else if (keyString.equalsIgnoreCase("backkey")) {
					myApp.is_home_key = true;
					System.out.println("Home 鍵被長按");
					try {
						if(MyApplication.mClient != null){
							MyApplication.mClient.disconnect();
						}
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
				// Runs for any non-null reason, including unmatched ones, which store whatever
				// is_home_key already holds.
				SharedPreferences pref_gcm = context.getApplicationContext()
						.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor_gcm = pref_gcm.edit();
				editor_gcm.putBoolean("home_key", myApp.is_home_key);
				editor_gcm.commit();
			}
		}
	}
}
