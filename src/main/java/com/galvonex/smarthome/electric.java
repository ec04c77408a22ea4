/*
 * Shows the power-outlet states and thermo-hygrometer readings of a smart home gateway in two list
 * views. GetElectric fetches one JSON document over HTTP GET off the main thread. Its
 * onPostExecute splits that document into the Power_item and Thermo_item row lists and rebuilds
 * both adapters. onCreate runs the first fetch and registers mHandler_mq_electric with
 * mqttService, so each matching status report over MQTT starts another full fetch. onResume uses
 * the stored home_key flag and the state of MyApplication.mClient to decide whether to open
 * loginexe or restart mqttService.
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
import android.view.KeyEvent;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class electric extends Activity{
	// === Shared preferences file name.
	public static final String FILENAME = "gcm_regsiter_id";
	
	// === Tools ===
	private KeyBroadcastReceiver hbr;
	SharedPreferences spref;
	
	//-----设备状态列表-----//
    public String responseString = null;
    /**
     * One map per outlet with keys AccDesc and StatePower; cleared and refilled on every fetch.
     */
    public ArrayList<HashMap<String,Object>> Power_item = new ArrayList<HashMap<String,Object>>();
    /**
     * Two rows per device, temperature first and humidity second, both keyed "value" so one
     * adapter layout fits both.
     */
    public ArrayList<HashMap<String,Object>> Thermo_item = new ArrayList<HashMap<String,Object>>();
    /**
     * The client, request and response are recreated on each fetch and kept in fields only between
     * the two GetElectric steps.
     */
    public HttpClient httpclient = null;
    public HttpGet httpget = null;
    public HttpResponse res_DeviceList = null;
    /**
     * Replaced by new instances after each fetch rather than updated in place.
     */
    public LV_Power_Thermo_baseadapter powerlist_adapter = null;
    public LV_Power_Thermo_baseadapter theromlist_adapter = null;
    ListView lv_Powerlist = null;
    ListView lv_Theromlist = null;
    Button btn_electric_logout;
    TextView tv_elec_privacy;
    TextView tv_NoPower;
    TextView tv_NoMosi;
    //-----device status end-----//
    
    MyApplication myApp = null;
    
	 // ====================== mq_telegram ===========================================================
	private Handler mHandler_mq_electric = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			  // The payload is taken as a String of '@'-separated fields.
			  String incoming = (String) msg.obj; 
            
            if( myApp.debug == true ) Log.i("MQTT- HomeControl - mHandler_mq_electric", incoming);
            // For "1@PowerOutlet@ok" the split gives ["1","PowerOutlet","ok"], and only the second
            // field picks the branch. Both known device types trigger the same full refresh, and
            // any other type is ignored.
            String[] replymsg = incoming.split("@");
	         
	         if(replymsg[1].contains("PowerOutlet")){
	             //範例-> 1@PowerOutlet@ok
	             //重新更新列表
	             new GetElectric().execute();
	          }
	          else if(replymsg[1].contains("ThermoHygrometer")){
	             //範例-> 1@ThermoHygrometer@ok
	             //重新更新列表
	        	  new GetElectric().execute();
	          }
            
              
            
        }
    };

  protected void onCreate(Bundle savedInstanceState){
  super.onCreate(savedInstanceState);
  myApp = (MyApplication) this.getApplication();
  setContentView(R.layout.electric);
  
  lv_Powerlist  = (ListView) findViewById(R.id.lv_powerlist);
  lv_Theromlist  = (ListView) findViewById(R.id.lv_thermolist);
  tv_NoPower = (TextView) findViewById(R.id.tv_nopower);
  tv_NoMosi = (TextView) findViewById(R.id.tv_nomosi);
 
  // Empty-state visibility comes from the counts kept in MyApplication, not from the fetched
  // lists; numOfPower 0 shows tv_NoPower and hides the list. INVISIBLE keeps the list's layout
  // space.
  if(myApp.numOfPower == 0){
	  tv_NoPower.setVisibility(View.VISIBLE);
	  lv_Powerlist.setVisibility(View.INVISIBLE);
  }else{
	  tv_NoPower.setVisibility(View.INVISIBLE);
	  lv_Powerlist.setVisibility(View.VISIBLE);
  }
  
  if(myApp.numOfmosi == 0){
	  tv_NoMosi.setVisibility(View.VISIBLE);
	  lv_Theromlist.setVisibility(View.INVISIBLE);
  }else{
	  tv_NoMosi.setVisibility(View.INVISIBLE);
	  lv_Theromlist.setVisibility(View.VISIBLE);
  }
                
  // The check below waits for a ping process to end, so this branch runs only after it returns.
  if(checkInternet()){    
	  new GetElectric().execute();
	  mqttService.sethandler(mHandler_mq_electric,"statusreport"); // 登入成功後, 開始接收智慧家庭RESTful的結果
      
	  // The logout and privacy listeners are attached only when the network check passes;
	  // otherwise the screen shows just a toast.
	  btn_electric_logout = (Button) findViewById(R.id.btn_elec_logout);
	  btn_electric_logout.setOnClickListener(new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
			
			// Clears "ps1", zeroes all six device counts and turns off Smarthome_GCM, then commits
			// synchronously so the login screen reads the reset values.
			SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME,
					Context.MODE_PRIVATE);//開啟記憶體空間
			SharedPreferences.Editor editor = pref.edit();//編輯
			editor.putString("ps1", "");
			editor.putInt("numOfBuzzer", 0);
			editor.putInt("numOfPower", 0);
			editor.putInt("numOfmosi", 0);
			editor.putInt("numOfDetectSensor", 0);
			editor.putInt("numOfCamera", 0);
			editor.putInt("numOfMotionSensor", 0);
			editor.putBoolean("Smarthome_GCM", false);
			editor.commit();//送出
			
			// The MQTT link is dropped before the login screen opens; this activity itself is not
			// finished here.
			mqttService.disconnect();
			Intent intent = new Intent();
	        intent.setClass(electric.this, loginUI.class);
	        startActivity(intent);
			
			
		}
	  });
	  
      tv_elec_privacy = (TextView) findViewById(R.id.tv_elec_annu22);
      
      tv_elec_privacy.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(electric.this, aboutPrivacy.class);
			startActivity(intent);
		}
	});
      
  }else{
		Toast.makeText(this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
	}
  
  }
  
  @Override
  protected void onDestroy() {
      super.onDestroy();
  }
  
  public boolean onKeyDown( int keyCode, KeyEvent keyEvent )
  {
      return super.onKeyDown( keyCode, keyEvent );
  }
  

  protected void onProgressUpdate(Integer... progress) {

  } 
  
  @Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, which creates a fresh receiver every time.
		unregisterReceiver(hbr);
	}
  
  @Override
	protected void onResume() {
		super.onResume();
		
		// ---Key click function---
		IntentFilter iter = new IntentFilter();
		hbr = new KeyBroadcastReceiver();
		// CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs close, for example when the home
		// key is pressed.
		iter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		registerReceiver(hbr, iter);
		
		  // 判斷Homekey
		spref = getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		// Defaults to true when never stored; onBackPressed writes false, which sends the next
		// resume down the else branch.
		myApp.is_home_key = spref.getBoolean("home_key",true);
		if(myApp.is_home_key == true){ //按下Home，從背景回來
			// 判斷網路
			 if(!checkInternet()){
				Toast.makeText(this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
				// The early return also skips the isCloseAll check at the end.
				return;
			 }		
			 // With no MQTT client the user logs in again, and "next" tells loginexe to return
			 // here; the power-key branch below sends "MainActivity" instead.
			 if(MyApplication.mClient == null){
					 Log.d("electric_resume 111", "YYY");
				    Intent intent = new Intent();
			        intent.setClass(this, loginexe.class );
			        intent.putExtra("next","electric");
			        intent.putExtra("from","MainActivity");
			        startActivity(intent);
			   }
			   else if(MyApplication.mClient.isConnected() == false){
				      Log.i("MQTT", "mClient not null but disconnect");
				      Toast.makeText(this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
				      Intent intent = new Intent(this, mqttService.class); 
		              startService(intent);
			   }

		}else{    //按下電源,重新進入程式
			//判斷MQTT
			 if(MyApplication.mClient == null){
				 Log.i("MQTT", "mClient is null");
				 Log.d("electric_resume 222", "YYY");
			    Intent intent = new Intent();
			    intent.putExtra("next","MainActivity");
			    intent.putExtra("from","MainActivity");
				intent.setClass( this, loginexe.class );
		        startActivity(intent);
			}else if(MyApplication.mClient.isConnected()==false){
			    //loading連線中
			      Toast.makeText(this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
			      Intent intent = new Intent(this, mqttService.class); 
	              startService(intent);
			}
			
		}
		 		// When the static flag setexist.isCloseAll is set, this screen finishes itself
		 		// after the reconnect checks.
		 		if( setexist.isCloseAll )
	         finish();	
	}
	
	/*
	   * @brief Check network connection.
	   * 
	   */
	  private boolean checkInternet() {
	        // Reports true only after three gates pass: an active connected network, an available
	        // network, and then a single ping with a one-second deadline.
	        ConnectivityManager connManager = (ConnectivityManager) electric.this.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = connManager.getActiveNetworkInfo();
	        if (info == null || !info.isConnected()) {
	            return false;
	        }
	       
	        if(!info.isAvailable()) // available, just connected but can't access internet
	            return false;
	        else {
		            Log.i("ping","ping");
		            Process p1=null;
		            try {
	                p1 = Runtime.getRuntime().exec("ping -c 1 -w 1 www.google.com");
	            } catch (IOException e1) 
		            {
	                e1.printStackTrace();
	            }
	            
	            int returnVal=0;
	            try {
	                if (p1 != null) {
	                	// waitFor returns the ping's exit status, where 0 means a reply arrived;
	                	// destroy then releases the process.
	                	returnVal = p1.waitFor();
	                	p1.destroy();
	                }
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	              boolean reachable = (returnVal==0);
	            Log.i("reachable",String.valueOf(reachable));
		           return reachable;
	        }
	          
	    }
	  
	  @Override
		protected void onStop() {
			// Cleared on every stop, whether the user left by the back key or the home key.
			myApp.is_backto_mainactivity = false;
			super.onStop();
	  }
	  
	    @Override
		public void onBackPressed() {
			super.onBackPressed();
			// The flag is persisted after the default back handling, so the next resume that reads
			// home_key treats the app as re-entered.
			myApp.is_home_key =false;
			SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("home_key",myApp.is_home_key );
			editor.commit();
		}
	  
	    /**
	     * doInBackground runs on a worker thread and onPostExecute on the main thread; they pass
	     * data through the outer fields res_DeviceList and responseString.
	     */
	    private class GetElectric extends AsyncTask<String, Void, String> {

		    @Override
		    protected String doInBackground(String... parms) {
		    	
		    	httpclient = new DefaultHttpClient();
		    	
		    	// Gateway address, ServiceID and access token from MyApplication are joined into
		    	// the query string as they are, with no encoding.
		    	httpget = new HttpGet(myApp.Gatewayip + 
		    		    			  "/SmartHomeWS/APP/getPowerAndThermoHygrometerValues" +
			                           "?ServiceID=" + myApp.ServiceID + 
		    		                   "&AccessToken=" + myApp.access_token );
	    		try {
	    			
		    		res_DeviceList = httpclient.execute(httpget);
		    		
		    		if(myApp.debug == true) Log.i("Messahe LOG", res_DeviceList.toString());
		    	} 
		    	catch (UnknownHostException e1) {
		    		if(myApp.debug == true) Log.i("GetMessageLog", "doGet UnknownHostException");
		        } 
		    	catch (ClientProtocolException e){
		            e.printStackTrace();
		        } 
		    	catch (IOException e){

		        }
		    	
		    	// Reset before reading, so a read or parse failure returns null instead of an
		    	// earlier body.
		    	responseString= null;
		    	
		        try {
		        	
		            // The body is decoded as UTF-8 to keep non-ASCII device descriptions intact.
		            responseString = EntityUtils.toString(res_DeviceList.getEntity(),"utf-8");
		                        
		        } catch (ParseException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        
		        if(myApp.debug == true) Log.i("responseString", responseString);
		        return responseString;
		    
		    }

		    @Override
		    protected void onPostExecute(String result) {
		    	
		    	try {
		    		// Parses the field responseString, which holds the same value doInBackground
		    		// returned. Outlets and hygrometers sit in separate try blocks, so a bad
		    		// "PowerOutlets" array still lets "ThermoHygrometers" be read.
		    		JSONObject message_log = new JSONObject(responseString);
		    		// 取得device list
		    		JSONArray msglist = message_log.getJSONArray("PowerOutlets");
		    		Power_item.clear();
		    		for(int i=0;i< msglist.length();i++){

		    			HashMap<String,Object> map = new HashMap<String,Object>();
		    			JSONObject outlet = msglist.getJSONObject(i);
		    			String Power_Descrie = outlet.optString("AccDesc");
		    			// optInt yields 0 for a missing StatePower; optDouble below yields NaN for
		    			// a missing reading.
		    			int Power_Value = outlet.optInt("StatePower");		    			
		    			map.put("AccDesc", Power_Descrie);
		    			map.put("StatePower", Power_Value);
		    			Power_item.add(map);
		    		}
		    	}catch (JSONException e) {
		    		e.printStackTrace();
		    	}
		    	
		    	try {
		    		JSONObject message_log = new JSONObject(responseString);
		    		// 取得device list
		    		JSONArray msglist = message_log.getJSONArray("ThermoHygrometers");
		    		Thermo_item.clear();
		    		for(int i=0;i< msglist.length();i++){

		    			HashMap<String,Object> map = new HashMap<String,Object>();
		    			HashMap<String,Object> map1 = new HashMap<String,Object>();
		    			JSONObject hygrometer = msglist.getJSONObject(i);
		    			String Therm_Descrie = hygrometer.optString("AccDesc");
		    			Double Therm_Value = hygrometer.optDouble("StateTemperature");
		    			Double Humidy_Value = hygrometer.optDouble("StateHumidity");
		    			// A device described as "Room" yields two rows, "Room-溫度" and "Room-濕度",
		    			// each with its own value.
		    			map.put("AccDesc", Therm_Descrie + "-溫度");
		    			map.put("value", Therm_Value);
		    			Thermo_item.add(map);
		    			map1.put("AccDesc", Therm_Descrie + "-濕度");
		    			map1.put("value", Humidy_Value);
		    			Thermo_item.add(map1);
		    	    }
		    	}catch (JSONException e) {
		    		e.printStackTrace();
		    	}

				// Both adapters reuse the lv_power row layout, binding AccDesc to tv_describe and
				// the value key to tv_value.
				powerlist_adapter = new LV_Power_Thermo_baseadapter(getApplicationContext(),
		                Power_item,
		                R.layout.lv_power,
		                new String[]{
		        								"AccDesc",
		        								"StatePower",},
		                                        new int[] {
		        								R.id.tv_describe,
		        								R.id.tv_value,}
		        						
		                );
		        theromlist_adapter = new LV_Power_Thermo_baseadapter(getApplicationContext(),
		                Thermo_item,
		                R.layout.lv_power,
		                new String[]{
		        								"AccDesc",
		        								"value",},
		                                        new int[] {
		        								R.id.tv_describe,
		        								R.id.tv_value,}
		        						
		                );
		        // Runs on the main thread, so the views can be touched directly here.
		        lv_Powerlist.setAdapter(powerlist_adapter);
		        lv_Theromlist.setAdapter(theromlist_adapter);
		    }
		    
		}
}
