/*
 * Shows a push-notification settings screen with an on/off switch, a logout button and a privacy
 * link. On creation GetInfoSet asks the gateway web service for the current push flag and sets the
 * switch from it. A click runs SetInfo, which posts the opposite of isinfoset and flips the switch
 * only when the reply reports success. isinfoset is the state both tasks share: they read it and
 * change it only in onPostExecute, on the UI thread. onResume checks the MQTT client kept in
 * MyApplication and either sends the user to loginexe or restarts mqttService.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class infosetting extends Activity {

	Button btn_infosetting;
	Button btn_infoset_logout;
	TextView  tv_infoset_privacy;
	MyApplication myApp = null;

	public String responseString = null;
	/**
	 * Name of the SharedPreferences file; loginUI uses the same name, so keys such as "ps1", "us1"
	 * and "home_key" are shared between the two screens.
	 */
	public static final String FILENAME = "gcm_regsiter_id";

	public HttpClient httpclient = null;
	public HttpGet httpget = null;
	
	public HttpResponse res_DeviceList = null;
	/**
	 * Mirrors the switch image. It starts true to match the switch_on background set in onCreate,
	 * until GetInfoSet replies.
	 */
	public Boolean isinfoset = true;
	/**
	 * A new receiver is created and registered in each onResume and unregistered in onPause, so
	 * those two calls must stay paired.
	 */
	private KeyBroadcastReceiver hbr;
	Button btn_switch_onoff;
	Button btn_respwd;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Violations on this thread are only logged. checkInternet runs a blocking ping on the UI
		// thread from onCreate and the click handler, and this policy reports that without
		// stopping it.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		.detectDiskReads().detectDiskWrites().detectNetwork()
		.penaltyLog().build());

		setContentView(R.layout.infosetting);

		myApp = ((MyApplication) getApplication());
		btn_infosetting = (Button) findViewById(R.id.btn_info_onoff);
		
		//set default value
		btn_infosetting.setBackgroundResource(R.drawable.switch_on);
		
		btn_infosetting.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// checkInternet blocks the click until the ping returns (deadline one second)
				// before the background task starts.
				if(checkInternet()){
					new SetInfo().execute();
				}else{
					Toast.makeText(infosetting.this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btn_infoset_logout = (Button) findViewById(R.id.btn_infoset_logout);
		btn_infoset_logout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Logout blanks the saved password, zeroes the device counts and clears the GCM
				// flag. It leaves "us1" untouched, so loginUI can still prefill the user name.
				SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("ps1", "");
				editor.putInt("numOfBuzzer", 0);
				editor.putInt("numOfPower", 0);
				editor.putInt("numOfmosi", 0);
				editor.putInt("numOfDetectSensor", 0);
				editor.putInt("numOfCamera", 0);
				editor.putInt("numOfMotionSensor", 0);
				editor.putBoolean("Smarthome_GCM", false);				
				editor.commit();
				
				// The MQTT session is closed before the login screen opens.
				mqttService.disconnect();
				Intent intent = new Intent();
				intent.setClass(infosetting.this, loginUI.class);
				infosetting.this.startActivity(intent);
			}
		});
		
		// Registers this screen's handler with mqttService under "statusreport"; its handleMessage
		// is empty, so such reports are received and ignored here. onRestart registers it again
		// when the activity returns.
		mqttService.sethandler(mHandler_mq_infosetting,"statusreport");
		tv_infoset_privacy=(TextView)findViewById(R.id.tv_infoset_annu22);
		tv_infoset_privacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(infosetting.this, aboutPrivacy.class);
				infosetting.this.startActivity(intent);
			}
		});
		if(checkInternet()){
			new GetInfoSet().execute();
		}else{
			Toast.makeText(this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
		}
	}
	protected void onRestart(){
		super.onRestart();
		mqttService.sethandler(mHandler_mq_infosetting,"statusreport");
	}
	/**
	 * A new formatter is built per call, giving local time in the pattern below; it stamps the
	 * "Time" field of MQTT commands.
	 */
	public String getTime() {
		SimpleDateFormat sdfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdfmt.format(new Date());
	}
	private Handler mHandler_mq_infosetting=new Handler(){
		public void handleMessage(Message msg){
		}
	};
	// Sends the selected scene number to the service controller over MQTT
	private Handler mHandler_onclick=new Handler(){
		public void handleMessage(Message msg){
			String incoming=(String)msg.obj;
			if(!myApp.is_connnect_mq){
				Toast.makeText(infosetting.this, "很抱歉，尚未連線完成，請稍後再試，謝謝。", Toast.LENGTH_SHORT).show();
			}else if(!myApp.is_sc_alive){
				Toast.makeText(infosetting.this, "很抱歉，因服務控制器未連線將影響各功能運作。請檢查服務控制器與各設備電源及網路連線是否正常，謝謝。", Toast.LENGTH_LONG).show();
			}else{
				// The topic embeds the service id; for ServiceID "abc" it is "SH/abc/reqTo/sc".
				String topic = "SH/" + myApp.ServiceID + "/reqTo/sc";
				JSONObject cmdobject = new JSONObject();
				try {
					cmdobject.put("Func", "SetParameterValues");
					cmdobject.put("Time", getTime());
					cmdobject.put("ReplyId", myApp.replyId);
					// Seq is the current epoch milliseconds as a decimal string.
					cmdobject.put("Seq", String.valueOf(System.currentTimeMillis()));
					JSONObject data = new JSONObject();
					JSONArray contectArray = new JSONArray();
					JSONObject temp = new JSONObject();
					temp.put("Name", "Device.Services.X_CHT_COM_Scene.CtrlSceneNumber");
					// msg.obj must be a decimal string holding a 0-based index; it is sent
					// 1-based, so "2" becomes scene 3.
					temp.put("Value", Integer.parseInt(incoming) + 1);
					contectArray.put(0, temp);
					data.put("ParameterList", contectArray);
					cmdobject.put("Data", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mqttService.publish(infosetting.this, topic, cmdobject.toString());
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	/**
	 * Reads the push flag from the gateway once, when the screen is created.
	 */
	private class GetInfoSet extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			return postData();
		}
		 
		@Override
		protected void onPostExecute(String result) {
			// A null result means a non-200 reply or a JSON build error. The strings "IOException"
			// and "ClientProtocolException" are not valid JSON, so the constructor throws, the
			// catch logs it, and the switch keeps its default.
			if (result != null) {
		        //parse result as json
		        try {
		        	JSONObject jsonObj = new JSONObject(result);
		        	// getBoolean throws JSONException when PushEnable is missing, which also
		        	// leaves the switch as it was.
		        	boolean receivedPushEnable = jsonObj.getBoolean("PushEnable");
					if (receivedPushEnable) {
						btn_infosetting.setBackgroundResource(R.drawable.switch_on);
						isinfoset = true;
	        		} else {
	        			isinfoset = false;
						btn_infosetting.setBackgroundResource(R.drawable.switch_off);
					}
		        } catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	 
		protected void onProgressUpdate(Integer... progress) {

		}
	 
		/**
		 * Runs on the worker thread. It posts ServiceID, GCMID, AppType "1" and AccessToken as
		 * JSON to the gateway address plus the path. It returns the UTF-8 body on HTTP 200, the
		 * exception's name on a transport failure, and null otherwise.
		 */
		public String postData() {
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(myApp.Gatewayip + "/SmartHomeWS/APP/getAPPPushParm");
		    
		    try {
		        JSONObject jsonObject = new JSONObject();
		        jsonObject.accumulate("ServiceID", myApp.ServiceID);
		        jsonObject.accumulate("GCMID", myApp.GCMID);
		        Log.e("myApp.GCMID", myApp.GCMID);
		        jsonObject.accumulate("AppType", "1");
			    jsonObject.accumulate("AccessToken", myApp.access_token);
		 
		        String json = jsonObject.toString();
		        StringEntity se = new StringEntity(json);
		        httppost.setEntity(se);
		        httppost.setHeader("Accept", "application/json");
		        httppost.setHeader("Content-type", "application/json");
		 
		        // 6. Execute POST request to the given URL
		        HttpResponse response = httpclient.execute(httppost);
		        if(myApp.debug)
					Log.d("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));
			  	Log.i("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));
		        // 7. convert response to string
		        if (response.getStatusLine().getStatusCode() == 200) {
		        	String result = EntityUtils.toString(response.getEntity(), "UTF-8");
		        	Log.d("GCM set", result);
		        	if(myApp.debug)
						Log.i("GCM set", result);
		        	
					return result;
		        } else {
		        	Log.i("GCM set", "No data");
				}
		    }
	        catch (ClientProtocolException e) {
	        	return "ClientProtocolException";
	        }
	        catch (IOException e) {
	        	return "IOException";
	        }
	        catch (JSONException e) {
			}
			return null;
		}
	}

	/**
	 * Toggles the push flag on the server when the switch is clicked.
	 */
	private class SetInfo extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg0) {
			return postData();
		}
		 
		@Override
		protected void onPostExecute(String result) {
			try {

				if (result != null) {
					JSONObject jsonObj = new JSONObject(result);
					String Desc = jsonObj.getString("Desc");

					// Only a Desc containing the success text flips isinfoset and the image. Any
					// other reply, and null or unparsable results, leaves the displayed state
					// unchanged.
					if (Desc.contains("成功")) {
						if (isinfoset) {
							isinfoset = false;
							btn_infosetting.setBackgroundResource(R.drawable.switch_off);
						} else {
							isinfoset = true;
							btn_infosetting.setBackgroundResource(R.drawable.switch_on);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	 
		protected void onProgressUpdate(Integer... progress) {

		}
	 
		public String postData() {
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(myApp.Gatewayip + "/SmartHomeWS/APP/setAPPPushParm");
		    
		    try {
		        JSONObject jsonObject = new JSONObject();
		        jsonObject.accumulate("ServiceID", myApp.ServiceID);
		        jsonObject.accumulate("GCMID", myApp.GCMID);
		        jsonObject.accumulate("AppType", "1");
		        
		        // Sends the opposite of the current state: with isinfoset true the request carries
		        // PushEnable false. isinfoset only changes later, in onPostExecute.
		        if (isinfoset) {
		        	jsonObject.accumulate("PushEnable", false);
				} else {
		        	jsonObject.accumulate("PushEnable", true);
				}

			    jsonObject.accumulate("AccessToken", myApp.access_token);
		 
		        String json = jsonObject.toString();
		        StringEntity se = new StringEntity(json);
		        httppost.setEntity(se);
		        httppost.setHeader("Accept", "application/json");
		        httppost.setHeader("Content-type", "application/json");
		 
		        // 6. Execute POST request to the given URL
		        HttpResponse response = httpclient.execute(httppost);
		        
		        Log.d("HttpResponse", response.toString());
		        if(myApp.debug)
					Log.d("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));
			  	Log.i("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));
		        // 7. convert response to string
		        if (response.getStatusLine().getStatusCode() == 200) {
		        	String result = EntityUtils.toString(response.getEntity(), "UTF-8");
		        	Log.d("GCM set info", result);
		        	if(myApp.debug)
						Log.i("GCM set", result);
					return result;
		        }
		    }
	        catch (ClientProtocolException e) {
	        	return "ClientProtocolException";
	        }
	        catch (IOException e) {
	        	return "IOException";
	        }
	        catch (JSONException e) {
			}
		    
			return null;
		}
	}

	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		  return super.onKeyDown(keyCode, event);
	 }

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("I get out, myBroadCastReceiver注銷了!");
		// Must match the registerReceiver in onResume; the receiver is unregistered each time the
		// screen leaves the foreground.
		unregisterReceiver(hbr);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter iter = new IntentFilter();
		hbr = new KeyBroadcastReceiver(); 
		//----------------------------------------------------------------------- home key
		iter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(hbr, iter);
		
		//讀取 home key 狀態
		SharedPreferences spref = getSharedPreferences(FILENAME, MODE_PRIVATE);
		// Defaults to true when never stored; onBackPressed stores false. Both branches below run
		// the same MQTT check, but only the true branch first requires connectivity. Without
		// connectivity it returns early and skips the isCloseAll check at the end.
		myApp.is_home_key = spref.getBoolean("home_key", true);
		Log.i("myApp.is_home_key", String.valueOf(myApp.is_home_key));
		if(myApp.is_home_key){

			if(!(checkInternet())){
				Toast.makeText(this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
				return;
			}else{
				// A null client sends the user to loginexe with next "event_video". A client that
				// exists but is disconnected restarts mqttService. A connected client needs
				// nothing.
				if(myApp.mClient == null){
					Log.d("info_resume 111", "YYY");
					Intent intent = new Intent();
					intent.setClass(this, loginexe.class);
					intent.putExtra("next", "event_video");
					intent.putExtra("from", "MainActivity");
					this.startActivity(intent);
				}else{
					if(!(myApp.mClient.isConnected())){
						Log.i("MQTT", "mClient not null but disconnect");
						Toast.makeText(this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
						Intent mSensorServiceIntent = new Intent(this,mqttService.class);
						this.startService(mSensorServiceIntent);
					}
				}
			}
		}else{			
			if(myApp.mClient == null) {
				Log.i("MQTT", "mClient is null");
				Log.d("info_resume 222", "YYY");
				Intent intent = new Intent();
				intent.setClass(this, loginexe.class);
				intent.putExtra("next", "event_video");
				intent.putExtra("from", "MainActivity");
				this.startActivity(intent);
			}else{
				if(!(myApp.mClient.isConnected())){
					Toast.makeText(this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
					Intent mSensorServiceIntent = new Intent(this,mqttService.class);
					this.startService(mSensorServiceIntent);
				}
			}
				
		}
		
		// A static flag in setexist; when it is set, this screen closes itself as soon as it
		// resumes.
		if(setexist.isCloseAll){
			finish();
		}
	}
	
	/**
	 * Returns true only when the active network is connected and available and one ping (one
	 * packet, one-second deadline) exits with status 0.
	 */
	private boolean checkInternet() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		boolean is_reachable = false;

		if (info != null && info.isConnected()){
			if (!info.isAvailable()) {
				is_reachable = false;
			} else {
				Log.i("ping", "ping");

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

				if (returnVal == 0) {
					is_reachable = true;
				} else {
					is_reachable = false;
				}
				Log.i("reachable", String.valueOf(is_reachable));
			}
		} else {
			is_reachable = false;
		}
		return is_reachable;
	}

	@Override
	protected void onStop() {
		// Clears MyApplication's is_backto_mainactivity whenever this screen stops.
		myApp.is_backto_mainactivity = false;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Saves home_key as false, so the next onResume here takes the branch that skips the
		// connectivity check.
		super.onBackPressed();
		myApp.is_home_key = false;
		SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("home_key", myApp.is_home_key);
		editor.commit();
	}
}
