package com.galvonex.smarthome;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Signs the user in by xAuth against the gateway: the first task asks for an access token, the
 * second checks the account with it and hands both answers to the listener.
 */
public class XAuthHelper {

	public interface OnTokenCatchListener {
		void onTokenCatchListener(String token, String tokenSecret, String verifyStatusCode, String verifyResponse);
	}

	private String user;
	private String password;
	private MyApplication myApp;
	private OnTokenCatchListener listener;
	private String token = "";
	private String tokenSecret = "";

	public XAuthHelper(String user, String password, Context context) {
		this.user = user;
		this.password = password;
		myApp = (MyApplication) context.getApplicationContext();
	}

	public void setOnTokenCatchListener(OnTokenCatchListener listener) {
		this.listener = listener;
	}

	public void run() {
		new GetAccessToken().execute();
	}

	private class GetAccessToken extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... parms) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 2000);
			HttpPost httppost = new HttpPost(myApp.Gatewayip + "/SmartHomeWS/oauth/access_token");
			try {
				List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
				urlParameters.add(new BasicNameValuePair("x_auth_mode", "client_auth"));
				urlParameters.add(new BasicNameValuePair("x_auth_username", user));
				urlParameters.add(new BasicNameValuePair("x_auth_password", password));
				httppost.setEntity(new UrlEncodedFormEntity(urlParameters));
				HttpResponse response = httpclient.execute(httppost);
				String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
				if (response.getStatusLine().getStatusCode() == 200) {
					return strResult;
				}
			} catch (Exception e) {
				Log.i("XAuthHelper access_token", e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// reply: oauth_token=...&oauth_token_secret=...
			if (result != null) {
				for (String pair : result.trim().split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2 && kv[0].equals("oauth_token")) {
						token = kv[1];
					} else if (kv.length == 2 && kv[0].equals("oauth_token_secret")) {
						tokenSecret = kv[1];
					}
				}
			}
			new VerifyCredentials().execute();
		}
	}

	private class VerifyCredentials extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... parms) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 2000);
			try {
				HttpGet httpget = new HttpGet(myApp.Gatewayip + "/SmartHomeWS/oauth/verify_credentials?x_auth_username="
						+ URLEncoder.encode(user, "UTF-8") + "&oauth_token=" + URLEncoder.encode(token, "UTF-8"));
				HttpResponse response = httpclient.execute(httpget);
				return new String[] { String.valueOf(response.getStatusLine().getStatusCode()),
						EntityUtils.toString(response.getEntity(), "UTF-8") };
			} catch (Exception e) {
				return new String[] { e.getClass().getSimpleName(), "" };
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (listener != null) {
				listener.onTokenCatchListener(token, tokenSecret, result[0], result[1]);
			}
		}
	}
}
