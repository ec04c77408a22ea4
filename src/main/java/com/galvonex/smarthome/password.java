/*
 * Lets a signed-in user change the account password or log out, and re-establishes the session
 * each time the screen resumes. The change button runs a chain of input checks, then a
 * connectivity test, then resetpwd. resetpwd posts the old and new passwords to the gateway; on
 * HTTP 200 it clears the saved credentials, disconnects the MQTT service and opens the login
 * screen. onResume and onBackPressed share the "home_key" preference: back stores false, and
 * onResume uses it to decide whether to test the network before reconnecting. The receiver that
 * onResume registers is unregistered in onPause, so those two stay paired.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class password extends Activity {

	EditText et_oldpwd, et_newpwd, et_new2pwd;
	Button btn_pwdchange, btn_pwdlogout;
	TextView tv_pwd_user, tv_pass_privacy;
	MyApplication myApp = null;
	/**
	 * Same preferences file the message screen reads; keys written here include ps1, us1,
	 * home_key, Smarthome_GCM and the device counts.
	 */
	public static final String FILENAME = "gcm_regsiter_id";
	private KeyBroadcastReceiver hbr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		myApp = (MyApplication) password.this.getApplication();
		
		tv_pwd_user = (TextView) findViewById(R.id.tv_pwd_user);
		// The label shows myApp.u1, the same value resetpwd sends as AccountName.
		String text = "帳號:" + myApp.u1;
		tv_pwd_user.setText(text);

		et_oldpwd = (EditText) findViewById(R.id.et_pwd_old);
		et_newpwd = (EditText) findViewById(R.id.et_pwd_new);
		et_new2pwd = (EditText) findViewById(R.id.et_pwd_new2);
		btn_pwdchange = (Button) findViewById(R.id.btn_password);
		btn_pwdchange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in this order and stop at the first failure: empty old password,
				// empty new password, empty repeat, old password not equal to myApp.p1, new
				// password and repeat differing.
				if (et_oldpwd.getText().toString().equals("")) {
					Toast.makeText(password.this, "請輸入舊密碼", Toast.LENGTH_LONG)
							.show();
				} else if (et_newpwd.getText().toString().equals("")) {
					Toast.makeText(password.this, "請輸入新密碼", Toast.LENGTH_LONG)
							.show();
				} else if (et_new2pwd.getText().toString().equals("")) {
					Toast.makeText(password.this, "請再次輸入新密碼", Toast.LENGTH_LONG)
							.show();
				} else if (!et_oldpwd.getText().toString().equals(myApp.p1)) {
					Toast.makeText(password.this, "原密碼驗證錯誤！", Toast.LENGTH_LONG)
							.show();
				} else if (!et_newpwd.getText().toString()
						.equals(et_new2pwd.getText().toString())) {
					Toast.makeText(password.this, "新密碼輸入不一致！", Toast.LENGTH_LONG)
							.show();
				} else {

					// Example: "abc12345" has a letter, a digit and eight characters, so it passes
					// both rules; "abcdefgh" fails isNumeric and "ab12" fails lengthRule.
					if (isNumeric(et_newpwd.getText().toString()) &&  lengthRule(et_newpwd.getText().toString())){
					if (checkInternet()) {
						resetpwd(et_newpwd.getText().toString());
					} else {

						Toast.makeText(password.this,"目前網路無連線，請稍後再試！", Toast.LENGTH_SHORT).show();
					
					}
					
					} else {
						Toast.makeText(password.this,"密碼規則不符，密碼長度應超過(含)8碼，並至少有一個英文跟一個數字！", Toast.LENGTH_LONG).show();
						
					}
				}
			}
		});

		btn_pwdlogout = (Button) findViewById(R.id.btn_pwd_logout);
		btn_pwdlogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clears the saved ps1 but leaves us1, zeroes the device counts and turns off
				// Smarthome_GCM; commit writes synchronously before the MQTT service is
				// disconnected and login opens.
				SharedPreferences pref = getApplicationContext()
						.getSharedPreferences(FILENAME, MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("ps1", "");
				edit.putInt("numOfBuzzer", 0);
				edit.putInt("numOfPower", 0);
				edit.putInt("numOfmosi", 0);
				edit.putInt("numOfDetectSensor", 0);
				edit.putInt("numOfCamera", 0);
				edit.putInt("numOfMotionSensor", 0);
				edit.putBoolean("Smarthome_GCM", false);
				edit.commit();
				mqttService.disconnect();
				Intent intent = new Intent();
				intent.setClass(password.this, loginUI.class);
				password.this.startActivity(intent);

			}
		});
		
		tv_pass_privacy = (TextView) findViewById(R.id.tv_password_annu22);

		tv_pass_privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(password.this, aboutPrivacy.class);
				password.this.startActivity(intent);
			}
		});
	}

	/**
	 * Runs the POST on the calling thread, here the click handler, and returns nothing; any
	 * exception or a non-200 status ends the method without showing a message.
	 */
	public void resetpwd(String pwd) {

		HttpClient httpclient = new DefaultHttpClient();

		// 建構HttpPost物件
		HttpPost httppost = new HttpPost(myApp.Gatewayip
				+ "/SmartHomeWS/APP/modifyPassword");
		try {
			// 建構JSONObject ,宣告JSONObject物件
			JSONObject jsonObject = new JSONObject();
			// OldPassword is myApp.p1, which the click handler has already matched against the
			// typed old password.
			jsonObject.accumulate("ServiceID", myApp.ServiceID);
			jsonObject.accumulate("AccessToken", myApp.access_token);
			jsonObject.accumulate("AccountName", myApp.u1);
			jsonObject.accumulate("OldPassword", myApp.p1);
			jsonObject.accumulate("NewPassword", pwd);

			String json = jsonObject.toString();// 字串化

			StringEntity se = new StringEntity(json);

			httppost.setEntity(se);

			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");

			HttpResponse response = httpclient.execute(httppost);

			if (myApp.debug) {
				Log.d("response.getStatusLine().getStatusCode()", String
						.valueOf(response.getStatusLine().getStatusCode()));
			}
			// Only status 200 counts as success; both us1 and ps1 are cleared, so the login screen
			// starts without saved credentials.
			if (response.getStatusLine().getStatusCode() == 200) {
				Toast t2 = Toast.makeText(this, "修改密碼成功，請重新登入",
						Toast.LENGTH_SHORT);
				t2.show();
				SharedPreferences pref = getApplicationContext()
						.getSharedPreferences(FILENAME, MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("us1", "");
				edit.putString("ps1", "");
				edit.commit();
				mqttService.disconnect();
				Intent intent = new Intent();
				intent.setClass(password.this, loginUI.class);
				password.this.startActivity(intent);
			} else {
				response.getStatusLine().getStatusCode();
			}

		} catch (ClientProtocolException e) {
		} catch (UnsupportedEncodingException | JSONException e) {

		} catch (IOException e) {

		}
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
		System.out.println("I get out, myBroadCastReceiver註銷了!");
		// Pairs with registerReceiver in onResume; hbr is recreated on each resume, so this
		// unregisters the latest instance.
		unregisterReceiver(hbr);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter iter = new IntentFilter();
		hbr = new KeyBroadcastReceiver();
		// The receiver is registered only for the system close-dialogs broadcast.
		iter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		registerReceiver(hbr, iter);

		SharedPreferences spref = password.this.getSharedPreferences(FILENAME,
				Context.MODE_PRIVATE);
		// Defaults to true when never stored; onBackPressed stores false.
		myApp.is_home_key = spref.getBoolean("home_key", true);
		Log.i("myApp.is_home_key", String.valueOf(myApp.is_home_key));

		// When true, the network is checked first and, with no network, the method returns early
		// and skips the isCloseAll check at the end; when false, reconnection is tried without a
		// check.
		if (myApp.is_home_key == true) {
			if (checkInternet()) {
				// With no client, go through loginexe with next set to "password" so it can come
				// back here; with a client that is disconnected, start mqttService instead.
				if (MyApplication.mClient == null) {
					
					Log.d("password_resume 111", "YYY");

					Intent intent = new Intent();
					
					intent.setClass(this, loginexe.class);
					intent.putExtra("next", "password");// 登入後前去..
					intent.putExtra("from", "MainActivity");
					startActivity(intent);

				} else if (MyApplication.mClient.isConnected() == false) {

					Log.i("MQTT", "mClient not null but disconnect");
					Toast.makeText(this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
					
					Intent intent1 = new Intent(password.this,
							mqttService.class);
					startService(intent1);
				}

			} else {

				Toast.makeText(this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
				return;

			}
		} else {

			if (MyApplication.mClient == null) {

				Log.i("MQTT", "mClient is null");
				Log.d("password_resume 222", "YYY");

				Intent intent = new Intent();
				intent.setClass(password.this, loginexe.class);
				intent.putExtra("next", "password");// 登入後前去..
				intent.putExtra("from", "MainActivity");
				startActivity(intent);

			} else if (MyApplication.mClient.isConnected() == false) {

				Toast.makeText(this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
				

				Intent intent1 = new Intent(password.this,
						mqttService.class);
				startService(intent1);
			}
		}
		// Closes this screen when setexist.isCloseAll is set, but only if the method has not
		// already returned above.
		if(setexist.isCloseAll){
			finish();
		}
	}
	
	/**
	 * Returns true when the string contains at least one digit and at least one ASCII letter
	 * anywhere, whatever its length; "12345678" returns false.
	 */
	public boolean isNumeric(String str) {

		Pattern pattern = Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z]).*$");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {

			Log.i("str", "true");

		} else {

			Log.i("str", "false");
		}
		return isNum.matches();

	}
	
	/**
	 * True for eight or more characters: length 8 gives 8 > 7, so true; length 7 gives false.
	 */
	public boolean lengthRule(String str){
		boolean reststus_num = false;
		
		if (str.length() > 7){
			reststus_num = true;
		} else {
			reststus_num = false;
		}
		
		return reststus_num;
	}

	/**
	 * Same check as the message screen: an active, connected, available network followed by one
	 * blocking ping with a one-second deadline, where exit status 0 means reachable.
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
	public void onBackPressed() {

		// The default back action runs first; the flag is then set to false and committed, so the
		// next onResume reconnects without the connectivity check.
		super.onBackPressed(); // 執行原本的返回鍵功能

		myApp.is_home_key = false;

		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences(FILENAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("home_key", myApp.is_home_key);
		edit.commit();

	}

}
