/*
 * Runs a settings screen whose buttons and privacy text open other activities, plus a logout
 * button that clears stored preference values, disconnects mqttService and opens loginUI. Each
 * time it resumes it registers a receiver for system-dialog-close broadcasts and reads the
 * "home_key" flag; it may ping for connectivity, and it opens loginexe when no MQTT client exists
 * or starts mqttService when the client is disconnected. onBackPressed stores that flag as false,
 * so the next resume takes the branch without the ping. A handler builds and publishes a
 * SetParameterValues JSON command that sets the scene number on the service controller.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class systemsetting extends Activity{

	Button btn_respwd, btn_cloudrec, btn_infosetting,
			btn_systemset_logout,btn_twofactor;
	MyApplication myApp = null;
	/**
	 * Preference file name; onResume reads the same file through its own copy of this literal, so
	 * both must stay equal.
	 */
	public static final String FILENAME = "gcm_regsiter_id";
	/**
	 * A new receiver is made on every onResume and unregistered in onPause, so the two calls must
	 * stay paired in the lifecycle.
	 */
	private KeyBroadcastReceiver hbr;
	TextView tv_systemset_privacy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only logs disk and network access on this thread, without crashing; the ping in
		// checkInternet runs as a separate process on this thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
			.detectDiskReads().detectDiskWrites().detectNetwork()
			.penaltyLog().build());
		setContentView(R.layout.systemsetting);
		myApp = (MyApplication) getApplication();
		
		btn_infosetting = (Button) this.findViewById(R.id.btn_systeminfoset);
		btn_infosetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(systemsetting.this, infosetting.class);
				systemsetting.this.startActivity(intent);
				
			}
		});
		
		btn_respwd = (Button) this.findViewById(R.id.btn_resetpwd);
		btn_respwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(systemsetting.this, password.class);
				systemsetting.this.startActivity(intent);
			}
		});
		
		btn_twofactor	= (Button) this.findViewById(R.id.btn_twofactor);
		btn_twofactor.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(systemsetting.this, TwoFactorSetting.class);
				systemsetting.this.startActivity(intent);
			}
		});

		btn_systemset_logout = (Button) this.findViewById(R.id.btn_systemset_logout);
		btn_systemset_logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logout resets the stored "ps1" string and every device count to zero and turns
				// off the GCM flag before disconnecting, so the next session starts from empty
				// values.
				SharedPreferences pref = systemsetting.this
						.getApplicationContext().getSharedPreferences(FILENAME,
								MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("ps1", "");
				editor.putInt("numOfBuzzer", 0);
				editor.putInt("numOfPower", 0);
				editor.putInt("numOfmosi", 0);
				editor.putInt("numOfDetectSensor", 0);
				editor.putInt("numOfCamera", 0);
				editor.putInt("numOfMotionSensor", 0);
					editor.putBoolean("Smarthome_GCM", false);
				// commit writes synchronously, so the values are stored before the MQTT disconnect
				// and the switch to the login screen.
				editor.commit();
				mqttService.disconnect();
				
				Intent intent = new Intent();
				intent.setClass(systemsetting.this, loginUI.class);
				systemsetting.this.startActivity(intent);
			}
		});
		
		// Registers this activity's handler with mqttService under the "statusreport" key;
		// onRestart sets it again whenever the activity comes back from the stopped state.
		mqttService.sethandler(mHandler_mq_systemsetting, "statusreport");
		
		tv_systemset_privacy = (TextView) this.findViewById(R.id.tv_systemset_annu22);
		tv_systemset_privacy.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(systemsetting.this,aboutPrivacy.class);
				systemsetting.this.startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		mqttService.sethandler(mHandler_mq_systemsetting, "statusreport");
		

	}
	//handler
	private Handler mHandler_mq_systemsetting = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String handmsg = (String) msg.obj;
		}
	};
	
	// publishes the selected scene number (msg.obj, zero-based) to the service controller
	private Handler mHandler_onclick = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String handmsg = (String) msg.obj;
			if(!myApp.is_connnect_mq){
				Toast.makeText(systemsetting.this,"很抱歉，尚未連線完成，請稍後再試，謝謝。",Toast.LENGTH_SHORT).show();
			}else if(!myApp.is_sc_alive){
				Toast.makeText(systemsetting.this,"很抱歉，因服務控制器未連線將影響各功能運作。請檢查服務控制器與各設備電源及網路連線是否正常，謝謝。",Toast.LENGTH_LONG).show();
			}else{
				// Commands go to the topic "SH/<ServiceID>/reqTo/sc" of the service controller for
				// this account.
				String topic = "SH/" + myApp.ServiceID + "/reqTo/sc";
				JSONObject cmdobject = new JSONObject();
				try {
					cmdobject.put("Func", "SetParameterValues");
					cmdobject.put("Time", getTime());
					cmdobject.put("ReplyId", myApp.replyId);
					// Seq is the current epoch time in milliseconds written as a decimal string.
					cmdobject.put("Seq", String.valueOf(System.currentTimeMillis()));
					JSONObject data = new JSONObject();
					JSONArray contectArray = new JSONArray();
					JSONObject temp = new JSONObject();
					temp.put("Name", "Device.Services.X_CHT_COM_Scene.CtrlSceneNumber");
					// The scene number becomes one-based, for example msg.obj "0" sends Value 1; a
					// non-numeric string throws NumberFormatException, which the JSONException
					// catch does not handle.
					temp.put("Value", Integer.parseInt(handmsg) + 1);
					contectArray.put(0, temp);
					data.put("ParameterList", contectArray);
					cmdobject.put("Data", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// publish sits outside the try, so an object that is only partly filled is still
				// sent if a put fails.
				mqttService.publish(systemsetting.this, topic, cmdobject.toString());
			}
		}
	};
	
	/**
	 * Formats the device's local time as a zero-padded, 24-hour "yyyy-MM-dd HH:mm:ss" string for
	 * the command's Time field.
	 */
	public String getTime(){  
		@SuppressWarnings("deprecation")
		SimpleDateFormat sdfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		return sdfmt.format(new Date());
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();		
		System.out.println("I get out, myBroadCastReceiver注銷了!");
		// hbr is non-null here only because onResume always runs before onPause.
		unregisterReceiver(hbr);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter iter = new IntentFilter();
		hbr = new KeyBroadcastReceiver();
		iter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(hbr, iter);
		
		SharedPreferences spref = getSharedPreferences("gcm_regsiter_id", MODE_PRIVATE);
		// A missing key defaults to true, which selects the branch that checks connectivity first.
		myApp.is_home_key = spref.getBoolean("home_key", true);
		Log.i("myApp.is_home_key", String.valueOf(myApp.is_home_key));
		if(myApp.is_home_key){
			if(!checkInternet()){
				Toast.makeText(systemsetting.this,"目前網路無連線，請稍後再試",Toast.LENGTH_SHORT).show();
				// Returning here also skips the setexist.isCloseAll check at the end, so an
				// offline resume never closes the activity.
				return;
			}else{
				if(MyApplication.mClient == null){
					Log.d("system_resume 111","YYY");
					Intent intent = new Intent();
					intent.setClass(systemsetting.this, loginexe.class);
					// The extras tell loginexe to return to this screen after login.
					intent.putExtra("next", "systemsetting");
					intent.putExtra("from", "MainActivity");//開出去的位置是誰
					startActivity(intent);
					//下翻頁時傳遞資訊至下一頁的參數(包含要傳的內容、傳到哪個activity)
				}else if(!MyApplication.mClient.isConnected()){
					Log.i("MQTT", "mClient not null but disconnect");
					Toast.makeText(systemsetting.this,"網路連線中，請稍後...",Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(systemsetting.this, mqttService.class);
					startService(intent);
				}
			} 
		}else{
			if(MyApplication.mClient == null){
				Log.i("MQTT", "mClient is null");
				Log.d("system_resume 222","YYY");
				Intent intent = new Intent();
				intent.setClass(systemsetting.this, loginexe.class);
				intent.putExtra("next", "systemsetting");
				intent.putExtra("from", "MainActivity");//開出去的位置是誰
				startActivity(intent);
				//下翻頁時傳遞資訊至下一頁的參數(包含要傳的內容、傳到哪個activity)
			}else if(!MyApplication.mClient.isConnected()){
				Toast.makeText(systemsetting.this,"網路連線中，請稍後...",Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(systemsetting.this, mqttService.class);
				startService(intent);
			}
		}
		
		// A shared static flag set elsewhere; when true, each resumed screen that checks it closes
		// itself.
		if(setexist.isCloseAll){
			finish();
		}
		
		

		
		
	}
	
	private boolean checkInternet(){ 
    	 
    	boolean isInternetConnected = false;
    	
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = connManager.getActiveNetworkInfo();
        if(nInfo==null||!nInfo.isConnected()){
        	isInternetConnected = false;
        }else{
        	if(!nInfo.isAvailable()){
    			isInternetConnected=false;
    		}else{
    			//ping
    			Log.i("ping", "ping" );	
    			Process p1 = null;
    			try {
					// If exec throws, p1 stays null, returnVal stays 0 and the method reports
					// true.
					p1 = Runtime.getRuntime().exec("ping -c 1 -w 1 www.google.com");
				} catch (IOException e) {
					e.printStackTrace();
				} 
    			
    			int returnVal = 0;
				try {
					if (p1 != null) {
						// waitFor blocks the calling thread, which is the UI thread from onResume,
						// until ping exits.
						returnVal = p1.waitFor();
						p1.destroy();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			boolean reachable = (returnVal==0);
    			isInternetConnected = reachable;
    			Log.i("reachable", String.valueOf(isInternetConnected) );
    		}
           
        	
        }
	    
    	return isInternetConnected;
    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Storing false makes the next onResume skip the ping and open loginexe or start
		// mqttService directly, until a value of true is stored again.
		myApp.is_home_key = false;
		SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("home_key", myApp.is_home_key);	
		editor.commit();
	}
	
}
