/*
 * Shows the recorded video files for one event and plays them in turn. onCreate reads the event
 * time, accessory code and ID from the launching intent, and GetEventsFiles fetches the per-camera
 * file list by HTTP GET, showing one row per camera with its file count. A row choice arrives in
 * mHandler_eventvideoselect as "camera,file,count" text. The handler looks up that file's name and
 * path in the saved response text JO_filelist, and MyGetVideoLinkTask posts them to obtain a URL
 * that it hands to RTSP_Play_Full. mHandler_video_auto advances to the next file of the same
 * camera on "play_end", using the static indices that both handlers share. onResume checks
 * connectivity and the MQTT client, and starts loginexe when no client exists.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class event_video extends Activity {

	MyApplication myApp =null;
	ListView lv_filelist;
	public String responseString =null;
	public HttpGet httpget =null;
	/**
	 * Gets one map per camera, with the keys cameraname and numfiles, filled in response order by
	 * GetEventsFiles.onPostExecute; the adapter binds those two keys to the row views.
	 */
	public ArrayList<HashMap<String, Object>> filelist = new ArrayList<HashMap<String, Object>>();
	public HttpClient httpclient =null;
	public HttpResponse res_DeviceList=null;
	public LV_eventvideolist_baseadapter filelist_adapter =null;
    public String    event_type   =null;
    public String    AccessoryCode=null;
    public String    AccID        =null;
    public String    event_time   =null;
    
    /**
     * Static, so every instance shares them: the select handler sets all three, and the auto-play
     * handler reads them and advances index_file, which is 0-based while content_num is a file
     * count.
     */
    static int index_camera =0;
    static int index_file =0;
    static int content_num=0;
    /**
     * Raw JSON text of the last parsed file-list response; both handlers re-parse it on each use
     * instead of keeping the parsed object.
     */
    String JO_filelist=null;
    
    TextView tv_eventtime;
    TextView tv_event_device;
    TextView tv_event_status;
    Button btn_eventvideo_logout;
    
    /**
     * Name of the SharedPreferences file that holds home_key and the values reset at logout.
     */
    public static final String FILENAME = "gcm_regsiter_id";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventvideo);
        
        // The activity needs the launching intent to carry extras: eventtype, AccessoryCode, AccID
        // and time feed the request, and device and status are only displayed.
        Bundle bundle = this.getIntent().getExtras();
        event_type   =bundle.getString("eventtype");
        AccessoryCode=bundle.getString("AccessoryCode");
        AccID        =bundle.getString("AccID");
        event_time   =bundle.getString("time");
        
		// Order matters: doInBackground reads parms[0] as EventTime, parms[1] as AccessoryCode and
		// parms[2] as AccID.
		String[] parm = { event_time, AccessoryCode, AccID };  
		myApp = (MyApplication) getApplication();
		// Starting the task before lv_filelist is looked up works because onPostExecute runs on
		// the main thread only after onCreate has returned.
		new GetEventsFiles().execute(parm);
        
		lv_filelist = (ListView)findViewById(R.id.lv_videolist);
		// Registers mHandler_video_auto with RTSP_Play_Full; that handler acts only on the message
		// text "play_end".
		RTSP_Play_Full.sethandler_video_auto(mHandler_video_auto);
		
		
		tv_eventtime=(TextView)findViewById(R.id.tv_eo_time);
		tv_eventtime.setText("時間:"+bundle.getString("time"));
		
		tv_event_device=(TextView)findViewById(R.id.tv_eo_device);
		tv_event_device.setText("設備:"+bundle.getString("device"));
		
		tv_event_status=(TextView)findViewById(R.id.tv_eo_event);
		tv_event_status.setText("事件:"+bundle.getString("status"));
		
		  btn_eventvideo_logout = (Button) findViewById(R.id.btn_eventvideo_logout);
		  btn_eventvideo_logout.setOnClickListener( new Button.OnClickListener(){     
  			  public void onClick(View v) {
  				  	// Logout empties ps1, zeroes each device count and clears Smarthome_GCM.
  				  	// commit writes these synchronously before the MQTT disconnect and the jump to
  				  	// loginUI.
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
					
					mqttService.disconnect();
					Intent intent = new Intent();
						intent.setClass(event_video.this, loginUI.class);
						startActivity(intent);
                    }  
	            });
	} 
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}


	@Override
	protected void onResume() {
		super.onResume();
		// A fresh receiver is registered on every resume and unregistered in onPause, so each
		// registration has one matching unregister.
		IntentFilter iter = new IntentFilter();
		hbr = new KeyBroadcastReceiver();
		iter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		registerReceiver(hbr, iter);
		
			SharedPreferences spref = getSharedPreferences(FILENAME, MODE_PRIVATE);
			// home_key defaults to true and only onBackPressed stores false. When it is true,
			// connectivity is checked first, and being offline returns early, which also skips the
			// isCloseAll check below.
			myApp.is_home_key = spref.getBoolean("home_key", true);
			
			Log.i("myApp.is_home_key", String.valueOf(myApp.is_home_key));
			if(myApp.is_home_key){
				if(!checkInternet()){
					Toast.makeText(event_video.this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
					return;
				}
				else{
					// With no MQTT client, loginexe is started with next=event_video and
					// from=MainActivity.
					if(myApp.mClient==null){
						Log.d("evideo_resume 111","YYY");
						Intent intent = new Intent();
						intent.setClass(event_video.this, loginexe.class);
						intent.putExtra("next", "event_video");
						intent.putExtra("from", "MainActivity");
						startActivity(intent);
					}
					else if(!myApp.mClient.isConnected()){
						Log.i("MQTT", "mClient not null but disconnect");
						Toast.makeText(event_video.this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
	        			
	        			// A client that exists but is disconnected gets mqttService started again
	        			// instead of a new login.
	        			Intent intent = new Intent(this, mqttService.class);
	                	startService(intent);
					}
				}
			}
			else{
				if(myApp.mClient==null){
					Log.i("MQTT", "mClient is null");
					Log.d("evideo_resume 222","YYY");
					Intent intent = new Intent();
					intent.setClass(event_video.this, loginexe.class);
					intent.putExtra("next", "event_video");
					intent.putExtra("from", "MainActivity");
					startActivity(intent);
				}
				else if(!myApp.mClient.isConnected()){
					Toast.makeText(event_video.this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
        			
        			Intent intent = new Intent(this, mqttService.class);
                	startService(intent);
				}

			}
        
        // Reached only when no early return happened above.
        if(setexist.isCloseAll){
			finish();
			}
	}


	/**
	 * Returns true only when an active network reports connected and available and a single ping
	 * succeeds. The ping sends one packet with a one-second deadline (-c 1 -w 1), and waitFor
	 * blocks the calling thread until it ends.
	 */
	private boolean checkInternet() {
		ConnectivityManager check =
		(ConnectivityManager)this.
		getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = check.getActiveNetworkInfo();
		boolean isConnect = false;
		if (info == null || !info.isConnected()){
			isConnect =false;
		}
		else {
			if (!info.isAvailable()) {
				isConnect =false;
			}
			else{
			Log.i("ping", "ping");
			
			Runtime runtime = Runtime.getRuntime();
			Process ipProcess = null;
			try {
				ipProcess = runtime.exec("ping -c 1 -w 1 www.google.com");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// If exec failed, ipProcess is null and the wait is skipped.
			int exitValue =0;
			try {
				if (ipProcess != null) {
					exitValue = ipProcess.waitFor();
					ipProcess.destroy();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// ping exits with 0 when a reply arrived, so any other exit code counts as
			// unreachable.
			if(exitValue == 0){
				isConnect =true;
			}
			else{
				isConnect =false;
			}
			
			Log.i("reachable", String.valueOf(isConnect));
			}
		}
		return isConnect;
		}
	
	private KeyBroadcastReceiver hbr;
	
	protected void onPostExecute(final String result) {}
	protected void onProgressUpdate(Integer... progress){}
	
	private class GetEventsFiles extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... parms){
			
			// Writes the shared httpclient and httpget fields from the background thread.
			httpclient = new DefaultHttpClient();
			String uri  =myApp.Gatewayip+ "/SmartHomeWS/APP/getHistVideoListV2?"
				   		+ "ServiceID="+myApp.ServiceID
						+ "&EventTime="+parms[0]
						+ "&AccessoryCode="+parms[1]
						+ "&AccID="+parms[2]
						+ "&AccessToken="+myApp.access_token;
			
			// Spaces in the query values, for example inside the event time, become %20 so HttpGet
			// accepts the URI; other characters are sent as given.
			uri=uri.replaceAll(" ","%20");
			httpget = new HttpGet(uri);
			
			// Reset before the call so that a caught exception leaves null and the method returns
			// null.
			res_DeviceList = null;
			try {
				res_DeviceList = httpclient.execute(httpget);
				if(myApp.debug) Log.i("Messahe LOG", res_DeviceList.toString());
			} catch (UnknownHostException e){
				if(myApp.debug)	Log.i("GetMessageLog", "doGet UnknownHostException");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			} 	
			
			responseString=null;
			if (res_DeviceList == null) return null;
			try {
				if(myApp.debug) Log.i("read_GetEventsFiles", res_DeviceList.getStatusLine().toString());
				// The body is read as UTF-8 whatever the HTTP status, so an error body also
				// reaches onPostExecute.
				responseString = EntityUtils.toString(res_DeviceList.getEntity(), "utf-8");
				if(myApp.debug) Log.i("responseString",responseString);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
     		return responseString;
		}

		protected void onPostExecute(final String result) {
			
			JSONObject JO_events=null;
			// a failed request leaves the list empty
			if (result == null) return;
			try {
								
				// Throws JSONException when the response is not JSON.
				JO_events = new JSONObject(result);
				
				JO_filelist=result;
				
		        // The text must hold an IPCams array whose elements carry AccDesc and a Files
		        // array. Example: two cameras with 3 and 1 files give two rows showing numfiles 3
		        // and 1.
		        JSONObject videolist = new JSONObject(result);
		        if(myApp.debug) Log.i("videolist",videolist.toString());
		        JSONArray cameralist = videolist.getJSONArray("IPCams");
		        for(int i=0; i<cameralist.length(); i++) {
		        	HashMap<String, Object> map = new HashMap<String, Object>();
		        	map.put("cameraname", cameralist.getJSONObject(i).getString("AccDesc"));
		        	map.put("numfiles", cameralist.getJSONObject(i).getJSONArray("Files").length());
		            // filelist starts empty for each activity instance, so index i equals the
		            // current size and each map is appended.
		            filelist.add(i, map);
		       	}		
		        
		        filelist_adapter = new LV_eventvideolist_baseadapter(
				       			getApplicationContext(), 
				       			filelist, 
				       			R.layout.lv_eventvidellist, 
				       			new String[] {"cameraname", "numfiles"}, 
				           		new int[] { R.id.tv_eo_camera, R.id.btn_camera_step1});
			           		
				   		// 設定傳送handle訊息的方法
				   		LV_eventvideolist_baseadapter.sethandler_menuclick(mHandler_eventvideoselect);
			           	// The click handler is registered on the adapter class just before the
			           	// adapter is attached, so row clicks reach mHandler_eventvideoselect.
			           	lv_filelist.setAdapter(filelist_adapter);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		protected void onProgressUpdate(Integer... progress){}
	}
	
	
	
	 /**
	  * msg.obj is "camera,file,count" with a 1-based file number. Example: "0,2,3" sets
	  * index_camera 0, index_file 1 and content_num 3, selecting the second of three files of the
	  * first camera. When offline, only a toast is shown.
	  */
	 private Handler mHandler_eventvideoselect = new Handler() {
	      public void handleMessage(Message msg) {
	    	  
	    	 if(!checkInternet()){
				 Toast.makeText(event_video.this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
			 }
	    	 else{
	    		 
		    	 String str_rev=(String) msg.obj;
				 if(myApp.debug)Log.i("mHandler_event", str_rev);
				 
				 String[] str_result = str_rev.split(",");
				 index_camera =Integer.parseInt(str_result[0]);
				 index_file =Integer.parseInt(str_result[1])-1;
				 content_num=Integer.parseInt(str_result[2]);
				 
				 String filename="";
				 String filepath="";
				 try {
					JSONObject videolist = new JSONObject(JO_filelist);
					 JSONArray cameralist = videolist.getJSONArray("IPCams");
					 filename=cameralist
							 		.getJSONObject(index_camera)
							 		.getJSONArray("Files")
							 		.getJSONObject(index_file)
							 		.getString("FileName");
					 filepath=cameralist
								.getJSONObject(index_camera)
								.getJSONArray("Files")
								.getJSONObject(index_file)
								.getString("FilePath");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 
			// 將資訊存取參數，以方便進入 REST call執行
				String[] parm = { filename, filepath };  
				// The name and path go to MyGetVideoLinkTask in this order; doInBackground reads
				// uri[0] as FileName and uri[1] as FilePath.
				new MyGetVideoLinkTask().execute(parm);
	    	 }
	      }
	 };
	 
	 private Handler mHandler_video_auto = new Handler() {
	      public void handleMessage(Message msg) {
	    	  
	    	if(!checkInternet()){
				 Toast.makeText(event_video.this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
			 }
	    	else{
	    		 
		    	String str_rev=(String) msg.obj;
				if(myApp.debug)Log.i("mHandler_video_auto", str_rev);
				// Example with content_num 3: after index_file 0 ends, index 1 is requested; after
				// index 1 ends, index 2 is requested.
				if(str_rev.equals("play_end")){
					String filename="";
					String filepath="";
					try{
						// Moves to the next file only while one follows; index_file is 0-based
						// and content_num is a count. Once the last file has played, filename
						// stays empty and no link is requested.
						if(index_file<content_num-1){
							
							index_file=index_file+1;
							JSONObject videolist = new JSONObject(JO_filelist);
							JSONArray cameralist = videolist.getJSONArray("IPCams");
							filename=cameralist
						 		.getJSONObject(index_camera)
						 		.getJSONArray("Files")
						 		.getJSONObject(index_file)
						 		.getString("FileName");
							filepath=cameralist
									.getJSONObject(index_camera)
									.getJSONArray("Files")
									.getJSONObject(index_file)
									.getString("FilePath");						
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
					
					String[] parm = { filename, filepath };  
					if(!filename.isEmpty()) new MyGetVideoLinkTask().execute(parm);
				}
	    	}
	      }
	 };
	 
	 
		// REST 呼叫，取得歷史影片的播放網址
		private class MyGetVideoLinkTask extends AsyncTask<String, Void, String> { 
			/**
			 * Posts a JSON body with ServiceID, FileName, FilePath and AccessToken. On status 200
			 * it reads the URL field of the reply and starts RTSP_Play_Full with it as the "url"
			 * extra. Status 500 returns the response body, and other statuses return null.
			 */
			protected String doInBackground(String... uri){
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(myApp.Gatewayip+ "/SmartHomeWS/APP/getHistVideoURL");
				
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.accumulate("ServiceID",myApp.ServiceID);
					jsonObject.accumulate("FileName",uri[0]);
					jsonObject.accumulate("FilePath",uri[1]); 
					jsonObject.accumulate("AccessToken",myApp.access_token); 
					
					// 2. convert JSONObject to JSON to String
					String json = jsonObject.toString();
					// 3. set json to StringEntity
					StringEntity se = new StringEntity(json);
					// 4. set httpPost Entity
					httppost.setEntity(se);
					// 5. set some headers to inform server about the type of the content
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-type", "application/json");
					
					// 6. Execute POST request to the given URL
					HttpResponse response = httpclient.execute(httppost);
					
					if(myApp.debug) Log.d("response.getStatusLine().getStatusCode()",	String.valueOf(response.getStatusLine().getStatusCode()));
					if(response.getStatusLine().getStatusCode() == 200){
				String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
				if(myApp.debug)Log.i("strResult",strResult);
				JSONObject temp = new JSONObject(strResult);		
				
						Intent intent = new Intent(event_video.this, RTSP_Play_Full.class);
						// startActivity is called here from the background thread, and this flag
						// is set on the intent before that call.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("url",temp.getString("URL"));
						startActivity(intent);
					
					return null;
					}
					else if(response.getStatusLine().getStatusCode() == 500){
						return EntityUtils.toString(response.getEntity(), "UTF-8"); 		
					}
					else {
						return null;
					}
				} catch (ClientProtocolException e) {
					return "ClientProtocolException";
				} catch (IOException e) {
					return "IOException";
				} catch (JSONException e) {
				}		
				return null;
			}
		}	
		
	@Override
	protected void onStop() {
		// Each time this screen stops, is_backto_mainactivity is cleared.
		myApp.is_backto_mainactivity = false;
		super.onStop();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// unregister myBroadCastReceiver
		System.out.println("I get out, myBroadCastReceiver註銷了!");
		// Matches the registerReceiver call in onResume; a pause without that earlier resume would
		// have nothing to unregister.
		unregisterReceiver( hbr);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
    	// Both the in-memory flag and the stored value become false, so the next onResume that
    	// reads home_key takes the branch without the connectivity check.
    	myApp.is_home_key = false;
    	SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("home_key", myApp.is_home_key);
		editor.commit();
	}
}
