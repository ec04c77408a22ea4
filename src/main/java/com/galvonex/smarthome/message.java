/*
 * Shows an alert screen. On creation it vibrates for one second and plays the bundled ring sound.
 * Then, if the connectivity check passes, it fills the list with a single row built from the
 * message text saved under "GCM_msg" in the shared preferences file. The nested GetEvents task can
 * instead fetch unread alerts from the gateway web service and rebuild the same list from JSON.
 * Both paths share Message_item, the adapter and the empty-state label, and each installs a new
 * adapter rather than updating the old one.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class message extends Activity {

	ListView lv_eventlist;
	public String responseString = null;

	/**
	 * Rows for the list; each map uses the keys EventTime, EventMsg, AccDesc, ReadFlag and
	 * EventLevel, and EventLevel holds a drawable resource id rather than a string.
	 */
	public ArrayList<HashMap<String, Object>> Message_item = new ArrayList<HashMap<String, Object>>();
	public HttpClient httpclient = null;
	public HttpGet httpget = null;
	/**
	 * Kept as a field between runs of GetEvents, so if execute throws, this keeps whatever value
	 * it held before.
	 */
	public HttpResponse res_DeviceList = null;

	public LV_messagelist_baseadapter eventlist_adapter = null;
	public SoundPool soundPool;
	int alertId;
	
	TextView Tv_Message_Null = null;
	MyApplication myApp = null;
	MediaPlayer mp = new MediaPlayer();
	/**
	 * Same preferences file name the password screen uses; besides this screen's "GCM_msg" entry,
	 * that screen keeps session and device entries in it.
	 */
	public static final String FILENAME = "gcm_regsiter_id";
	TextView tv_message_privacy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		lv_eventlist = (ListView) findViewById(R.id.lv_eventlist);
		Tv_Message_Null = (TextView) findViewById(R.id.tv_message_null);
		// Hidden here and made visible only when a GetEvents result leaves the list empty; the
		// onCreate path never shows it.
		Tv_Message_Null.setVisibility(View.GONE);
		myApp = (MyApplication) message.this.getApplication();
		
		
		
		Vibrator myVibrator = (Vibrator) message.this
				.getSystemService(message.this.VIBRATOR_SERVICE);
		// 只震動一秒
		myVibrator.vibrate(1000);

		// 播放音訊Music
		mp = MediaPlayer.create(this, R.raw.ring);
		// Sound and vibration come before the connectivity check, so they happen even when the
		// list is not filled.
		mp.start();
		
		 if (checkInternet()) {
			 
		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences(FILENAME, MODE_PRIVATE);
		// Falls back to an empty string when nothing was saved, which still produces one row with
		// a blank time.
		myApp.GCM_msg = pref.getString("GCM_msg", "");
		
		
		// The single row's EventTime carries the whole saved message, while EventMsg, AccDesc and
		// ReadFlag get fixed values and EventLevel the state_01 icon.
		Message_item.clear();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("EventTime", myApp.GCM_msg);
		map.put("EventMsg", "1");
		map.put("AccDesc", "2");
		map.put("ReadFlag", "1");
		map.put("EventLevel", R.drawable.state_01);

		Message_item.add(map);

		// Five keys are passed but only two view ids; how keys pair with views is decided inside
		// the adapter.
		eventlist_adapter = new LV_messagelist_baseadapter(
				getApplicationContext(), Message_item, R.layout.lv_eventlist,
				new String[] { "EventTime", "EventMsg", "AccDesc", "ReadFlag",
						"EventLevel" }, new int[] { R.id.tv_eventtime,
						R.id.iv_eventstates });

		lv_eventlist.setAdapter(eventlist_adapter);
		
		tv_message_privacy = (TextView) findViewById(R.id.tv_message_annu22);

		// Registered only on the connected path, so without a network the privacy link has no
		// click handler.
		tv_message_privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(message.this, aboutPrivacy.class);
				message.this.startActivity(intent);
			}
		});
		 } else {
				Toast.makeText(this, "請確認是否有網路連線！", Toast.LENGTH_SHORT).show();

			}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (myApp.debug) {
			Log.i("Message_onResume", "Message_onResume");
		}
	}
	/**
	 * Needs an active network that reports connected and available; it then runs one ping (-c 1)
	 * with a one-second deadline (-w 1), blocks in waitFor until the process ends, and treats exit
	 * status 0 as reachable.
	 */
	private boolean checkInternet() {

		boolean InternetOn = false;
		// check to see we have internet on our phone

		ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		if ( info != null &&  info.isConnected())
		{
			if( info.isAvailable())
			{
				Log.i("ping","ping");
				Process p1 = null;
				try {
					p1 = Runtime.getRuntime().exec("ping -c 1 -w 1 www.google.com");
				} catch (IOException e) {
					e.printStackTrace();
				}
				int returnVal = 0;
				try {
					if (p1 != null) {
						returnVal = p1.waitFor();
						p1.destroy();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				InternetOn = (returnVal==0)?true:false;
				Log.i("reachable", String.valueOf(InternetOn));
			}
		}
		return InternetOn;
	}
	@Override
	protected void onStop() {
		super.onStop();
	
	}

	@Override
	protected void onDestroy() {
		Log.i("haha","onDestroy");
		super.onDestroy();
		finishFromChild(this.getParent());
	}

	/**
	 * The request runs in doInBackground and the list is rebuilt in onPostExecute on the UI
	 * thread; both steps read and write the activity's fields instead of relying only on the
	 * returned value.
	 */
	private class GetEvents extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... parms) {
			httpclient = new DefaultHttpClient();
			// ServiceID and AccessToken from the application object are sent as query parameters
			// appended to the gateway base address.
			httpget = new HttpGet(myApp.Gatewayip 	+"/SmartHomeWS/APP/getUnreadAlertAPP?ServiceID="
					+ myApp.ServiceID + "&AccessToken=" + myApp.access_token);

			try {
				res_DeviceList = httpclient.execute(httpget);
				if (myApp.debug) {
					Log.i("Messahe LOG", res_DeviceList.toString());
				}
			} catch (UnknownHostException e) {
				if (myApp.debug) {
					Log.i("GetMessageLog", "doGet UnknownHostException");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {

			}

			// Reset so a failed read does not return the previous run's text.
			responseString = null;
			try {
				// If execute threw and res_DeviceList is still null, the NullPointerException
				// catch below leaves responseString null.
				responseString = EntityUtils.toString(
						res_DeviceList.getEntity(), "utf-8");
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				// Parses the field, which holds the same value doInBackground returned as result.
				JSONObject message_log = new JSONObject(responseString);

				JSONArray msglist = message_log.getJSONArray("UnreadAlerts");

				// Cleared only after the UnreadAlerts array is found, so on a JSON error the old
				// rows remain and the empty check below sees them.
				Message_item.clear();

				for (int i = 0; i < msglist.length(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					JSONObject alert = msglist.getJSONObject(i);
					String EventTime = alert.optString("EventTime");
					String EventMsg = alert.optString("EventMsg");
					String ReadFlag = alert.optString("ReadFlag");
					String EventLevel = alert.optString("EventLevel");
					if (myApp.debug) {
						Log.i("parasre Events_List", EventMsg);
					}
					String AccDesc = alert.optString("AccDesc");
					map.put("EventTime", EventTime);
					map.put("EventMsg", EventMsg);
					map.put("AccDesc", AccDesc);
					map.put("ReadFlag", ReadFlag);
					// Level "1" maps to state_01, "9" to state_02 and "2" to state_03; any other
					// value leaves EventLevel out of the row.
					if (EventLevel.equals("1")) {
						map.put("EventLevel", R.drawable.state_01);
					} else if (EventLevel.equals("9")) {
						map.put("EventLevel", R.drawable.state_02);
					} else if (EventLevel.equals("2")) {
						map.put("EventLevel", R.drawable.state_03);
					}
					Message_item.add(map);
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

			// When rows exist, the soundPool alert and a one-second vibration play before the list
			// is rebound.
			if (Message_item.isEmpty()) {
				Tv_Message_Null.setVisibility(View.VISIBLE);
			} else {
				Tv_Message_Null.setVisibility(View.GONE);
				soundPool.play(alertId, 1, 1, 0, 0, 1);
				Vibrator myVibrator = (Vibrator) message.this
						.getSystemService(message.this.VIBRATOR_SERVICE);
				// 只震動一秒
				myVibrator.vibrate(1000);

				// 資料放在 ListView (lv_eventlist)
				eventlist_adapter = new LV_messagelist_baseadapter(
						getApplicationContext(), Message_item, R.layout.lv_eventlist,
						new String[] { "EventTime", "EventMsg", "AccDesc", "ReadFlag",
								"EventLevel" }, new int[] { R.id.tv_eventtime,
								R.id.iv_eventstates });

				lv_eventlist.setAdapter(eventlist_adapter);
			}
		}

		protected void onProgressUpdate(Integer... progress) {

		}
	}
}
