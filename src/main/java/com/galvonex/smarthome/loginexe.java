/*
 * Runs the automatic login step: onCreate checks connectivity, then starts an XAuthHelper token
 * request and an authfunction task that posts u1 and p1 to a broker-auth endpoint chosen by
 * myApp.areaNum. The two meet only through fields of the shared MyApplication object. authfunction
 * stores broker settings and sets is_auth_sucess, while onTokenCatchListener stores the access
 * token, sets canPass and, if auth has already succeeded, loads the device list. After auth
 * succeeds, GetTwoFactorSet waits four seconds, asks the gateway whether two-factor login is on,
 * and opens TwoFactorNotice, MainActivity or loginUI. Credentials, error counters, times, GCM
 * flags and device counts all persist in one preferences file.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.json.JsonSanitizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTokenCatchListener so that the XAuthHelper started in onCreate reports its token
 * and verify result through onTokenCatchListener.
 */
public class loginexe extends Activity implements XAuthHelper.OnTokenCatchListener
{
	/**
	 * Shared application state that every task and callback here reads and writes; it is assigned
	 * first in onCreate, before any task starts.
	 */
	MyApplication myApp = null;
	/**
	 * Both defaults are overwritten in onCreate from the "next" and "from" extras, so callers must
	 * pass both, or the equals calls there and in GetTwoFactorSet fail on null.
	 */
	public String nextname = "Main";
	public String fromname = "login";
	/**
	 * Default for the stored device_id; Check_GCM_Reg treats a value equal to this as "no
	 * registration stored yet".
	 */
	private String noId = "NOREGISTER";
	private String noId1 = null;
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	SharedPreferences pref;
	SharedPreferences spref;
	/**
	 * Single private preferences file holding us1/ps1, GCM flags, error counters, times,
	 * appversion and the cached device list.
	 */
	public final static String FILENAME = "gcm_regsiter_id";
	private String device_id;
	private String service_id;
	private Boolean Smarthome_Gcm;
	/**
	 * Set by MyGcmTask.postData to "AAA" when the server's version tail is larger than the app's,
	 * else "BBB", then saved as "appversion".
	 */
	String isnewversion;
	private XAuthHelper mHelper;
	/**
	 * The C2DM register action that Check_GCM_Reg sends as a service intent, with projectId as its
	 * "sender" extra.
	 */
	private String gcmRegisterIntent =  "com.google.android.c2dm.intent.REGISTER";
  	private String projectId = "YOUR_GCM_SENDER_ID";
  	private String gcmUnregisterIntent =  "com.google.android.c2dm.intent.UNREGISTER";
	String deviceIMEI = null;
	String manufacturer = null;
 	String PhoneOS = null;
	int sdk_int = Build.VERSION.SDK_INT;
	/**
	 * Holds the last msgContent from the token verify response, kept so it can be compared against
	 * the login-failure text.
	 */
	public String contentMsg ="";
	public StringEntity sa;
	/**
	 * Kept so the started mqttService can be addressed later with the same intent.
	 */
	public Intent mqttserviceIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginexe);
        myApp = ((MyApplication) this.getApplication());
        
        // Log disk and network access on the main thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads()
        .detectDiskWrites()
        .detectNetwork()   // or .detectAll() for all detectable problems
        .penaltyLog()
        .build());
        
        // Both extras are read unconditionally; a missing one leaves nextname or fromname null for
        // the equals checks below.
        Intent intent = this.getIntent();
		nextname = intent.getStringExtra("next");
		fromname = intent.getStringExtra("from");		
		myApp.sceneName = null;
		pref = getSharedPreferences(FILENAME, MODE_PRIVATE);
	    // When opened for a message or from MainActivity, u1 and p1 are reloaded from the saved
	    // "us1"/"ps1" entries; otherwise the values already in myApp, set by the caller, are used.
	    if (nextname.equals("message")||fromname.equals("MainActivity")) {
			myApp.u1 = pref.getString("us1", "");
			myApp.p1 = pref.getString("ps1", "");
			Log.e("loginexe if myApp.u1", pref.getString("us1", ""));
		}
		
	    Log.i("loginexe onCreate","onCreate");
	    Log.e("loginexe myApp.u1",myApp.u1);
			// checkInternet pings from the UI thread and blocks for up to about a second; the
			// StrictMode policy above only logs this rather than failing.
			if(checkInternet()==true){
				// The token result comes back asynchronously through onTokenCatchListener, which
				// needs myApp.u1 and p1 set by this point.
				mHelper = new XAuthHelper(myApp.u1,myApp.p1,getApplicationContext());				 
				mHelper.setOnTokenCatchListener(this);				 
				mHelper.run();
				
				// Runs concurrently with the token request and neither waits for the other. Which
				// one finishes first decides whether onTokenCatchListener finds is_auth_sucess
				// already true.
				new authfunction().execute();
			}	
			else	{
				// With no network only a toast is shown; the screen stays open and nothing is
				// retried.
				Toast.makeText(this,
		                "請確認是否有網路連線！",Toast.LENGTH_SHORT).show();
			}
    	// Registers for "statusreport" messages from mqttService; the handler removes itself after
    	// the first message.
    	mqttService.sethandler(mHandler_mq_loginexe,"statusreport");
    }
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{    
	    return super.onKeyDown(keyCode, event);
    }
	@Override
	protected void onStop()
	{
		super.onStop();
	}	
	/**
	 * Posts one operation record to the gateway's logAppOP endpoint. It blocks on the network, so
	 * callers run it from doInBackground or a new Thread. Protocol, IO and JSON errors are all
	 * caught inside, so the throws clause only obliges callers to catch.
	 */
	public void operationlog(String op_log,String memo) throws IOException
	{
		HttpClient httpclient = new DefaultHttpClient();
		TelephonyManager tManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	// Reading the device id through TelephonyManager requires the phone-state permission; the
    	// value overwrites myApp.deviceIMEI.
    	myApp.deviceIMEI = tManager.getDeviceId();
		try
		{				
			HttpPost httppost = new HttpPost(myApp.Gatewayip+"/SmartHomeWS/APP/logAppOP");
		    JSONObject jsonObject = new JSONObject();
		    jsonObject.accumulate("ServiceID",myApp.ServiceID);
		    jsonObject.accumulate("OpID",op_log);
		    jsonObject.accumulate("OpUserID",myApp.u1);
		    jsonObject.accumulate("OpType","1");
		    jsonObject.accumulate("Memo",memo);
		    jsonObject.accumulate("AccessToken",myApp.access_token);
		    jsonObject.accumulate("PhoneModel",android.os.Build.MODEL);
		    jsonObject.accumulate("IMEI",myApp.deviceIMEI);
		    jsonObject.accumulate("IsSysAdmin","0");
		    String json = jsonObject.toString();
		    if(myApp.debug)
			{Log.i("op_log", json);	}    
	    	// Only this request runs its body through JsonSanitizer before sending; the other
	    	// posts send jsonObject.toString() directly.
	    	StringEntity se = new StringEntity(JsonSanitizer.sanitize(json));
			httppost.setEntity(se);			
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");				
			HttpResponse response = httpclient.execute(httppost);				
			if(myApp.debug)
			{Log.d("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));}
			// The body is read, and only logged, on a 200 status; any other status passes
			// silently.
			if(response.getStatusLine().getStatusCode()==200)
			{
				String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");	
				if(myApp.debug)
				{Log.i("op_log", strResult);}
			}
		}
		catch (ClientProtocolException e) {}
		catch (IOException | JSONException e){}
	}
    /**
     * Called only from authfunction.onPostExecute, after the broker IP, port, client id and
     * credentials have been stored in myApp.
     */
    public void exeMQTT()
	{
    	mqttserviceIntent = new Intent(this, mqttService.class);
		startService(mqttserviceIntent);
	}
    @Override
    protected void onResume()
    {
    	super.onResume();
        Log.i("Loginexe_resume1","Loginexe_resume1");
        // setexist.isCloseAll is a static flag; while it is true, every resume finishes this
        // screen at once.
        if(setexist.isCloseAll==true){	 
        	if(myApp.debug)
			{Log.i("Loginexe_resume","Loginexe_resume");}
            finish();
           }
    }
    
	 /**
	  * Created during construction on the main thread, so messages are handled there. msg.obj must
	  * be a String, or the cast fails.
	  */
	 private Handler mHandler_mq_loginexe = new Handler() 
	    {
				@Override
				public void handleMessage(Message msg)
				{				
					String incoming = (String) msg.obj;
					if(myApp.debug)
					{Log.i("MQTT- mHandler_mq_loginexe",incoming);}
					  //  Unbinds this activity from this handler 
				    mqttService.unsethandler(mHandler_mq_loginexe,"statusreport");		
				}      
		};   	
    /**
     * Gathers IMEI, model and OS release, then posts them with device_id through MyGcmTask.
     * device_id comes from preferences with noId as default, and myApp.GCMID is set to match.
     */
    public void Check_GCM_Reg()
    {  
    	
		TelephonyManager tManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	deviceIMEI = tManager.getDeviceId();	
    	manufacturer = android.os.Build.MODEL;  
    	PhoneOS = android.os.Build.VERSION.RELEASE; 
    	prefs = getSharedPreferences(FILENAME, MODE_PRIVATE);	 		
    	device_id = prefs.getString("device_id",noId);
    	myApp.GCMID = device_id;
    	if(myApp.debug)
		{Log.i("myApp.GCMID", myApp.GCMID);}
    	service_id =  prefs.getString("service_id",noId1);
    	Smarthome_Gcm = prefs.getBoolean("Smarthome_GCM", false);
    	String parm[] = {"post",device_id};
    	// With no stored id, the legacy register intent is sent, but its reply is not awaited, so
    	// the post below still carries device_id equal to noId.
    	if(device_id.equals(noId))
    	{
	    	Intent intent = new Intent(gcmRegisterIntent);
	    	// The "app" extra carries a broadcast PendingIntent that identifies this package to
	    	// the registration service.
	    	intent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
	    	intent.putExtra("sender", projectId);			
    		  startService(intent);   
	    	  new MyGcmTask().execute(parm);
    	}
    	else
    	{         		
        	  new MyGcmTask().execute(parm);
    	} 
    }
    
    /**
     * Posts to deleteGCMID using the device_id and deviceIMEI fields set by Check_GCM_Reg. It
     * returns the body on 200, the strings "ClientProtocolException" or "IOException" on those
     * errors, and null on any other status or a JSON error.
     */
    public String deleteData(String device)
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(myApp.Gatewayip+"/SmartHomeWS/APP/deleteGCMID");
		try 
		{
		    JSONObject jsonObject = new JSONObject();
		    jsonObject.accumulate("ServiceID",myApp.ServiceID);   
		    jsonObject.accumulate("GCMID",device_id);
			jsonObject.accumulate("IMEI",deviceIMEI); 
			jsonObject.accumulate("AccessToken","YOUR_ACCESS_TOKEN");
		    String json = jsonObject.toString();
			StringEntity se = new StringEntity(json);
			httppost.setEntity(se);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");	
			HttpResponse response = httpclient.execute(httppost);
			if(myApp.debug)
			{Log.d("response.getStatusLine().getStatusCode()_delete", String.valueOf(response.getStatusLine().getStatusCode()));}
			if(response.getStatusLine().getStatusCode()==200)
			{
				String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
				return strResult;
			}
		}
		catch (ClientProtocolException e) {return "ClientProtocolException";}
		catch (IOException e) {return "IOException";}
		catch (JSONException e) {}	
		return null;
	}
    /**
     * Runs postData or deleteData off the UI thread. params[0] must be "post" or "delete" and
     * params[1] a device id; any other verb yields null. onPostExecute ignores the result.
     */
    private class MyGcmTask extends AsyncTask<String, Void, String> 
    {
     
        @Override
        protected String doInBackground(String... params) 
        {
            String result = null;
            if(params[0].equals("post"))
            {
            	result = postData(params[1]) ;
            }
            else if(params[0].equals("delete"))
            {
            	result = deleteData(params[1]) ;
            }
     
            return result;
        }
     
        @Override
        protected void onPostExecute(String result) 
        {
        }
     
        protected void onProgressUpdate(Integer... values) 
        {
        }
        /**
         * Registers the device with the gateway's addGCMID endpoint. On 200 it marks Smarthome_GCM
         * and checks the app version; on 500 it only marks Smarthome_GCM. Any other status returns
         * null and writes nothing.
         */
        public String postData(String device)
    	{
    		Log.i("add GCM", "GCMCCC");
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpPost httppost = new HttpPost(myApp.Gatewayip+"/SmartHomeWS/APP/addGCMID");
    		try
    		{
    			    JSONObject jsonObject = new JSONObject();
    			    jsonObject.accumulate("ServiceID",myApp.ServiceID);   
    			    	
    			    jsonObject.accumulate("GCMID",device_id);
    				jsonObject.accumulate("IMEI",deviceIMEI); 
    				jsonObject.accumulate("AppType","1");
    				jsonObject.accumulate("PhoneModel",manufacturer);
    				jsonObject.accumulate("PhoneOS",PhoneOS); 
    				jsonObject.accumulate("APPVer",myApp.AppVer); 
    				jsonObject.accumulate("AccessToken",myApp.access_token);	    				
    			    String json = jsonObject.toString();
    			    StringEntity se = new StringEntity(json);
    			    // 3. set httpPost Entity
    				httppost.setEntity(se);
    				// 4. set some headers to inform server about the type of the content
    				httppost.setHeader("Accept", "application/json");
    				httppost.setHeader("Content-type", "application/json");
    				// 5. Execute POST request to the given URL
    				HttpResponse response = httpclient.execute(httppost);
    				if(myApp.debug)
    				{Log.d("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));}	
    				Log.i("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));	
    				String strResult;
    				if(response.getStatusLine().getStatusCode()==200)
    				{
    					strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
    					SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);  		
			    		SharedPreferences.Editor editor = pref.edit(); 		    		
			    		editor.putBoolean("Smarthome_GCM", true);     		    		
    					if(myApp.debug)
						{Log.i("add GCM",strResult);} 		    	     				
			    		// A missing OfficalAPPVer throws JSONException, which returns null before
			    		// the commit, so neither Smarthome_GCM nor appversion is saved in that
			    		// case.
			    		String vertemp = (new JSONObject(strResult)).getString("OfficalAPPVer");
			    		if(myApp.debug)
			    		{Log.i("version", vertemp);	}
			    		// Compares integer tails of both versions. Example: AppVer "AB1.0.17(x)"
			    		// splits to "AB1.0.17", drops two characters to "1.0.17", and substring(4)
			    		// gives 17. A server "1.0.18" gives 18, and 18 > 17 sets "AAA". Both
			    		// strings need this layout and numeric tails, since only JSON and IO
			    		// errors are caught here.
			    		String verdowns1 = myApp.AppVer.split("\\(")[0].substring(2);
			    		Log.i("verdowns1", verdowns1);
			    		Log.i("1",vertemp.substring(4));
			    		Log.i("2",verdowns1.substring(4));
			    		if(Integer.parseInt(vertemp.substring(4))>Integer.parseInt(verdowns1.substring(4))){
			    			Log.i("version", "not same");
			    			isnewversion = "AAA";			    			
			    		}else{
			    			Log.i("version", "same");
			    			isnewversion = "BBB";
			    			
			    		}
			    		editor.putString("appversion",isnewversion);
			    		editor.commit();
		    			return strResult;
    				}
    				else if(response.getStatusLine().getStatusCode()==500)
    				{
    					strResult = EntityUtils.toString(response.getEntity(),"UTF-8");    				
    			    		SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);  		
			    		SharedPreferences.Editor editor = pref.edit(); 
			    		editor.putBoolean("Smarthome_GCM", true);     		    		
			    		editor.commit();
	    					return strResult;
    				}
    		}
    		catch (ClientProtocolException e) {return "ClientProtocolException";}
    		catch (IOException e) {return "IOException";}
    		catch (JSONException e) {}	
    		return null;	
    	}
    } 
    /**
     * Authenticates u1/p1 against the broker-auth endpoint. doInBackground leaves strResult
     * holding the body on 200, "ERROR" on 400 or 401, and null on any other status or exception.
     * onPostExecute reads that field to either count a failure or store broker settings.
     */
    private class authfunction extends AsyncTask<String, Void, String> 
    {  
    	String strResult = null;
    	SharedPreferences pref;
    	SharedPreferences.Editor editor; 
    	{
    		pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);  		
    		editor = pref.edit(); 
    	  
    	}
        @Override
        protected String doInBackground(String... parms) 
        {        	        	
            HttpClient httpclient = new DefaultHttpClient();
            SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);  		
    		pref.edit();  
            // Only the connect timeout is set, at 2000 ms; reading the response has no limit set
            // here.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 2000);     
            try 
        	{
            	// u1 must be non-null here; an empty value falls back to the saved "us1"/"ps1"
            	// pair.
            	if(myApp.u1.isEmpty())
				{
					Log.e("myApp.u1==null ","1111");
					myApp.u1 = pref.getString("us1", "");
					myApp.p1= pref.getString("ps1", "");						
				}
            	 HttpPost httppost = null;
                 // areaNum must be 1 to 4, because no other value assigns a request and httppost
                 // stays null for setEntity.
                 if(myApp.areaNum==1) 
                 {
                 	httppost = new HttpPost("https://mqttauth.smarthome.hinet.net/auth/app");
                 	}
                  else if(myApp.areaNum==2)
                  {
                 	httppost = new HttpPost("https://vpc4mq.smarthome.hinet.net/auth/app");
                  }
                 else if(myApp.areaNum==3)
                  {
                 	httppost = new HttpPost("https://testmqttauth.smarthome.hinet.net/auth/app");
                  }	
                 else if(myApp.areaNum==4)
                  {
                	 httppost = new HttpPost("https://mr01.smarthome.hinet.net/auth/app");
                  }	
                 List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
                 urlParameters.add(new BasicNameValuePair("username", myApp.u1));
                 urlParameters.add(new BasicNameValuePair("password", myApp.p1));
                 // u1 and p1 go as form-encoded username and password fields, not JSON like the
                 // gateway calls.
                 httppost.setEntity(new UrlEncodedFormEntity(urlParameters));
                 HttpResponse response = httpclient.execute(httppost);
                 Log.d("response.getStatusLine().getStatusCode()",String.valueOf(response.getStatusLine().getStatusCode()));                
                 if (response.getStatusLine().getStatusCode() == 200) 
                 {                 
                 	 strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
                 }
                 else if(response.getStatusLine().getStatusCode()==401)
  				{
  					// Both 401 and 400 collapse to the same "ERROR" marker, which onPostExecute
  					// counts as a password failure.
  					Log.i("op_log", "帳號密碼錯誤");
  					strResult = "ERROR";
  				}
                 else if(response.getStatusLine().getStatusCode()==400)
  				{
                	 Log.i("op_log", "帳號密碼為空");
                	 strResult = "ERROR";
  				}
        	}
        	catch (IllegalStateException e) {
            	Log.i("loginexe _ IllegalStateException", e.toString());
        		e.printStackTrace();
        	}
        	catch (ClientProtocolException e) {
        		Log.i("loginexe _ ClientProtocolException", e.toString());
        		myApp.is_auth_sucess = false;
				e.printStackTrace();
        	} catch (IOException e) {
				// the toast is shown on the UI thread, and this thread goes on
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(loginexe.this, "連線失敗，無法登入", Toast.LENGTH_SHORT).show();
					}
				});
                myApp.is_auth_sucess = false; 
                
				try {
					operationlog("111","IOException");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// loginUI is opened directly from the background thread; this screen is not
				// finished and stays on the back stack.
				Intent intent = new Intent();
				intent.setClass(loginexe.this, loginUI.class);
				startActivity(intent);
			 	e.printStackTrace();
			}
        	catch (IllegalArgumentException e) {
        		if(myApp.debug)
    			{Log.i("loginexe _ IllegalArgumentException", e.toString());}
        		myApp.is_auth_sucess = false;
        		try {
					operationlog("111","IllegalArgumentException");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(loginexe.this, "登入失敗，請確認帳號密碼！", Toast.LENGTH_SHORT).show();
					}
				});
				Intent intent = new Intent();
				intent.setClass(loginexe.this, loginUI.class);
				startActivity(intent);
				
				
				e.printStackTrace();
			}
        	if(myApp.debug)
			{Log.i("strResult", strResult);}
        	return strResult;
        }
     
        @Override
        protected void onPostExecute(String result) 
        {
        	// A null result means an exception or an unhandled status; no counter changes and no
        	// navigation happen.
        	if(strResult == null){
        		return;
        	}
        	// A 200 body containing the text "ERROR" also takes this branch, because the check is
        	// a substring match.
        	if(strResult.contains("ERROR")){
            	myApp.is_auth_sucess = false;
            	// the log request goes off the UI thread, which may not make network calls
            	new Thread() {
            		public void run() {
            			try {
            				operationlog("111","帳號密碼錯誤");
            			} catch (IOException e) {
            				e.printStackTrace();
            			}
            		}
            	}.start();
            	// The counter starts from whatever myApp already holds. The failure time is stored
            	// only once the count exceeds 9: for example, the count going from 9 to 10 records
            	// the time, while 3 to 4 stores 0.
            	myApp.login_error_count ++;
            	// Clearing ps1 and Smarthome_GCM means the next automatic login has no saved
            	// password to reload.
            	editor.putString("ps1", "");
        		editor.putBoolean("Smarthome_GCM", false);
        		editor.putInt("pwderrorcount", myApp.login_error_count);//用來計算密碼錯誤次數
        		long errortime = System.currentTimeMillis();
        		if(myApp.login_error_count>9){
        			editor.putLong("pwderrortime", errortime);
        		}
        		else{
        			editor.putLong("pwderrortime", 0);
        		}	        		
        		editor.commit();
        	}else{
        		// isLocked is written by onTokenCatchListener; if that callback has not run yet,
        		// the value left from before is read.
        		if(!myApp.isLocked){ 		        	     		
        			// Started before ServiceID is stored below, but its request reads
        			// myApp.ServiceID only after its four-second sleep, by which time these lines
        			// have run.
        			new GetTwoFactorSet().execute();
            		pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE); 
                	 try {
							JSONObject temp = new JSONObject(strResult);
							// An empty ServiceId sends the user back to loginUI, and nothing below
							// is stored.
							if (temp.getString("ServiceId").equals("")){
								Toast.makeText(loginexe.this, "取得資料失敗，請重新登入", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.setClass(loginexe.this, loginUI.class);
								startActivity(intent);
								}
							else{			
							// Broker fields must be filled before exeMQTT starts the service
							// further down.
							myApp.ServiceID = temp.getString("ServiceId");
			    			myApp.Brokerip = temp.getJSONObject("MqttServer").getString("IP");
				    		myApp.Brokerport = temp.getJSONObject("MqttServer").getString("Port");
				    		myApp.clientid = temp.getJSONObject("MqttServer").getString("ClientId");	
				    		if(myApp.debug)
			    			{Log.i("myApp.clientid", myApp.clientid);}
				    		myApp.mqttusername = temp.getJSONObject("MqttServer").getString("Username");
				    		myApp.mq_p = temp.getJSONObject("MqttServer").getString("Password");	
				    		// Success resets both the in-memory and the saved error counters and
				    		// records the login time alongside the credentials.
				    		myApp.is_auth_sucess = true;	
				    		myApp.login_error_count = 0;
				    		editor.putString("us1", myApp.u1);
				    		editor.putString("ps1", myApp.p1);
				    		editor.putInt("pwderrorcount", 0);
			        		editor.putLong("pwderrortime", 0);
				    		long logintime = System.currentTimeMillis();
				    		editor.putLong("logintime", logintime);
				    		editor.commit();   
				    		exeMQTT();    		
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}	
        		}    		
        	}
        			
        }
    
        protected void onProgressUpdate(Integer... values) 
        {
        }
    }
    /**
     * Fetches the device list with a GET that puts ServiceID and AccessToken in the query. The
     * body is returned whatever the status, or null after an IO error. onPostExecute counts
     * devices per AccessoryCode and saves the list and counts.
     */
    private class getDeviceInfo extends AsyncTask<String, Void, String> 
    {
    	String device_response = null;
        @Override
        protected String doInBackground(String... params) 
        {	
        	HttpClient httpclient = new DefaultHttpClient();  
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 2000);
        	// The camera count is zeroed before the request, so it reads 0 while the fetch is in
        	// flight.
        	myApp.numOfCamera = 0;
        	String url = myApp.Gatewayip+"/SmartHomeWS/APP/getAllDevicesList?ServiceID="+
        	myApp.ServiceID+"&AccessToken="+myApp.access_token;
        	HttpGet httpget = new HttpGet(url);  		             
        	try 
        	{
        		HttpResponse response = httpclient.execute(httpget);
        		device_response = EntityUtils.toString(response.getEntity(),"utf-8");
        	} 
        	catch (ClientProtocolException e) {
        		e.printStackTrace();
        	} 
        	catch (IOException e) {
				e.printStackTrace();
			}
        	return device_response;	
        }
     
        @Override
        protected void onPostExecute(String result) 
        {
        	// A body containing "1006" is skipped entirely, leaving the earlier counts and the
        	// saved list untouched.
        	if(result != null && !result.contains("1006"))
        	{
	        	try 
	        	{
	        		JSONObject temp = new JSONObject(result);	        	
		        	
	        		myApp.deviceList = temp.getJSONArray("Devices");	        		
		        	// Counters are zeroed just before recounting so a repeat load does not add
		        	// onto old totals.
		        	myApp.numOfBuzzer = 0;
		        	myApp.numOfDetectSensor = 0;
		        	myApp.numOfCamera = 0;
		        	myApp.numOfMotionSensor = 0;
		        	myApp.numOfPower = 0;
		        	myApp.numOfmosi=0;
		        	for(int i=0;i<myApp.deviceList.length();i++)
		        	{
			        	String accessory_code = myApp.deviceList.getJSONObject(i).getString("AccessoryCode");
			        	if(accessory_code.equals("0"))
			        	{
			        		// StatusID has its spaces removed before parsing; a value above 0
			        		// marks is_sc_alive. Every code-"0" entry with a value of 0 or below
			        		// shows its own toast.
			        		if(Integer.parseInt(myApp.deviceList.getJSONObject(i).getString("StatusID").replaceAll(" ",""))>0)
			        		{
			        			myApp.is_sc_alive = true;			        			
			        		}
				        	else
				        	{
				        		myApp.is_sc_alive = false;
				        		Toast.makeText(loginexe.this, "很抱歉，因服務控制器未連線將影響各功能運作。請檢查服務控制器與各設備電源及網路連線是否正常，謝謝。", Toast.LENGTH_SHORT).show();
				        	}
			        	}
			        	else if(accessory_code.equals("1"))
			        	{
			        		myApp.numOfBuzzer = myApp.numOfBuzzer+1;
			        	}
			        	else if(accessory_code.equals("3"))
			        	{
			        		myApp.numOfDetectSensor = myApp.numOfDetectSensor+1;	
			        		String state = myApp.deviceList.getJSONObject(i).getString("StateOnOff");									
			        		// Keys are 1-based in arrival order: the second code-"3" entry is
			        		// stored under "ContactDetectSensor.2".
			        		myApp.mapkey_sensorstate.put("ContactDetectSensor."+String.valueOf(myApp.numOfDetectSensor), state);
			        	}
			        	else if(accessory_code.equals("4"))
			        	{ 
			        		myApp.numOfCamera = myApp.numOfCamera+1;	        		
		        			// Each code-"4" entry starts with connect and status 1, SD status 1
		        			// and an RSSI of 80 until real reports replace them.
		        			myApp.mapkey_connectstate.put("IPCamera."+String.valueOf(myApp.numOfCamera), 1);
		        			myApp.mapkey_ipcamconstatus.put("IPCamera."+String.valueOf(myApp.numOfCamera), 1);
		        			myApp.mapkey_ipcamwifirssi.put("IPCamera."+String.valueOf(myApp.numOfCamera),80);
		        			myApp.mapkey_sdstatus.put("IPCamera."+String.valueOf(myApp.numOfCamera),1);
			        	}
			        	else if(accessory_code.equals("d"))
			        	{ 
			        		myApp.numofOutdoorCam = myApp.numofOutdoorCam+1;//來數看幾個outdoor camera
			        	}									        			         			
			        	else if(accessory_code.equals("5"))
			        	{
			        		myApp.numOfMotionSensor = myApp.numOfMotionSensor+1;
			        	}
			        	else if(accessory_code.equals("6"))
			        	{
			        		myApp.numOfPower = myApp.numOfPower+1;
			        	}	
			        	else if(accessory_code.equals("9"))
			        	{
			        		myApp.numOfmosi = myApp.numOfmosi+1;
			        	}	
		        	}
				}
	        	catch (JSONException e) {e.printStackTrace();}
		        Log.i("myApp.numOfmosi", String.valueOf(myApp.numOfmosi));
	        	Log.i("myApp.numOfBuzzer", String.valueOf(myApp.numOfBuzzer));
	        	Log.i("myApp.numOfPower", String.valueOf(myApp.numOfPower));
	        	Log.i("myApp.numOfmosi", String.valueOf(myApp.numOfmosi));
	        	Log.i("myApp.numOfDetectSensor", String.valueOf(myApp.numOfDetectSensor));
	        	Log.i("myApp.numOfCamera", String.valueOf(myApp.numOfCamera));
	        	Log.i("myApp.numOfMotionSensor", String.valueOf(myApp.numOfMotionSensor));
	        	
	        	// Reached even after a JSONException, in which case the saved list and counts are
	        	// whatever was set before the failure.
	        	SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);  		
	    		SharedPreferences.Editor editor = pref.edit();    		
	    		editor.putString("Device_List", myApp.deviceList.toString());
	    		editor.putInt("numOfBuzzer", myApp.numOfBuzzer);
	    		editor.putInt("numOfPower", myApp.numOfPower);
	    		editor.putInt("numOfmosi", myApp.numOfmosi);
	    		editor.putInt("numOfDetectSensor", myApp.numOfDetectSensor);
	    		editor.putInt("numOfCamera", myApp.numOfCamera);
	    		editor.putInt("numOfMotionSensor", myApp.numOfMotionSensor);	    			    		
	    		editor.commit(); 
        	}
        }
    }
    /**
     * Reads the two-factor setting after a fixed four-second delay and routes the user. A JSON
     * body with "enable" true goes to TwoFactorNotice. Otherwise the user goes to MainActivity or
     * loginUI, depending on mClient, canPass and isLocked.
     */
    private class GetTwoFactorSet extends AsyncTask<String, Void, String> 
    {
        @Override
        protected String doInBackground(String... params) 
        {   
        	try {
				// An interrupt only cuts the wait short; the request still runs.
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
            return postData();     
        }
     
        @Override
        protected void onPostExecute(String result) 
        {
        	try
        	{
	        	// The "ClientProtocolException" and "IOException" strings from postData are not
	        	// JSON, so they end in the JSONException catch and no screen opens.
	        	if(result != null) 
	        	{
	        		JSONObject temp = new JSONObject(result);
	        		if(temp.getBoolean("enable"))
	        		{
	        			myApp.twoFactorOnOff = true;	  
	        			// Sends the two-factor message in parallel; its reply does not affect
	        			// which screen opens.
	        			new sendTwoFactorMsg().execute();
	        			Intent intent = new Intent();
		        		intent.setClass(loginexe.this,TwoFactorNotice.class);
		        		// The "next" value becomes "Message" only when this screen was opened with
		        		// next equal to "message"; every other case passes "none".
		        		if(nextname.equals("message"))
		        		{  		
			        		Bundle bundle = new Bundle();
			        		bundle.putString("next","Message");
			        		intent.putExtras(bundle);              		        		
		        		}
		        		else	        			
		        		{
		        			Bundle bundle = new Bundle();
			        		bundle.putString("next","none");
			        		intent.putExtras(bundle);	        			
		        		}	 
		        		startActivity(intent);
	        		}
	        		else
	        		{
	        			Intent intent = new Intent();	        		
		        		// All three must hold: a non-null MyApplication.mClient, canPass set by a
		        		// non-empty token, and no lock. Otherwise the user returns to loginUI.
		        		if(MyApplication.mClient!=null&&myApp.canPass&&!myApp.isLocked){ 
		        			myApp.twoFactorOnOff = false;	        			
		        			myApp.SmartHome_Active = true;
		        			Toast.makeText(loginexe.this, "登入成功", Toast.LENGTH_SHORT).show();
		        			if(nextname.equals("message"))
			        		{ 
			        			intent.setClass(loginexe.this, MainActivity.class);
				        		// For the message path the new MainActivity replaces the whole
				        		// task, clearing this screen and any earlier ones.
				        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
				        		Bundle bundle = new Bundle();
				        		bundle.putString("next","Message");
				        		intent.putExtras(bundle);  
			        		}
				        	else
				        	{
				        		intent.setClass(loginexe.this, MainActivity.class);
				        		Bundle bundle = new Bundle();
				        		bundle.putString("next","none");
				        		intent.putExtras(bundle);			        		
				        	}
		        		}
		        		else {	     
		        			// A lock reported by the token callback adds a toast before returning
		        			// to loginUI; other failures return silently.
		        			if(myApp.isLocked)
		        			{
		        				Toast.makeText(loginexe.this, "連線失敗，無法登入", Toast.LENGTH_SHORT).show();
		        			}	
		        			intent.setClass(loginexe.this, loginUI.class);
		        		}
		        		startActivity(intent);
	        		}	        		
	
	        	}
        	}
        	catch (JSONException e) {
				e.printStackTrace();
			}
        }
     
        protected void onProgressUpdate(Integer... values) 
        {
        }
        /**
         * Returns the body on 200, null on any other status or a JSON error, and the exception
         * name on protocol or IO errors.
         */
        public String postData()
        {
        	HttpClient httpclient = new DefaultHttpClient();
        	HttpPost httppost = new HttpPost(myApp.Gatewayip+"/SmartHomeWS/APP/getTwoFactorAuthSettings");
        	try
        	{
        		
        		JSONObject jsonObject = new JSONObject();
    			jsonObject.accumulate("ServiceID",myApp.ServiceID);   
    			jsonObject.accumulate("AccessToken",myApp.access_token);  
    		    String json = jsonObject.toString();
    		    Log.d("twofactor.getinfo", json);	
    		    StringEntity se = new StringEntity(json);
    		    httppost.setEntity(se);
    			// set some headers to inform server about the type of the content
    			httppost.setHeader("Accept", "application/json");
    			httppost.setHeader("Content-type", "application/json");
    		                   
    			HttpResponse response = httpclient.execute(httppost);	                
                Log.i("twofactor.getinfo.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));
    			if(response.getStatusLine().getStatusCode()==200)
    			{
					String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");	
					Log.d("twofactor.getinfo.response", strResult);
					return strResult;
					
    			}
    			else
    			{
    				Log.i("twofactorget", "fail");
    			}
        	}
        	catch (ClientProtocolException e) {return "ClientProtocolException";}
    		catch (IOException e) {return "IOException";}
    		catch (JSONException e) {}	
    		return null;	
        }	
    }
    /**
     * Posts ServiceID, the token and u1 under the key "pass" to sendTwoFactorAuthMessage.
     * onPostExecute only parses the reply and discards it.
     */
    private class sendTwoFactorMsg extends AsyncTask<String, Void, String> 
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
	        	if(result != null) 
	        	{
	        		// Parsed only to detect malformed JSON, which is logged; no field is read.
	        		new JSONObject(result);
	        	}
        	}
        	catch (JSONException e) {
				e.printStackTrace();
			}
        }
     
        public String postData()
        {
        	HttpClient httpclient = new DefaultHttpClient();
        	HttpPost httppost = new HttpPost(myApp.Gatewayip+"/SmartHomeWS/APP/sendTwoFactorAuthMessage");
        	try
        	{
        		
        		JSONObject jsonObject = new JSONObject();
    			jsonObject.accumulate("ServiceID",myApp.ServiceID);   
    			jsonObject.accumulate("pass",myApp.u1);
    			jsonObject.accumulate("AccessToken",myApp.access_token);  
    		    String json = jsonObject.toString();
    		    Log.d("sendJson", json);	      				
    			StringEntity se = new StringEntity(json);
    			httppost.setEntity(se);
    			// 4. set some headers to inform server about the type of the content
    			httppost.setHeader("Accept", "application/json");
    			httppost.setHeader("Content-type", "application/json");
    		                   
    			HttpResponse response = httpclient.execute(httppost);	                
                Log.i("twofactor.send.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));
    			if(response.getStatusLine().getStatusCode()==200)
    			{
					String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");		
					Log.d("twofactor.send.response", strResult);
						
					return strResult;
						
    			}
    			else
    			{
    				Log.i("twofactorsend", "fail");
    			}
        	}
        	catch (ClientProtocolException e) {return "ClientProtocolException";}
    		catch (IOException e) {return "IOException";}
    		catch (JSONException e) {}	
    		return null;	
        }	
    }
    /**
     * Returns true only if the active network is connected and available and a single ping to an
     * external host exits with 0. If the ping process cannot start or the wait is interrupted,
     * returnVal stays 0 and the result is true.
     */
    private boolean checkInternet() { 
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {  
        	return false;
        }
        if (!info.isAvailable()) {  	
        	return false;
        }
        else{
        	Log.i("ping", "ping");
        	Process p1 = null;      	
			try {
				// -c 1 sends one packet and -w 1 caps the wait at one second, bounding how long
				// onCreate blocks.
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
        	boolean reachable = (returnVal==0);
        	Log.i("reachable", String.valueOf(reachable));
        	return reachable;
        }
    } 
	 /**
	  * Handles the XAuthHelper result in two independent stages. The first stage may redirect to
	  * loginUI on a lock, a failure message or a non-200 status. The second stores the token when
	  * one is present and not locked, and then starts the device-list load if authfunction already
	  * succeeded.
	  */
	 @Override
	 public void onTokenCatchListener(String token,String tokenSecret,String verifyStatusCode,String verifyResponse)
	 {
		 Log.d("onTokenCatch",verifyStatusCode+"-"+verifyResponse);
		 // verifyStatusCode must be non-null; only the exact string "200" leads to parsing the
		 // body.
		 if(verifyStatusCode.equals("200"))
		 {
			 try 
			 {
		    	    JSONObject temp = new JSONObject(verifyResponse);
					// isLocked is stored before branching, and authfunction.onPostExecute and
					// GetTwoFactorSet read this same value later.
					myApp.isLocked = temp.getBoolean("isLocked");
					contentMsg = temp.getString("msgContent");
					if(temp.getBoolean("isLocked"))
					{
						Toast.makeText(this, temp.getString("msgContent"), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(this, loginUI.class);
						startActivity(intent);						
					}
					else if(!temp.getBoolean("isLocked") && contentMsg.contains("登入失敗"))
					{
						Toast.makeText(this, "登入失敗，請確認帳號密碼！", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(this, loginUI.class);
						startActivity(intent);						
					}	 
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		 }	 
		 else 
		 {
			Toast.makeText(this, "查無此帳號", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(this, loginUI.class);
			startActivity(intent);
		}
		 	 		 		 
		 // This stage runs even after a redirect above, so an unlocked reply with a token still
		 // sets canPass and the access token.
		 if(token!=null&&token.length()>0&&!myApp.isLocked)
		 {
			 myApp.access_token = token;
			 myApp.canPass = true;
			 // The device list loads here only if authfunction set is_auth_sucess before this
			 // callback; this method is the only place that starts getDeviceInfo.
			 if(myApp.is_auth_sucess==true)	 
			 {	  
				 Log.i("myApp.is_auth_sucess==true", "myApp.is_auth_sucess=true");
				 new getDeviceInfo().execute();
				 // the log request goes off the UI thread, which may not make network calls
				 new Thread() {
					 public void run() {
						 try {
							 operationlog("111","成功登入");
						 } catch (IOException e) {
							 e.printStackTrace();
						 }
					 }
				 }.start();
			}
			 
	        
		 }
		 else
		 {
			 // A missing token or a lock leaves canPass false, which later sends GetTwoFactorSet's
			 // non-two-factor path to loginUI.
			 myApp.canPass = false;
			 
		 }
	 }
    

}
