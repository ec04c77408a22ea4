/*
 * Lists a smart-home user's IP cameras and opens a live RTSP stream for the one picked. On resume,
 * or when a new access token arrives, GetCameraList fetches the cameras from the gateway's
 * getIPCamList service off the main thread. It then rebuilds the indoor list, the mapid_camera
 * lookup and MQTTParameterList; getCameraListContent builds the same state from myApp.deviceList
 * instead. A row click reaches mHandler_onclick, which checks the MQTT and service-controller
 * flags and the network before getCameraVedio asks for the stream address and starts RTSP_Play.
 * Shared state lives in the MyApplication object and in the FILENAME preferences, which logout
 * clears and onResume and onBackPressed use for the home_key flag.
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
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the camera rows, their adapters and the last gateway response as fields, so the list task,
 * the list builders and the click handler all work on the same data.
 */
public class camera extends Activity	implements XAuthHelper.OnTokenCatchListener{
	ListView lv_indoor_camelist,lv_outdoor_camlist;  
	/**
	 * Indoor rows: each map holds Button_title, CameraOnOff (1 for the row last clicked, else 0),
	 * AccessoryCode and, when filled by GetCameraList, Acc_id.
	 */
	public ArrayList<HashMap<String, Object>> tmpList_cameralist = new ArrayList<HashMap<String, Object>>(); //ListView 
	/**
	 * Outdoor rows, filled only by getCameraListContent, with Button_title and CameraOnOff.
	 */
	public ArrayList<HashMap<String, Object>> tmpList_outdoorcam = new ArrayList<HashMap<String, Object>>(); //ListView 

	public LV_cameralist_baseadapter cameralist_adapter;
	public LV_cameralist_baseadapter outdoor_cam_adapter;
	MyApplication myApp = null;
	private XAuthHelper mHelper;
	Button btn_camera_logout;
	TextView tv_outdoor,tv_camera_privacy;
	SharedPreferences spref;
	/**
	 * Profile digit appended to the RTSP address; it starts at "1" to match profile1 being checked
	 * in onCreate and changes only through listener.
	 */
	String numOfProfile="1" ;
	private RadioGroup	rgroup;
	private RadioButton profile1,profile2;
	//temp
	public JSONArray MQTTParameterList;
	//member
	public HttpClient httpclient = null;
	public HttpGet httpget = null;
	/**
	 * Written and read by GetCameraList on its background thread; getCameraVedio uses a local
	 * variable of the same name instead.
	 */
	public HttpResponse res_DeviceList = null;
	public String responseString = null;
	/**
	 * Name of the private preferences file that holds the login values cleared at logout and the
	 * home_key flag.
	 */
	public static final String FILENAME ="gcm_regsiter_id";
	private KeyBroadcastReceiver hbr;
	public boolean istokenfalied;
	/**
	 * Maps the checked radio button to the profile digit; ids other than profile1 and profile2
	 * leave numOfProfile unchanged.
	 */
	private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// checkedId is the RadioButton selected
			switch(checkedId) {
			case R.id.profile1:
				numOfProfile = "1";
				break;
			case R.id.profile2:
				numOfProfile = "2";
				break;

			}
		}

	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApplication)getApplication();
		// modeFlag 1 selects the camera layout and any other value the demo layout; both must
		// define every view id looked up below.
		if (myApp.modeFlag == 1){
			setContentView(R.layout.camera);
		}else{
			setContentView(R.layout.camera_demo);
		}

		//////////////////for indoor
		lv_indoor_camelist = (ListView)this.findViewById(R.id.lv_indoor_cameralist);
		lv_indoor_camelist.setAdapter(cameralist_adapter);
		// Registers mHandler_onclick through a static setter; the handler expects a message whose
		// obj is a string of the form index@accid@accessorycode.
		LV_cameralist_baseadapter.sethandler_menuclick(mHandler_onclick);
		
		//////////////////for outdoor_cam_adapter
		lv_outdoor_camlist = (ListView)this.findViewById(R.id.lv_outdoor_cameralist);
		tv_outdoor = (TextView)this.findViewById(R.id.tv_outdoorcam);
		tv_outdoor.setVisibility(View.INVISIBLE);
		
		profile1=(RadioButton) findViewById(R.id.profile1);
		profile1.setChecked(true);
		profile2=(RadioButton) findViewById(R.id.profile1);
		rgroup=(RadioGroup) findViewById(R.id.rgroup);
		rgroup.setOnCheckedChangeListener(listener);
		// Cleared here, then read again from preferences in onResume, which runs after onCreate.
		myApp.is_home_key = false;
		//隱私權
		tv_camera_privacy=(TextView)findViewById(R.id.tv_camera_annu22);
		tv_camera_privacy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(camera.this, aboutPrivacy.class);
				camera.this.startActivity(intent);
			}
		});
		btn_camera_logout = (Button)this.findViewById(R.id.btn_camera_logout);
		btn_camera_logout.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**clear local storage*/
				SharedPreferences pref = camera.this.getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
				// Zeroes every stored device counter, empties ps1 and turns the GCM flag off;
				// commit writes synchronously before the MQTT disconnect and the switch to
				// loginUI.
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
				intent.setClass(camera.this, loginUI.class);
				camera.this.startActivity(intent);
			}
		});

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	
	}
    
	@SuppressWarnings("deprecation")
	public void getCameraVedio(String Accesscode,String accid,String title) throws IOException{
		
		HttpClient httpclient = new DefaultHttpClient();  
		// Only the connect timeout is set, to 2000 ms.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 2000);  
		// The query carries the service id, accessory code, accessory id and the current access
		// token, so the token must already be set when a row is clicked.
		HttpGet httpget = new HttpGet(myApp.Gatewayip + "/SmartHomeWS/APP/getIPCamLiveURL?ServiceID="+myApp.ServiceID+"&AccessoryCode="+Accesscode+"&AccID="+accid+"&AccessToken=" + myApp.access_token);
		HttpResponse res_DeviceList;
		try {

			res_DeviceList = httpclient.execute(httpget);
			if(myApp.debug)Log.i("camera_video", res_DeviceList.toString());

		} catch (ClientProtocolException e) {
			/* HttpRequest相關例外處理 */
			if(myApp.debug)Log.i("config _ ClientProtocolException",e.toString() );
			// Both exceptions are rethrown; the click handler catches IOException, which also
			// covers ClientProtocolException.
			throw e;

		} catch (IOException e) {
		
			throw e;

		}
		String responseString = EntityUtils.toString(res_DeviceList.getEntity(), "utf-8");
		// the response carries the camera credentials, so its body is not logged
		if(myApp.debug)Log.i("camera URL", "response received");
		String User ;
		String camP ;
		String URL = "" ;
		// parse the getIPCamLiveURL response
	    try {
	    	JSONObject temp = new JSONObject(responseString);
	    	// An empty Url means the gateway has no stream for this camera; a toast is shown and
	    	// no player is started.
	    	if(temp.getString("Url").isEmpty()==true){
	    		Toast.makeText(camera.this, "攝影機無法連線，請確認設備是否正常連線！", Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	// Drops the first seven characters and the last one of Url; for a 30-character Url
	    	// this keeps indices 7 to 28, 22 characters.
	    	String urltemp = temp.getString("Url").substring(7, temp.getString("Url").length()-1);
	    	User = temp.getString("Username");
	    	camP = temp.getString("Password");
	    	URL = "rtsp://"+User+":"+camP+"@"+urltemp+numOfProfile;
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    lv_indoor_camelist.setVisibility(View.VISIBLE);
		// RTSP_Play receives the stream address, the row title, the accessory id and the accessory
		// code.
		Intent intent = new Intent(camera.this,RTSP_Play.class);
		intent.putExtra("url", URL);
		intent.putExtra("title", title);
		intent.putExtra("Camera_id", accid);
		intent.putExtra("Accesscode", Accesscode);
		camera.this.startActivity(intent);
		
	}

	public String getTime(){
	    // Formats the current time in the device's default time zone; a new formatter is built on
	    // each call.
	    SimpleDateFormat sdfmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdfmt.format(new Date());
	}
	
	
	/**Builds the camera lists and MQTTParameterList, the CtrlCmd entries of the cameras*/
	public void getCameraListContent() throws IOException{
		// The lists, MQTTParameterList and both counters restart empty on each call; mapid_camera
		// is not cleared, so entries are overwritten key by key and only keys within the new
		// counts are read.
		tmpList_cameralist.clear();
		tmpList_outdoorcam.clear();
		MQTTParameterList = new JSONArray();
		String accessory_code = "";
		myApp.numOfCamera = 0;
		myApp.numofOutdoorCam = 0;
		for(int i =0 ; i < myApp.deviceList.length(); i++){
			try {
				accessory_code = myApp.deviceList.getJSONObject(i).getString("AccessoryCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Only code "4" (indoor) and code "d" (outdoor) are kept. Example: codes 4, d, 4 give
			// keys 1, -1, 2, counts 2 and 1, and three CtrlCmd entries.
			if(accessory_code.equals("4") || accessory_code.equals("d") ){
				if(accessory_code.equals("4"))myApp.numOfCamera = myApp.numOfCamera +1;
				else {
					myApp.numofOutdoorCam = myApp.numofOutdoorCam+1;
				}
				try {
					// The key is the indoor count reached so far, starting at 1. A "d" device is
					// stored under its outdoor count negated, starting at -1.
					myApp.mapid_camera.put(accessory_code.equals("4") ? myApp.numOfCamera : -myApp.numofOutdoorCam, myApp.deviceList.getJSONObject(i));
					// The MQTT path joins AccessoryName and AccID, so a device named Lamp with
					// AccID 5 gives Device.X_CHT_COM_Accessories.Lamp.5.CtrlCmd.
					String accessoryNode = myApp.deviceList.getJSONObject(i).getString("AccessoryName")+"."+myApp.deviceList.getJSONObject(i).getString("AccID");
					JSONObject temp = new JSONObject();
					temp.put("Name","Device.X_CHT_COM_Accessories."+accessoryNode+".CtrlCmd");
					temp.put("Value", 1);
					MQTTParameterList.put(temp);
					if(myApp.debug)Log.i("MQTTParameterList", MQTTParameterList.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		

		HashMap<String, Object> map;
		// Rows are built in key order 1..numOfCamera, so row i holds the (i+1)th indoor device in
		// deviceList order.
		for(int i=0;i<myApp.numOfCamera;i++){
			map = new HashMap<String, Object>();
			JSONObject tempCameraList = myApp.mapid_camera.get(i+1);
			try {
				if(myApp.debug)Log.i("tempCameraList", tempCameraList.toString());
				map.put("Button_title",tempCameraList.getString("AccDesc"));
				map.put("CameraOnOff",0);
				map.put("AccessoryCode", tempCameraList.getString("AccessoryCode"));
				tmpList_cameralist.add(i,map);
			
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		int cameraOnOff=0;
		// A new adapter replaces the previous one; rows bind CameraOnOff, Button_title and
		// AccessoryCode.
		cameralist_adapter = new LV_cameralist_baseadapter (camera.this, tmpList_cameralist,
				R.layout.lv_cameralist,
				new String[]{"CameraOnOff","Button_title","AccessoryCode"},
				new int[]{cameraOnOff, R.id.tv_cameraname1});
		//set 連動   
		lv_indoor_camelist.setAdapter(cameralist_adapter);
		lv_indoor_camelist.invalidateViews();
		
				
		for(int i=0;i<myApp.numofOutdoorCam;i++){
			map = new HashMap<String, Object>();
			// Outdoor rows read the keys -1..-n written above.
			JSONObject tempCameraList = myApp.mapid_camera.get(-(i+1));
			try {
				if(myApp.debug)Log.i("tempCameraList", tempCameraList.toString());
				map.put("Button_title",tempCameraList.getString("AccDesc"));
				map.put("CameraOnOff",0);
				tmpList_outdoorcam.add(i,map);
			
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
		outdoor_cam_adapter = new LV_cameralist_baseadapter (camera.this, tmpList_outdoorcam,
				R.layout.lv_cameralist,
				new String[]{"CameraOnOff","Button_title"},
				new int[]{cameraOnOff, R.id.tv_cameraname1});
		//set 連動   
		lv_outdoor_camlist.setAdapter(outdoor_cam_adapter);
		lv_outdoor_camlist.invalidateViews();
		
		// The outdoor list is filled but left hidden, like the tv_outdoor label set invisible in
		// onCreate.
		lv_outdoor_camlist.setVisibility(View.INVISIBLE);
	   
	}
	private Handler mHandler_onclick = new Handler(){
		public void handleMessage(Message msg){
			
			// Example: "2@007@4" gives row index 2, camera id "7" after the integer round trip
			// strips leading zeros, and accessory code "4"; a non-numeric first or second part
			// throws NumberFormatException.
			String incoming = (String)msg.obj;
			if(myApp.debug)Log.i("incoming", incoming);
			String incom[] = incoming.split("@");
			/**for indoor*/
			if(myApp.is_connnect_mq == false){
				Toast.makeText(camera.this, "很抱歉，尚未連線完成，請稍後再試，謝謝。",
					Toast.LENGTH_LONG).show();
			}else {
				if(myApp.is_sc_alive == true){
					
					// call getCameraURL
					String cameraid = String.valueOf(Integer.parseInt(incom[1]));
					myApp.cameraccid = cameraid;
					String accessory = incom[2];
					
					// Marks only the clicked row as on and all other rows off before the adapter
					// redraws.
					for(int i=0;i<tmpList_cameralist.size();i++){
						if(i ==Integer.parseInt(incom[0])){
							tmpList_cameralist.get(i).put("CameraOnOff", 1);
						}else{
							tmpList_cameralist.get(i).put("CameraOnOff", 0);
						}
					}
					cameralist_adapter.notifyDataSetChanged(); 
					if(checkInternet()==true){
						try {
							// The row title passed to the player comes from the same row index
							// that was marked on.
							getCameraVedio(accessory,cameraid,tmpList_cameralist.get(Integer.parseInt(incom[0])).get("Button_title").toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						Toast.makeText(camera.this, "目前網路無連線，請稍後再試！",
								Toast.LENGTH_SHORT).show();
					}

						
					
				}else{
					Toast.makeText(camera.this, "很抱歉，因服務控制器未連線將影響各功能運作。" +
							"請檢查服務控制器與各設備電源及網路連線是否正常，謝謝。",
							Toast.LENGTH_LONG).show();
				}
			}
			
			
		}
		
		
	};
	@Override
	public void onTokenCatchListener(String token, String tokenSecret,
			String verifyStatusCode, String verifyResponse) {
		// The token is stored before the list task starts, because the task's query reads
		// myApp.access_token.
		myApp.access_token = token;
		Log.i("camera ","onTokenCatchListener");
		
		new GetCameraList().execute();
		
	}
	
	/**
	 * doInBackground fetches the raw body off the main thread; onPostExecute parses it on the main
	 * thread and rebuilds the indoor list.
	 */
	private class GetCameraList extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... parms) {

			// Writes the activity fields httpclient and res_DeviceList; no timeout is set on this
			// client.
			httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(myApp.Gatewayip + "/SmartHomeWS/APP/getIPCamList?ServiceID="+myApp.ServiceID+"&AccessToken=" + myApp.access_token);

			res_DeviceList = null;
			// A failed request leaves res_DeviceList null; the three exception types caught here
			// are swallowed without rethrowing.
			try {
				res_DeviceList = httpclient.execute(httpget);
				if(myApp.debug)Log.i("Messahe LOG", res_DeviceList.toString());
			} catch (UnknownHostException e) {
				if(myApp.debug)Log.i("Getcamlist", "doGet UnknownHostException");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}

			// Both fields are reset so a failed request cannot leave the previous response or
			// body in place.
			responseString = null;
			try {
				// no response when the request above failed
				if(res_DeviceList != null){
					if(myApp.debug)Log.i("read_GetCameraList", res_DeviceList.getStatusLine().toString());
					responseString = EntityUtils.toString(res_DeviceList.getEntity(), "utf-8");
				}
			} catch (ParseException e) {
				 e.printStackTrace();
			} catch (IOException e) {
				 e.printStackTrace();
			}
			return responseString;
		}
	    @Override
		 protected void onPostExecute(String result) {
	    	// A null result means no body was read.
	    	if(result == null)return;
	    	try {
	    		JSONObject message_log = new JSONObject(result);
	    		Log.i("message_log", message_log.toString());
				// A body with a Result field is treated as an error reply; only 1006 shows a
				// message, and any other Result value leaves the list unchanged.
				if(message_log.has("Result")==true){
					if(message_log.getInt("Result")==1006){
						Toast.makeText(camera.this, "拒絕存取", Toast.LENGTH_SHORT).show();
					}
					
				}else{
		    		// Counters, MQTTParameterList and the indoor rows restart empty before the
		    		// IPCams array is read.
		    		myApp.numOfCamera = 0;
		    		myApp.numofOutdoorCam = 0;
					  MQTTParameterList = new JSONArray();
					  tmpList_cameralist.clear();
					  JSONArray msglist = message_log.getJSONArray("IPCams");
					  HashMap<String, Object> map;
					  for(int i=0;i<msglist.length();i++){
						  String acc_name;
						  String acc_id,accessory_code;
						  map = new HashMap<String, Object>();
						  acc_name = msglist.getJSONObject(i).getString("AccDesc");
						  acc_id = msglist.getJSONObject(i).getString("AccID");
						  accessory_code = msglist.getJSONObject(i).getString("AccessoryCode");
						  // Any code other than "4" counts as outdoor here, while
						  // getCameraListContent keeps only "4" and "d".
						  if(accessory_code.equals("4"))myApp.numOfCamera++;
						  else myApp.numofOutdoorCam++;
						  // The entry is keyed as in getCameraListContent: the indoor count, or
						  // the outdoor count negated.
						  myApp.mapid_camera.put(accessory_code.equals("4") ? myApp.numOfCamera : -myApp.numofOutdoorCam, msglist.getJSONObject(i));
						  // Unlike getCameraListContent, the MQTT path uses the fixed name
						  // IPCamera, so AccID 5 gives
						  // Device.X_CHT_COM_Accessories.IPCamera.5.CtrlCmd.
						  String accessoryNode = "IPCamera."+acc_id;
						  JSONObject temp = new JSONObject();
						  temp.put("Name","Device.X_CHT_COM_Accessories."+accessoryNode+".CtrlCmd");
						  temp.put("Value", 1);
						  MQTTParameterList.put(temp);
						  
						  map.put("Button_title", acc_name);
						  map.put("CameraOnOff",0);
						  map.put("Acc_id", acc_id);
						  map.put("AccessoryCode", accessory_code);
						  // Rows for every returned camera go into tmpList_cameralist; the outdoor
						  // list is not touched here.
						  tmpList_cameralist.add(i,map);
					
						  int cameraOnOff=0;
						  // The adapter is rebuilt and set after each added row, so the pass for
						  // the last entry leaves the list showing every row.
						  cameralist_adapter = new LV_cameralist_baseadapter (getApplicationContext(), tmpList_cameralist,
							R.layout.lv_cameralist,
							new String[]{"CameraOnOff","Button_title", "Acc_id","AccessoryCode"},
							new int[]{cameraOnOff, R.id.tv_cameraname1});
						  //set 連動   
						  lv_indoor_camelist.setAdapter(cameralist_adapter);
						  lv_indoor_camelist.invalidateViews();
					  }
					
				}
				  
			} catch (JSONException e) {
				e.printStackTrace();
			}
	       
	    }    
        protected void onProgressUpdate(Integer... progress) {

     	}
	}

	@Override
	protected void onStop() {
		// Cleared whenever this screen stops being visible.
		myApp.is_backto_mainactivity = false;
		super.onStop();
	}



	@Override
    protected void onPause() {
		super.onPause();

       // Unregisters the receiver made in the latest onResume; the two calls must stay paired,
       // because each onResume builds a new receiver.
       unregisterReceiver(hbr);

    }

    @Override
    protected void onResume() {
    	super.onResume();
    	IntentFilter iter = new IntentFilter();
    	hbr= new KeyBroadcastReceiver();
    	// The system sends ACTION_CLOSE_SYSTEM_DIALOGS, for example, when the Home key is pressed.
    	iter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    	registerReceiver(hbr, iter);
    	
    	
    	// Each checkInternet call runs a ping and waits for it, so onResume can run two pings in a
    	// row.
    	if(checkInternet()==true){

			new GetCameraList().execute();  

    	}
    	
    	spref = this.getSharedPreferences(FILENAME, MODE_PRIVATE);
    	// Defaults to true when no value was stored; onBackPressed stores false.
    	myApp.is_home_key = spref.getBoolean("home_key", true);
	    Log.i("myApp.is_home_key", String.valueOf(myApp.is_home_key));
    	Log.i("is_home_key", String.valueOf(myApp.is_home_key));
    	
    	
    	if(checkInternet())
		{
			// Both branches act alike: with no MQTT client, loginexe is opened with next=camera;
			// with a client that is not connected, mqttService is started again.
			if(myApp.is_home_key){
	    		if(MyApplication.mClient == null)
	    		{
	    			Log.d("camera_resume", "YYY");
	    			Intent intent1 = new Intent();
	    			intent1.setClass(camera.this, loginexe.class);
	    			intent1.putExtra("next", "camera"); 
	    			intent1.putExtra("from", "MainActivity"); 
	    			
	    			camera.this.startActivity(intent1);

	    		}else if(!MyApplication.mClient.isConnected())
	    		{
	             	Log.i("MQTT", "mClient not null but disconnect");
	             	Toast.makeText(camera.this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
	    			Intent intent1 = new Intent(camera.this,mqttService.class);    	
	        		startService(intent1); 
	    		}
	    		
				
			}else
			{
				if(MyApplication.mClient == null)
	    		{
	    			Log.i("MQTT", "mClient is null");
	    			Intent intent1 = new Intent();
	    			intent1.setClass(camera.this, loginexe.class);
	    			intent1.putExtra("next", "camera"); 
	    			intent1.putExtra("from", "MainActivity"); 
	    			camera.this.startActivity(intent1);
	    			
	    		}else if(!MyApplication.mClient.isConnected())
	    		{
	    			Toast.makeText(camera.this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
					Intent intent1 = new Intent(camera.this,mqttService.class);
	        		startService(intent1); 
	        		
	    		}

	    		
			}
			
    		// A set isCloseAll flag closes this screen after the connection checks.
    		if(setexist.isCloseAll == true) 
    		{
    			finish();
    		}

		}else{
			Toast.makeText(camera.this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
		}

    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed runs first, then false is stored so the next onResume reads home_key
		// as false.
		myApp.is_home_key = false;
		SharedPreferences pref = camera.this.getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putBoolean("home_key", myApp.is_home_key);
	    editor.commit();
	}
	
	/**check the internet wherher it's available*/
	private boolean checkInternet() {
        boolean temp ;
    	ConnectivityManager connManager =
        		(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
            	 temp = false;
            }
            else
            {
                    if (!info.isAvailable()) {
                    	temp = false;
                    }
                    else {
                    	Log.i("ping", "ping");
                        Process p1 = null;
                        try {
                            p1 = Runtime.getRuntime().exec("ping -c 1 -w 1 www.google.com");
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        int returnVal = 0;
                        try {
                            if (p1 != null) {
                                // waitFor blocks the calling thread until ping exits; the process
                                // is then destroyed.
                                returnVal = p1.waitFor();
                                p1.destroy();
                            }
                                 
                        } catch (InterruptedException e) {
                                 e.printStackTrace();
                        }
                        boolean reachable = (returnVal==0);
                        if(reachable) temp = true;
                		else temp = false;
                        Log.i("reachable", String.valueOf(reachable));
                    }
            }
            return temp;
    }
	
/**
 * 監聽網路強度
 */
		public class PhoneStateMonitor extends PhoneStateListener {
			/**
			 * Logs whether the signal is GSM and the GSM strength on each change; no state is
			 * changed.
			 */
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				super.onSignalStrengthsChanged(signalStrength);
				Log.i("IsGsm",String.valueOf(signalStrength.isGsm()));
				Log.i("signalStrength",String.valueOf(signalStrength.getGsmSignalStrength()));
			}

}

	
	
}
