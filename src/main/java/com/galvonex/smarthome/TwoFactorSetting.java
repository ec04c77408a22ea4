/*
 * Shows and toggles the account's two-factor setting and offers logout. The switch image follows
 * myApp.twoFactorOnOff at creation. A tap checks connectivity, then either sends a disable request
 * at once or, when turning on, first asks for confirmation in showMailConfirmDialog. SetTwoFactor
 * posts the opposite of the current state to setTwoFactorAuthSettings and flips the shared flag
 * and the image only after a successful reply. Logout clears stored preferences, disconnects
 * mqttService and opens loginUI.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TwoFactorSetting extends Activity
{
	Button btn_twofactor_onoff, btn_twofactorset_logout;
	MyApplication myApp = null;
	TextView tv_twofactor_privacy;
	/**
	 * Name of the SharedPreferences file whose entries are reset on logout.
	 */
	public final static String FILENAME = "gcm_regsiter_id";
	private Handler mHandler_mq_twofactor = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twofactor_setting);

		myApp = (MyApplication) getApplication();

		btn_twofactor_onoff = (Button) findViewById(R.id.btn_twofactor_onoff);

		// The image is set from the shared flag once here; after that, only SetTwoFactor's
		// onPostExecute changes it.
		if (myApp.twoFactorOnOff)
		{
			btn_twofactor_onoff.setBackgroundResource(R.drawable.switch_on);
		}
		else
		{
			btn_twofactor_onoff.setBackgroundResource(R.drawable.switch_off);
		}

		btn_twofactor_onoff.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (TwoFactorSetting.this.checkInternet())
				{
					// Turning off needs no confirmation; turning on first goes through
					// showMailConfirmDialog, whose button starts the same task.
					if (myApp.twoFactorOnOff)
					{
						// Each tap creates a new task, so two taps before the first reply both
						// capture the same wasOn and send the same enable value.
						new SetTwoFactor().execute();
					}
					else
					{
						TwoFactorSetting.this.showMailConfirmDialog("請確認您的"+myApp.u1+"電子信箱有效性。啟用後系統將於每次登入時寄送通行碼，需至此電子信箱取得通行碼後才能登入。");
					}
				}
				else
				{
					Toast.makeText(TwoFactorSetting.this, "目前網路無連線，請稍後再試",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		btn_twofactorset_logout = (Button) findViewById(R.id.btn_twofactorset_logout);
		btn_twofactorset_logout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Resets the stored entries in FILENAME: ps1 to an empty string, each device count
				// to 0 and Smarthome_GCM to false. commit writes synchronously before the MQTT
				// disconnect and the move to loginUI.
				SharedPreferences pref = TwoFactorSetting.this.
						getApplicationContext().getSharedPreferences(
								FILENAME, MODE_PRIVATE);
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
				mqttService.disconnect();
				Intent intent = new Intent();
				intent.setClass(TwoFactorSetting.this, loginUI.class);
				TwoFactorSetting.this.startActivity(intent);
			}
		});
				
		// The same empty handler is passed again in onRestart.
		mqttService.sethandler(mHandler_mq_twofactor, "statusreport");

		tv_twofactor_privacy = (TextView) findViewById(R.id.tv_twofactor_annu22);
		tv_twofactor_privacy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(TwoFactorSetting.this, aboutPrivacy.class);
				TwoFactorSetting.this.startActivity(intent);
			}
		});

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		mqttService.sethandler(mHandler_mq_twofactor, "statusreport");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	// 偵測按鍵動作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	

	/**
	 * Same check as in TwoFactorNotice: true only when an active network is connected and
	 * available and one ping exits with 0, or when the ping process cannot be started or waited
	 * for, since returnVal keeps its starting 0.
	 */
	private boolean checkInternet()
	{
		boolean result = true;
		Process p1 = null;
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo gprs = connManager.getActiveNetworkInfo();
		if (gprs != null)
		{
			if (gprs.isConnected())
			{
				if (!gprs.isAvailable())
				{
					result = false;
				}
				else
				{
					Log.i("ping", "ping");
					String domain = "www.google.com";

					// Blocks the main thread for up to about a second while waiting for the single
					// echo reply.
					String cmd = "ping -c 1 -w 1 " + domain;
					try
					{
						p1 = Runtime.getRuntime().exec(cmd);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					int returnVal = 0;
					try
					{
						if (p1 != null) {
							returnVal = p1.waitFor();
							p1.destroy();
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					boolean reachable = (returnVal == 0);
					if (reachable == true)
					{
						result = true;
					}
					else
					{
						result = false;
					}
					Log.i("reachable", String.valueOf(reachable));

				}
			}
			else
			{
				result = false;
			}

		}
		else
		{
			result = false;
		}
		return result;
	}
	
	
	/**
	 * Builds the enable confirmation. Only the neutral button starts SetTwoFactor; the positive
	 * button has no listener, so it just closes the dialog and leaves the flag unchanged.
	 */
	public void showMailConfirmDialog(String msgContent)
	{

		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// These flags are added to the activity's window, not the dialog's, and stay set after the
		// dialog closes.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		builder.setMessage(msgContent);
		builder.setNeutralButton("確定啟用", 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				new SetTwoFactor().execute();
			}
		});
		builder.setPositiveButton("取消", null);
		builder.show();
	}
	

	/**
	 * Built on the main thread at tap time, so wasOn is read before any reply can change the flag.
	 */
	private class SetTwoFactor extends AsyncTask<String, Void, String>
	{
		// the state when the switch was tapped, which decides what is sent and shown
		final boolean wasOn = myApp.twoFactorOnOff;

		@Override
		protected String doInBackground(String... params)
		{

			return postData();
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				// null covers any status other than 200, including 500, and a JSONException while
				// building the body; nothing is shown then. The exception strings from postData
				// fail to parse, so only the stack trace is printed.
				if (result != null)
				{
					JSONObject jsontemp = new JSONObject(result);

					// Any other Desc value leaves the flag and image untouched; a missing Desc
					// throws and does the same.
					if (jsontemp.getString("Desc").equals("成功"))
					{
						// The local flag is set here, after the request, to the opposite of the
						// state the request was sent from.
						if (wasOn)
						{
							myApp.twoFactorOnOff = false;
							btn_twofactor_onoff.setBackgroundResource(R.drawable.switch_off);
						}
						else
						{
							myApp.twoFactorOnOff = true;
							btn_twofactor_onoff.setBackgroundResource(R.drawable.switch_on);
						}
						
					}
					else
					{
						Toast.makeText(TwoFactorSetting.this, "設定失敗，請檢查網路連線",
								Toast.LENGTH_SHORT).show();
					}
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		/**
		 * Example: with the switch on, wasOn is true, so the body carries enable false with
		 * ServiceID and AccessToken. A 200 reply with the success Desc then sets the flag to false
		 * and the image to off.
		 */
		public String postData()
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(myApp.Gatewayip
					+ "/SmartHomeWS/APP/setTwoFactorAuthSettings");

			try
			{

				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("ServiceID", myApp.ServiceID);
				// "enable" is always the opposite of the state at the tap: on sends false, and off
				// sends true.
				if (wasOn)
				{
					jsonObject.accumulate("enable", false);
				}
				else
				{
					jsonObject.accumulate("enable", true);
				}
				jsonObject.accumulate("AccessToken", myApp.access_token);
				
				String json = jsonObject.toString();
				StringEntity se = new StringEntity(json);
				httppost.setEntity(se);
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
				HttpResponse response = httpclient.execute(httppost);
				Log.i("setTwoFactor.getStatusLine().getStatusCode()",
						String.valueOf(response.getStatusLine().getStatusCode()));
				if (response.getStatusLine().getStatusCode() == 200)
				{
					String response_str = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					Log.d("setTwoFactor.response", response_str);
					return response_str;
				}
			}
			catch (ClientProtocolException e)
			{
				return "ClientProtocolException";
			}
			catch (IOException e)
			{
				return "IOException";
			}
			catch (JSONException e)
			{
			}
			return null;
		}

	}
	

}
