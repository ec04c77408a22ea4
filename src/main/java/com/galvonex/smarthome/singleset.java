/*
 * Shows the home's devices as a list, keeps their states current from MQTT status reports, and
 * sends on/off commands back over MQTT. onResume registers a key receiver, pings for internet and
 * starts GetDeviceList, whose onPostExecute stores the Devices array in myApp.deviceList and
 * preferences and then calls getdeviceListContent to rebuild tmpList_singlelist, the shared state
 * maps in myApp and a new adapter. The adapter is given mHandler_singleset, which either publishes
 * a SetParameterValues command or runs GetNoPowerTime to show caution messages in a dialog.
 * mHandler_mq_singleset refreshes rows from the myApp maps when a status report names a device
 * key, and a new access token from XAuthHelper reloads the whole list.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the token callback so that each newly caught access token is stored and triggers a
 * fresh device-list download.
 */
public class singleset extends Activity implements XAuthHelper.OnTokenCatchListener{
	
	ListView lv_singlelist;
	
	public LV_singlelist_baseadapter singlelist_adapter;
	/**
	 * Row data for the list; each row is a map with keys Cid, Device_desc, Device_state, Key,
	 * ConnectState and Acc_code, rebuilt by getdeviceListContent and patched in place by
	 * mHandler_mq_singleset.
	 */
	public ArrayList<HashMap<String, Object>> tmpList_singlelist = new ArrayList<HashMap<String, Object>>();
	
	Button btn_single_logout;
	TextView tv_single_privacy;
	MyApplication myApp = null;
	/**
	 * Written by GetNoPowerTime's background work; reset to null before each read.
	 */
	public String responseString = null;
	/**
	 * Request objects for the device-list download; res_DeviceList is also reused by
	 * GetNoPowerTime, so both tasks write the same field.
	 */
	public HttpClient httpclient = null;
	public HttpGet httpget = null;
	public HttpResponse res_DeviceList = null;
	/**
	 * The caution dialog currently shown, if any; GetNoPowerTime only builds a new one when this
	 * is null or not showing, and the dialog's button sets it back to null.
	 */
	AlertDialog AD_NoPoweralert = null;
	
	/**
	 * Preferences file shared by logout, onResume, onBackPressed and the cached device list.
	 */
	public static final String FILENAME = "gcm_regsiter_id";
	SharedPreferences spref;
	private XAuthHelper mHelper;
	/**
	 * A new receiver is created and registered in every onResume and unregistered in onPause, so
	 * the two calls must stay paired.
	 */
	private KeyBroadcastReceiver hbr;
	
	
		/**
		 * Registered with mqttService for "statusreport" in onCreate and onRestart; msg.obj is an
		 * "@"-separated string whose second field is a device key built as AccessoryName.AccID.
		 */
		private Handler mHandler_mq_singleset= new Handler() 
	    {
			public void handleMessage(Message msg) {

				// A message with no "@" has no index 1, so the lookup below would throw.
				String[] replymsg = ((String) msg.obj).split("@");
				
				for(int i=0;i<tmpList_singlelist.size();i++)
				{
					
					if(tmpList_singlelist.get(i).containsValue(replymsg[1])) 
					{
						tmpList_singlelist.get(i).put("Device_state", myApp.mapkey_devicestate.get(replymsg[1]));
						tmpList_singlelist.get(i).put("ConnectState", myApp.mapkey_connectstate.get(replymsg[1]));
						// Clears the row's pending-click marker now that a fresh state has
						// arrived.
						tmpList_singlelist.get(i).put("Is_UserClick", 0);
						Log.i("MQ ConnectState ", String.valueOf(myApp.mapkey_connectstate.get(replymsg[1])));
						
						if(myApp.debug){Log.i("mHandler_mq_singleset ConnectState", String.valueOf(myApp.mapkey_connectstate.get(replymsg[1])));}
						
					}
					// Runs once per row, inside the loop, whether or not the row matched.
					singlelist_adapter.notifyDataSetChanged();
				}
			}
	    };
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.e("singleset onStart ", "singleset onStart");
	}
	
	protected void onStop() {
		super.onStop();
		Log.e("singleset onStop ", "singleset onStop");
	}

	@Override
	public void recreate() {
		super.recreate();
		Log.e("singleset recreate ", "singleset recreate");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singleset);
		Log.i("singleset", "singleset1");
		lv_singlelist = (ListView)findViewById(R.id.lv_singlelist);
		btn_single_logout = (Button)findViewById(R.id.btn_single_logout);
		
		myApp = (MyApplication) this.getApplication();
		// The helper uses the credentials kept in MyApplication, and registering this activity as
		// listener routes new tokens to onTokenCatchListener.
		mHelper = new XAuthHelper(myApp.u1, myApp.p1,getApplicationContext());
		mHelper.setOnTokenCatchListener(this);
		
		// Provisional only; onResume overwrites this flag from preferences.
		myApp.is_home_key = false;
		Log.i("singleset", "singleset2");
		// Logout blanks the stored "ps1" value, zeroes the device counters and password-error
		// tracking and turns off the GCM flag, commits those writes, then disconnects MQTT and
		// opens the login screen.
		btn_single_logout.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				
				SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE); 
				SharedPreferences.Editor editor = pref.edit();
				
				editor.putString("ps1", "");
				editor.putInt("numOfBuzzer", 0);
					editor.putInt("numOfPower", 0);
					editor.putInt("numOfmosi", 0);
					editor.putInt("numOfDetectSensor", 0);
					editor.putInt("numOfCamera", 0);
					editor.putInt("numOfMotionSensor", 0);
					editor.putInt("pwderrorcount", 0);
					editor.putLong("pwderrortime", 0);
					editor.putBoolean("Smarthome_GCM", false);

				editor.commit();
				mqttService.disconnect();
				Intent intent = new Intent();
				intent.setClass(singleset.this, loginUI.class);
				startActivity(intent);
			}
			
		});
		Log.i("singleset", "singleset3");
		
        // Status reports are routed to mHandler_mq_singleset from here on.
        mqttService.sethandler(mHandler_mq_singleset,"statusreport");
		
		
		tv_single_privacy = (TextView)findViewById(R.id.tv_single_annu22);
        // The privacy text opens the about-privacy screen.
        tv_single_privacy.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(singleset.this, aboutPrivacy.class);
				startActivity(intent);
			}
			
		});
        
        
		
	}
	/**
	 * Registers the status-report handler again when the activity returns from the stopped state.
	 */
	@Override
	protected void onRestart(){	
		

		super.onRestart();
		Log.e("singleset onRestart ", "singleset onRestart");
		mqttService.sethandler(mHandler_mq_singleset,"statusreport");
	}
	
	
	/**
	 * Rebuilds the list from myApp.deviceList and refreshes the shared per-device maps; when
	 * deviceList is null nothing happens and no adapter is created. A JSONException or
	 * ArrayIndexOutOfBoundsException stops the loop, but the rows added so far are still bound to
	 * a new adapter after the try block.
	 */
	public void getdeviceListContent() throws IOException{
		
		int connect_state = 0;
		// Never changed, so it stays 0 when passed to the adapter.
		int acc_mac =0;
		int count = 0;	
		int cid=0;
		
		
		if( myApp.deviceList != null)
		{
			try 
			{				
				// count below starts at 0 on a cleared list, so rows are appended in device order.
				tmpList_singlelist.clear();
				for(int i = 0; i < myApp.deviceList.length(); i++)
				{
					
					String accessory_code = myApp.deviceList.getJSONObject(i).getString("AccessoryCode");
					String time = myApp.deviceList.getJSONObject(i).getString("UpdateTime");
					
					
					String statusid;
					// The device with code "0" is the service controller; its StatusID decides
					// is_sc_alive, which gates sending commands in mHandler_singleset.
					if(accessory_code.equals("0")){
						statusid = myApp.deviceList.getJSONObject(i).getString("StatusID");
						if(Integer.parseInt(statusid.replaceAll(" ", "")) > 0){
							myApp.is_sc_alive = true;
						}
						else{
							myApp.is_sc_alive = false;
						}
						
					}   
							
					// Every branch sets cid to 1 or 2, so each device yields a row: "10" gives 1
					// (contains "0"), "5" gives 1, "61" and "1" give 2, and "19" becomes 2 and is
					// then reset to 1 by the "9" check below.
					if(accessory_code.contains("0"))
					{
						cid = 1;
					}
					
					else if(!accessory_code.contains("6")&&!accessory_code.contains("1"))
					{
						cid = 1;
					}
					else
					{
						cid = 2;						
					}
					
					// accessoryNode is the key for every myApp map and for the status-report
					// lookup, e.g. name "Door" and id "3" give "Door.3".
					String accessoryNode = myApp.deviceList.getJSONObject(i).getString("AccessoryName")+"."+myApp.deviceList.getJSONObject(i).getString("AccID");
					if(myApp.debug){Log.i("singleset_key",accessoryNode);}	
					
					
					if(accessory_code.contains("9"))
					{
						cid = 1;
					}

				// Always true after the classification above.
				if(cid>0)
				{
					HashMap<String, Object> map = new HashMap<String, Object>();
					String device_state = null;
					
					String constate = myApp.deviceList.getJSONObject(i).getString("StatusID").trim();
					connect_state = Integer.parseInt(constate);
					// StatusID -1 shows StatusName under the update time; any other value shows
					// StateOnOff.
					if(connect_state == -1)
					{
						
						
						device_state = time+"\n"+myApp.deviceList.getJSONObject(i).getString("StatusName");
					}
					else{
						device_state = time+"\n"+myApp.deviceList.getJSONObject(i).getString("StateOnOff");
					}
					
					if(myApp.debug){Log.i("device_state",device_state);}
					
					// The checks run in this order, so a code such as "12" takes this branch and
					// never reaches the buzzer branch.
					if(accessory_code.contains("2") && connect_state != -1)
					{

						// the reading follows the update time line
						DecimalFormat df = new DecimalFormat("##.0");
						// Rounds the reading to one decimal: "23.46" formats as "23.5", parses to
						// 23.5 and is shown as "23.5" under the time.
						device_state = time+"\n"+String.valueOf(Double.parseDouble(df.format(Float.parseFloat(myApp.deviceList.getJSONObject(i).getString("StateOnOff")))));
						
					}
					else if(accessory_code.contains("1"))
					{
						
						// The buzzer counts as on only while its state text contains the alarm
						// text 警報中.
						if(device_state.contains("警報中"))
		
							myApp.is_buzzer_off = false;
						else
							myApp.is_buzzer_off = true;
					}
					else if(accessory_code.contains("9"))
					{
						
						// StateOnOff holds "temperature;humidity", e.g. "25.1;60" sets temperture
						// to "25.1" and mosi to "60"; without a ";" index 1 throws and the outer
						// catch ends the loop.
						String[] tempstate = myApp.deviceList.getJSONObject(i).getString("StateOnOff").split(";");
						myApp.temperture = tempstate[0];
						myApp.mosi = tempstate[1];
						
					}
					else if(!accessory_code.contains("3")&&!accessory_code.contains("5")&&!accessory_code.contains("8")
							&&!accessory_code.contains("a")&&!accessory_code.contains("b"))
					{
						// Cameras (codes containing "4" or "d") record online status, Wi-Fi RSSI
						// and SD-card status in the myApp maps.
						if(accessory_code.contains("4")||accessory_code.contains("d")) 
						{
							
							// A StatusID of 0 or less marks the camera offline and forces the
							// row's connect state to -1.
							if (connect_state>0)
								myApp.mapkey_ipcamconstatus.put(accessoryNode, 1);
							else
							{
								myApp.mapkey_ipcamconstatus.put(accessoryNode, -1);
								connect_state = -1;
							}

							if(myApp.deviceList.getJSONObject(i).has("WiFiRSSI"))
							{
								myApp.mapkey_ipcamwifirssi.put(accessoryNode, Integer.parseInt(myApp.deviceList.getJSONObject(i).getString("WiFiRSSI")));
							}
							
							if(myApp.deviceList.getJSONObject(i).has("SDCardStatus"))
							{
								if(Integer.parseInt(myApp.deviceList.getJSONObject(i).getString("SDCardStatus"))<1)
									
									myApp.mapkey_sdstatus.put(accessoryNode, -1);
								else
									myApp.mapkey_sdstatus.put(accessoryNode, 1);
								
							}
							// With both fields present the camera is only kept as usable when SD
							// status is at least 1 and RSSI at least 69; e.g. SD 1 with RSSI 50
							// sets connect state and SD status to -1.
							if(myApp.deviceList.getJSONObject(i).has("WiFiRSSI")&&myApp.deviceList.getJSONObject(i).has("SDCardStatus"))
							{
								if((Integer.parseInt(myApp.deviceList.getJSONObject(i).getString("SDCardStatus"))>=1)&&(Integer.parseInt(myApp.deviceList.getJSONObject(i).getString("WiFiRSSI"))>=69))
								{										
									myApp.mapkey_sdstatus.put(accessoryNode, 1);
								}
								else
								{
									connect_state = -1;
									myApp.mapkey_sdstatus.put(accessoryNode, -1);
									

								}
								
								
							}

							
							
						}
						else if(accessory_code.contains("7"))
						{
							// Code "7" devices show only the update time, replacing the text built
							// above.
							device_state = time;
						}
					}
						
						// Only cid 2 devices get a control-command path, keyed by AccMAC, e.g.
						// "Device.X_CHT_COM_Accessories.Plug.2.CtrlCmd".
						String tempcmd = "Device.X_CHT_COM_Accessories."+myApp.deviceList.getJSONObject(i).getString("AccessoryName")+"."+myApp.deviceList.getJSONObject(i).getString("AccID");
						if(cid==2)
							myApp.mapid_cmd.put(myApp.deviceList.getJSONObject(i).getString("AccMAC"), tempcmd+".CtrlCmd");
						
						// These maps are what mHandler_mq_singleset copies into rows when a status
						// report arrives.
						myApp.mapkey_lastactivitytime.put(accessoryNode, time);
						myApp.mapkey_connectstate.put(accessoryNode, connect_state);
						myApp.mapkey_devicestate.put(accessoryNode,device_state);
					try {
						
						map.put("Cid", cid);
						map.put("Device_desc", myApp.deviceList.getJSONObject(i).getString("AccDesc"));
						// Reads back the state just stored under accessoryNode.
						map.put("Device_state",myApp.mapkey_devicestate.get(accessoryNode));
						map.put("Key", accessoryNode);
						map.put("ConnectState", connect_state);
						map.put("Acc_code", accessory_code);
						if(myApp.debug){Log.i("ConnectState",String.valueOf(connect_state));}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
						tmpList_singlelist.add(count,map);
						count++;
						
						
				}
					
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
			catch(ArrayIndexOutOfBoundsException e2)
		  {
			
			e2.printStackTrace();		
	}
			
			// A new adapter is built on every rebuild; the int array's first, fourth and fifth
			// entries are cid, acc_mac and connect_state as left by the last device, not view ids.
			singlelist_adapter = new LV_singlelist_baseadapter(this, tmpList_singlelist, R.layout.lv_singlelist_2, 
						new String[] {"Cid","Device_desc","Device_state","Key","ConnectState","Acc_code"}, 
						new int[] {cid, R.id.tv_devicename,R.id.tv_devicestate,acc_mac,connect_state});
				
			// Menu clicks in the list arrive in mHandler_singleset.
			singlelist_adapter.sethandler_menuclick(mHandler_singleset);

			lv_singlelist.setAdapter(singlelist_adapter);
			lv_singlelist.invalidateViews();
			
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
	
	
	
    /**
     * Current local time in the "yyyy-MM-dd HH:mm:ss" pattern, used as the command's Time field; a
     * new formatter is made per call.
     */
    public String getTime(){
    	SimpleDateFormat sdfmt =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	return sdfmt.format(new Date());
    }
    

    
    /**
     * Takes comma-separated click messages from the list adapter; nothing is sent unless
     * checkInternet's ping succeeds.
     */
    private Handler mHandler_singleset= new Handler() 
    {
		public void handleMessage(Message msg) {
			String incoming = (String) msg.obj;
			if(myApp.debug){Log.i("mHandler_singleset",incoming);}
			
		if(!checkInternet())
		{
			Toast.makeText(singleset.this, "目前網路無連線，請稍後再試",Toast.LENGTH_SHORT).show();
		}
		else
		{
			// An "Operation" command also needs a connected MQTT client and a live service
			// controller, as set from the code "0" device in getdeviceListContent.
			if(incoming.contains("Operation"))
			{
				if(!myApp.is_connnect_mq)
				{
					Toast.makeText(singleset.this, "很抱歉，尚未連線完成，請稍後再試，謝謝。", Toast.LENGTH_SHORT).show();
				}
				else if(!myApp.is_sc_alive)
				{
					Toast.makeText(singleset.this, "很抱歉，因服務控制器未連線將影響各功能運作。請檢查服務控制器與各設備電源及網路連線是否正常，謝謝。", Toast.LENGTH_LONG).show();
				}
				else
				{
					// Fields are "Operation,<path>,<action>": "Operation,Plug.2,open" sends Name
					// "Device.X_CHT_COM_Accessories.Plug.2.CtrlCmd" with Value 1, and any action
					// without "open" sends 0.
					String[] tempincoming = incoming.split(",");
					String topic = "SH/" +myApp.ServiceID+"/reqTo/sc";
					JSONObject cmdobject = new JSONObject();
					try 
					{
						cmdobject.put("Func", "SetParameterValues");
						cmdobject.put("Time", getTime());
						cmdobject.put("ReplyId", myApp.replyId);
						// Seq is the current time in milliseconds as a string.
						cmdobject.put("Seq",String.valueOf(System.currentTimeMillis()));
						JSONObject data = new JSONObject();   
						JSONArray contectArray = new JSONArray();
						JSONObject temp = new JSONObject();
						temp.put("Name", "Device."+"X_CHT_COM_Accessories."+tempincoming[1]+".CtrlCmd");
						if(tempincoming[2].contains("open"))
							temp.put("Value", 1);
						else
							temp.put("Value", 0);
						
						contectArray.put(0,temp);
						data.put("ParameterList", contectArray);
						cmdobject.put("Data", data);						
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					
					// Published to the service controller topic "SH/<ServiceID>/reqTo/sc".
					mqttService.publish(singleset.this, topic, cmdobject.toString());
					Toast.makeText(singleset.this, "執行中...請稍後",Toast.LENGTH_SHORT).show();
				}

			}
			else if(incoming.contains("NoPower"))
			{
				Log.i("mHandler_singleset","沒有電");
				
				// Fields are "NoPower,<code>,<name>.<id>": "NoPower,5,Plug.2" queries caution
				// messages with AccessoryCode "5" and AccID "2".
				String[] tempincoming = incoming.split(",");
				
				Log.i("mHandler_singleset",tempincoming[1]);
				Log.i("mHandler_singleset",tempincoming[2]);
				String[] tempincoming2 = tempincoming[2].split("\\.");
				
				Log.i("tempincoming2",tempincoming2[0]);
				Log.i("tempincoming2",tempincoming2[1]);
				
				String[] parm = {tempincoming[1],tempincoming2[1]};
				new GetNoPowerTime().execute(parm);
			}
		}

			
				
		}
    };
	

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the registration made in onResume.
		unregisterReceiver(hbr);
	}
	
	/**
	 * Order matters: the receiver is registered first so onPause can always unregister it, the
	 * list download starts only when the ping succeeds, and then the MQTT client is checked.
	 */
	protected void onResume() {
	    super.onResume();
	    
	    IntentFilter iter = new IntentFilter();
		hbr = new KeyBroadcastReceiver();
		iter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(hbr,iter);
		
	    if(checkInternet())
	    {
	    	Log.i("singleset", "singleset4");
			new GetDeviceList().execute();
	    }
	    
		SharedPreferences spref = getSharedPreferences(FILENAME, MODE_PRIVATE);
		// Defaults to true when onBackPressed has never stored the flag.
		myApp.is_home_key= spref.getBoolean("home_key", true);
	    Log.i("myApp.is_home_key", String.valueOf(myApp.is_home_key));
		if(myApp.is_home_key)
		{
			if(!checkInternet())
			{
				Toast.makeText(singleset.this, "目前網路無連線，請稍後再試",Toast.LENGTH_SHORT).show();
				// Returning here skips the isCloseAll check at the end.
				return;
			}
			else
			{
			

				// No MQTT client means the login flow must run again, so loginexe is opened with
				// the same extras in both branches.
				if(myApp.mClient==null)
				{
					Log.d("singleset_resume 111","YYY");
					
					Intent intent1 = new Intent();
					intent1.setClass(this, loginexe.class);
					intent1.putExtra("next","RTSP_Play");
					intent1.putExtra("from","MainActivity");
					
					startActivity(intent1); 
				}
				else if(!myApp.mClient.isConnected())
				{	
					Log.i("MQTT", "mClient not null but disconnect");
					Toast.makeText(this, "網路連線中，請稍後...",Toast.LENGTH_SHORT).show();
					Intent intent1 = new Intent( this , mqttService.class );
					startService( intent1 );
				}
				
			}
		}
		else
		{
			Log.e("myApp.mclient", String.valueOf(MyApplication.mClient));
			// Same static client field as myApp.mClient above, so both branches make the same
			// checks.
			if(MyApplication.mClient==null)
			{
				Log.i("MQTT", "mClientid is null");
				Log.d("singleset_resume 222","YYY");
				Intent intent1 = new Intent();
				intent1.setClass(this, loginexe.class);
				intent1.putExtra("next","RTSP_Play");
				intent1.putExtra("from","MainActivity");
				startActivity(intent1); 
			}
			else if(!myApp.mClient.isConnected()){
				Toast.makeText(this, "網路連線中，請稍後...",Toast.LENGTH_SHORT).show();
				Intent intent1 = new Intent( this , mqttService.class );
				startService( intent1 );
			}
		}
		
		// Finishes this screen whenever setexist asks all screens to close.
		if(setexist.isCloseAll){
			finish();
		}

	}

	  /**
	   * Returns false when there is no active, connected and available network; otherwise runs one
	   * ping with a one-second deadline and blocks until it ends.
	   */
	  private boolean checkInternet() 
	    {
	        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = connManager.getActiveNetworkInfo();
	   
	        if (info == null || !info.isConnected() || !info.isAvailable()) 
	        {
	         return false;
	        }
	        else
	        {
		        		// a single ping decides whether the network actually reaches the internet
		        		Log.i("ping", "ping");
						Process p1 = null;
						try {
							 
								p1 = Runtime.getRuntime().exec("ping -c 1 -w 1 www.google.com");
						} catch (IOException e) 
						{
		
							e.printStackTrace();
						} 
		 
						// Stays 0 when exec or the wait fails, so those cases return true.
						int returnVal = 0;
						try {
								// If exec threw, p1 stays null and the wait is skipped.
								if (p1 != null) {
									returnVal = p1.waitFor();
									p1.destroy();
								}
						} catch (InterruptedException e)
						{
		
							e.printStackTrace();
						} 
		 
								boolean reachable = (returnVal==0);
								Log.i("reachable", String.valueOf(reachable));
								if(reachable)
								{
									return true;
								}
								else
								{
									return false;
								}

	        }
	    }
	    

		
		/**
		 * Downloads all devices for the current ServiceID and AccessToken; any request or read
		 * failure makes doInBackground return null.
		 */
		private class GetDeviceList  extends AsyncTask<String , Void ,String> 
		{ 
			String resp_string = null;
		      protected String doInBackground(String... parms) 
		      {
		    	  httpclient = new DefaultHttpClient();
		    	  
		    	  // The URL is built from the gateway address, service id and access token held in
		    	  // MyApplication.
		    	  httpget = new HttpGet(myApp.Gatewayip+"/SmartHomeWS/APP/getAllDevicesList?ServiceID="+myApp.ServiceID+"&AccessToken="+myApp.access_token);
		    	  
		    	  res_DeviceList = null;
		    	  try 
		    	  {				
		    		  res_DeviceList = httpclient.execute(httpget); 
		    		  
		    	  } 
		    	  catch (UnknownHostException e) 
		    	  {
		    		  if(myApp.debug){Log.i("GetMessageLog","doGet UnknownHostException");}
		    	  } 
		    	  catch (ClientProtocolException e) 
		    	  {
		    	    e.printStackTrace();
		    	  } 
		    	  catch (IOException e) 
		    	  {
		    	  }
		    	  
		    	  try 
		    	  {
		    		  // After any request failure res_DeviceList is null, and there is nothing to read.
		    		  if (res_DeviceList == null) return null;
		    		  if(myApp.debug)Log.i("singleset_read_",res_DeviceList.getStatusLine().toString());
		    		  resp_string= EntityUtils.toString(res_DeviceList.getEntity(), "utf-8");
		    	  }
		    	  catch (ParseException e) 
		    	  {					
		    		  e.printStackTrace();
		    	  }
		    	  catch (IOException e) 
		    	  {
		    		  e.printStackTrace();
		    	  }
		    	  Log.i("singleset_read_2",resp_string);
		    	  return resp_string;
		      }
		 
		      protected void onProgressUpdate(Integer... progress) 
		      {

		      }
		 
		      
		      @Override
		      protected void onPostExecute(String result) 
		      {			
		        		// a failed request has no reply to parse, and the list is rebuilt below
		        		if (result != null)
		        		try {
							JSONObject temp = new JSONObject(result);
							
							if(temp.has("Result"))
							{
								// Result 1006 shows the no-data toast 查無資料.
								if(temp.getInt("Result")==1006)
								{
									Toast.makeText(singleset.this, "查無資料", Toast.LENGTH_SHORT).show();
								}
							}
							if(temp.has("Devices"))
							{
								// The new Devices array replaces myApp.deviceList and is also
								// cached as a string under "Device_List".
								myApp.deviceList = temp.getJSONArray("Devices");
								
								SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE); 
								SharedPreferences.Editor editor = pref.edit(); 
								editor.putString("Device_List", myApp.deviceList.toString()); 
								editor.commit(); 
							}
							
							
							
						} catch (JSONException e1) {
							e1.printStackTrace();
						}	
		        		
		        	try {
						getdeviceListContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
		         
		      }
		  
		   
		
	 } 

	 
	 /**
	  * Fetches caution messages for one device, with parms[0] as AccessoryCode and parms[1] as
	  * AccID, and shows them in a dialog.
	  */
	 private class GetNoPowerTime  extends AsyncTask<String , Void ,String> 
		{ 
		 
			/**
			 * Stays false unless the status line contains "200"; a "404" line or any other status
			 * keeps it false.
			 */
			boolean is_havedata;
			String AccessoryCode;
			  protected String doInBackground(String... parms) 
		      {
		    	  HttpClient httpclient = new DefaultHttpClient();
		    	  AccessoryCode = parms[0];
		    	  HttpGet httpget = new HttpGet(myApp.Gatewayip+"/SmartHomeWS/APP/getDeviceCautionMessage?ServiceID="+myApp.ServiceID
		    			  	+"&AccessoryCode="+parms[0]+"&AccID="+parms[1]+"&AccessToken="+myApp.access_token);
		    	  if(myApp.debug){Log.i("GetNoPowerTime",myApp.Gatewayip+"/SmartHomeWS/APP/getDeviceCautionMessage?ServiceID="+myApp.ServiceID
		    			  	+"&AccessoryCode="+parms[0]+"&AccID="+parms[1]);}
		    	  
		    	  res_DeviceList = null;
		    	  try 
		    	  {				
		    		  res_DeviceList = httpclient.execute(httpget); 
		    		  
		    		  if(myApp.debug){Log.i("Messahe LOG", res_DeviceList.toString());}
		    	  } 
		    	  catch (UnknownHostException e) 
		    	  {
		    		  if(myApp.debug){Log.i("getLowPowerLastTime","doGet UnknownHostException");}
		    	  } 
		    	  catch (ClientProtocolException e) 
		    	  {
		    	    e.printStackTrace();
		    	  } 
		    	  catch (IOException e) 
		    	  {
		    	  }
		    	  
		    	  // Cleared first so a failed request returns null and onPostExecute does nothing.
		    	  responseString = null;
		    	  if (res_DeviceList == null) return null;
		    	  try 
		    	  {
		    		  if(myApp.debug){Log.i("getDeviceCautionMessage",res_DeviceList.getStatusLine().toString());}
		    		  // Matches anywhere in the status line, e.g. "HTTP/1.1 200 OK" sets
		    		  // is_havedata to true.
		    		  if((res_DeviceList.getStatusLine().toString()).contains("404"))
		    		  {
		    			  is_havedata = false;
		    		  }
		    		  else if((res_DeviceList.getStatusLine().toString()).contains("200"))
		    		  {
		    			  is_havedata = true;
		    		  }
		    		  
		    		  responseString= EntityUtils.toString(res_DeviceList.getEntity(), "utf-8");
		    		  
		    	  }
		    	  catch (ParseException e) 
		    	  {					
		    		  e.printStackTrace();
		    	  }
		    	  catch (IOException e) 
		    	  {
		    		  e.printStackTrace();
		    	  }
		    	  return responseString;
		      }
		 
		      protected void onProgressUpdate(Integer... progress) 
		      {

		      }
		 
		      
		      @Override
		      protected void onPostExecute(String result) 
		      {			
		           if (result == null) return;
		           try {
		        	   	
		        	   		
		        	   		JSONObject message_log = new JSONObject(result);
							Log.i("message_log", message_log.toString());
							
								// Skips the reply when a caution dialog is already on screen, so
								// dialogs never stack.
								if(AD_NoPoweralert==null || !AD_NoPoweralert.isShowing())
							{
									
							AD_NoPoweralert = new AlertDialog.Builder(singleset.this).create();
					    	
							// These window flags let the dialog appear over the lock screen and
							// turn the screen on.
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
												WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
												WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
												WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							 
							String show_msg = "";
							JSONArray CautionMsg = message_log.getJSONArray("CautionMsg");
							Log.i("CautionMsg", CautionMsg.toString());
							for (int i = 0; i < CautionMsg.length(); i++)
							{
								Log.i("CautionMsg i", CautionMsg.getJSONObject(i).getString("CautionContent"));
								// Each CautionContent gets line breaks after full-width colons and
								// periods, and each entry ends with a blank line.
								String temp = CautionMsg.getJSONObject(i).getString("CautionContent").replace("：", "：\r\n");
								temp = temp.replace("。", "。\r\n");
								show_msg = show_msg + temp + "\r\n";
							}
							
							// When no 200 status was seen the collected text is replaced by
							// 查無設備失聯資訊.
							if(!is_havedata)
							{
								 show_msg = "查無設備失聯資訊";
							}
													
							   
							   AD_NoPoweralert.setMessage(show_msg);
							   AD_NoPoweralert.setButton("是", new DialogInterface.OnClickListener() 
							   {
								   public void onClick(DialogInterface dialog, int which) 
								   {															
									// Clearing the field lets the next reply open a new dialog.
									AD_NoPoweralert = null;
								   }
							   	});
							   AD_NoPoweralert.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
		           
		      }
	}

	/**
	 * Only the token is used; the secret and verify fields are ignored before the device list is
	 * reloaded.
	 */
	@Override
	public void onTokenCatchListener(String token, String tokenSecret,
			String verifyStatusCode, String verifyResponse) {
		Log.i("single ", "onTokenCatchListener");
		myApp.access_token = token;
		new GetDeviceList().execute();
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Stores false so the next onResume reads home_key as false instead of the default true.
		myApp.is_home_key = false;
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE); 
		SharedPreferences.Editor editor = pref.edit();	
		editor.putBoolean("home_key", myApp.is_home_key);
		editor.commit();  
	}
	
}
