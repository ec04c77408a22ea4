/*
 * Collects the verification code the user typed after login and submits it to the gateway's
 * verifyTwoFactorAuth endpoint. A tap on the login button stores the code in the shared
 * application object, checks connectivity with a ping, then runs GetTwoFactorPass off the main
 * thread. postData builds the JSON request from ServiceID, the code and the access token held on
 * that same object. The reply's Desc field decides the next screen: MainActivity with the
 * forwarded next value when the check passes and the client state allows it, or loginUI otherwise.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class TwoFactorNotice extends Activity
{
	EditText et_twofactor_code;
	Button btn_twofactor_login;
	MyApplication myApp = null;
	/**
	 * Value of the next extra from the starting intent, handed on unchanged to MainActivity after
	 * a successful check.
	 */
	String nextname = "";
	public final static String FILENAME = "gcm_regsiter_id";
	/**
	 * Empty handler, so any message it receives is ignored; it is passed to mqttService in
	 * onCreate and again in onRestart.
	 */
	private Handler mHandler_mq_twofactornotice = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
		}

	};
	TextView tv_twofactornotice_privacy;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twofactornotice);

		myApp = (MyApplication) getApplication();


		// The starting intent must carry extras holding next; getExtras returns null when none
		// were put, and the following line would then throw.
		final Bundle nextnameB = this.getIntent().getExtras();
		nextname = nextnameB.getString("next");
		et_twofactor_code = (EditText) findViewById(R.id.et_twofactor_code);
		btn_twofactor_login = (Button) findViewById(R.id.btn_twofactor_login);
		btn_twofactor_login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The code goes onto the application object because postData reads it from there,
				// not from the text field.
				myApp.twoFactorCode = et_twofactor_code.getText().toString();
				if (myApp.twoFactorCode != null && !myApp.twoFactorCode.isEmpty())
				{

					// checkInternet runs on the main thread and waits for the ping process before
					// the task is started.
					if (TwoFactorNotice.this.checkInternet())
					{
						new GetTwoFactorPass().execute();
					}
					else
					{
						Toast.makeText(TwoFactorNotice.this,
								"目前網路無連線，請稍後再試",
								Toast.LENGTH_SHORT).show();
					}

				}
				else
				{
					Toast.makeText(TwoFactorNotice.this, "請輸入驗證碼！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		// Passed again in onRestart, so the handler is set each time this screen comes back to the
		// front.
		mqttService.sethandler(mHandler_mq_twofactornotice, "statusreport");

		tv_twofactornotice_privacy = (TextView) findViewById(R.id.tv_twofactornotice_annu22);
		tv_twofactornotice_privacy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(TwoFactorNotice.this, aboutPrivacy.class);
				TwoFactorNotice.this.startActivity(intent);
			}
		});

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		mqttService.sethandler(mHandler_mq_twofactornotice, "statusreport");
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
	 * Returns true only when an active network is connected and available and the ping command
	 * exits with 0, or when no exit code is read. returnVal starts at 0, so if exec throws (p1
	 * stays null) or waitFor is interrupted, the result is true. Example: no active network gives
	 * false without running ping; a ping exit code of 1 gives false.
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

					// -c 1 sends one echo request and -w 1 caps the wait at one second, so the
					// call blocks for about a second at most when the host does not answer.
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
	 * Runs postData on a worker thread and handles the reply in onPostExecute on the main thread,
	 * where toasts and activity starts are allowed.
	 */
	private class GetTwoFactorPass extends AsyncTask<String, Void, String>
	{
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
				// null comes from a status other than 200 or 500, or from a JSONException while
				// building the request, and nothing is shown then. The IOException and
				// ClientProtocolException strings are not JSON, so the constructor throws and the
				// catch below only prints the trace.
				if (result != null)
				{
					JSONObject jsontemp = new JSONObject(result);

					// A body without Desc also throws JSONException here. Any Desc other than the
					// success text is shown as a toast, and the user is sent back to loginUI.
					if (jsontemp.getString("Desc").equals("成功"))
					{
						Intent intent = new Intent();
						// A passed code alone is not enough: the static client must exist, canPass
						// must be set and isLocked must be clear, all kept on state shared outside
						// this screen.
						if (MyApplication.mClient != null && myApp.canPass
								&& !myApp.isLocked)
						{
							myApp.SmartHome_Active = true;
							Toast.makeText(TwoFactorNotice.this, "登入成功", Toast.LENGTH_SHORT)
									.show();
							intent.setClass(TwoFactorNotice.this, MainActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("next", nextname);
							intent.putExtras(bundle);

						}
						else
						{
							Toast.makeText(TwoFactorNotice.this, "連線失敗，無法登入", Toast.LENGTH_SHORT)
									.show();
							intent.setClass(TwoFactorNotice.this, loginUI.class);
						}
						TwoFactorNotice.this.startActivity(intent);
					}
					else
					{
						Toast.makeText(TwoFactorNotice.this, jsontemp.getString("Desc"),
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(TwoFactorNotice.this, loginUI.class);
						TwoFactorNotice.this.startActivity(intent);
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
		 * Returns the response body for status 200 and for 500, so server error bodies still reach
		 * onPostExecute and their Desc can be shown; other statuses fall through to null.
		 */
		public String postData()
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(myApp.Gatewayip
					+ "/SmartHomeWS/APP/verifyTwoFactorAuth");

			try
			{

				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("ServiceID", myApp.ServiceID);
				jsonObject.accumulate("passCode", myApp.twoFactorCode);
				jsonObject.accumulate("AccessToken", myApp.access_token);
				
				String json = jsonObject.toString();
				StringEntity se = new StringEntity(json);
				httppost.setEntity(se);
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
				HttpResponse response = httpclient.execute(httppost);
				Log.i("TwoFactorNotice.getStatusLine().getStatusCode()",
						String.valueOf(response.getStatusLine().getStatusCode()));
				if (response.getStatusLine().getStatusCode() == 200)
				{
					String response_str = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					Log.d("TwoFactorNotice.response", response_str);
					return response_str;
				}
				else if (response.getStatusLine().getStatusCode() == 500)
				{
					String response_str = EntityUtils.toString(
							response.getEntity(), "UTF-8");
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
	
	/**
	 * 返回鍵回到登入頁
	 */
	@Override
	public void onBackPressed(){
		// super is not called, so the back key does not finish this activity; it stays beneath
		// loginUI in the back stack.
		Intent intent = new Intent();
		intent.setClass(TwoFactorNotice.this, loginUI.class);	     
		TwoFactorNotice.this.startActivity(intent);
	}
	

}
