/*
 * An Android screen that shows the user's scenes, marks the active one, and asks the service
 * controller over MQTT to switch scenes. On each resume it registers a receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS, reads the stored home-key flag, fetches the scene list over HTTP
 * with GetSecnarioSet, and starts the login or MQTT service screen when the MQTT client is missing
 * or disconnected. A row click reaches mHandler_onclick as a row index, which is published as a
 * SetParameterValues command. Status reports arrive in mHandler_mq_scene, which re-marks rows from
 * myApp.nowSceneID. tmpList_scenelist, myApp.nowSceneID and scenelist_adapter are shared by the
 * fetch and both handlers, all on the main thread.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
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

public class sceneset extends Activity implements XAuthHelper.OnTokenCatchListener{
	ListView lv_scenelist;
	public LV_scenelist_baseadapter scenelist_adapter;
	/**
	 * One map per scene row, in server order, holding "ctrlselect" (1 for the active scene, 0
	 * otherwise) and "Button_title" (the full scene name).
	 */
	public ArrayList<HashMap<String,Object>> tmpList_scenelist = new ArrayList<HashMap<String, Object>>();
	MyApplication myApp = null; 
	public String responseString;
	private XAuthHelper mHelper;
    public boolean istokenfalied;
    
    TextView tv_scene_privacy;
    /**
     * Name of the preferences file that holds both the values reset on logout and the "home_key"
     * flag read in onResume.
     */
    public static final String FILENAME="gcm_regsiter_id";
    
    Button btn_scene_logout;
    private KeyBroadcastReceiver hbr;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
   	 	
	 	// Disk and network use on the main thread is only logged, not made fatal, so the ping in
	 	// checkInternet still runs from the UI thread.
	 	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
	 	StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.sceneset);
        myApp = (MyApplication)getApplication();
		
        /***********************************listview config start*************************************/
        lv_scenelist=(ListView)findViewById(R.id.lv_scenelist);
        // The list gets a filled adapter only when GetSecnarioSet finishes; until then this field
        // is null.
        lv_scenelist.setAdapter(scenelist_adapter);
        // mHandler_onclick expects msg.obj to be the zero-based row index as a string, because it
        // parses it and adds one.
        LV_scenelist_baseadapter.sethandler_menuclick(mHandler_onclick);
        /***********************************listview config end*************************************/

        /***********************************logout config start*************************************/
        myApp.is_home_key=false;
        btn_scene_logout=(Button)findViewById(R.id.btn_scene_logout);
        btn_scene_logout.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		
        	       // Logout empties ps1, zeroes the stored device counts and clears the GCM flag,
        	       // and commits synchronously before the MQTT disconnect and the switch to the
        	       // login screen.
        	       SharedPreferences pref=getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);;
	        	   SharedPreferences.Editor editor=pref.edit();
	        	   editor.putString("ps1", "");
	        	   editor.putInt("numOfBuzzer", 0);
	        	   editor.putInt("numOfPower", 0);
	        	   editor.putInt("numOfmosi", 0);
	        	   editor.putInt("numOfDetectSensor", 0);
	        	   editor.putInt("numOfCamera", 0);
	        	   editor.putInt("numOfMotionSensor", 0);
	        	   editor.putBoolean("Smarthome_GCM",false);
	        	   editor.commit();
        		
        	   mqttService.disconnect();
        	   Intent intent=new Intent ();
        	   intent.setClass(sceneset.this, loginUI.class);
        	   startActivity(intent);
        		
        	}
        });
        /***********************************logout config end*************************************/
        
        
        /*******************mqttservice scene control change************************************/
        mqttService.sethandler(mHandler_mq_scene,  "statusreport");
        /*******************mqttservice scene control change************************************/
        
        
        /************OAUTH check token start************/
		mHelper = new XAuthHelper(myApp.u1, myApp.p1, getApplicationContext());
		// When a token arrives, onTokenCatchListener stores it and starts a fresh scene fetch.
		mHelper.setOnTokenCatchListener(this);
		/************OAUTH check token end************/
		

		tv_scene_privacy=(TextView)findViewById(R.id.tv_scene_annu22);
		tv_scene_privacy.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
	        	Intent intent=new Intent();
	        	intent.setClass(sceneset.this, aboutPrivacy.class);
	        	startActivity(intent);
			}
			
		});
		
	}
	protected void onRestart(){
		super.onRestart();
        // Repeats the onCreate registration so that, after coming back from stopped,
        // "statusreport" messages are routed to mHandler_mq_scene again.
        mqttService.sethandler(mHandler_mq_scene,  "statusreport");
	}
	   private Handler mHandler_mq_scene = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	
	        	String incoming=(String)msg.obj;
	           	 
	        	if(myApp.debug){
	            	Log.i("mHandler_mq_scene",incoming);
	        	}
	        	
	        	if(myApp.debug){
		        	Log.i("myApp.nowSceneID",String.valueOf(myApp.nowSceneID));
	        	}
        	
	        	//scene
	        	if(incoming.contains("Scene")){
	        		incoming.split("@");
	        		
	        		// mark the currently active scene in the list
	        		for(int i=0;i<tmpList_scenelist.size();i++){
	        			
	        			if(myApp.debug){
	        				Log.i("mHandler_mq_scene",tmpList_scenelist.get(i).toString());
	        			}
	        			// The row to mark comes from the stored myApp.nowSceneID, not from the
	        			// message text; IDs are one-based, so nowSceneID 3 marks row 2, and the
	        			// toast shows once for that row.
	        			if(i+1==myApp.nowSceneID){
	        				tmpList_scenelist.get(i).put("ctrlselect", 1);
	        				
	        				Toast.makeText(sceneset.this, "模式切換成功", Toast.LENGTH_SHORT).show();
	        			}else{
	        				tmpList_scenelist.get(i).put("ctrlselect", 0);
	        			}
						scenelist_adapter.notifyDataSetChanged();
	        		}
	        		lv_scenelist.invalidateViews();
	        	}// scene	
	        
	        }
	    };
	    private Handler mHandler_onclick = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	
	        	String incoming=(String)msg.obj;

        		// Checks run in order: network reachability, the MQTT connection flag, then the
        		// service controller flag. A command is published only when all three pass.
        		// checkInternet blocks this main-thread handler for up to about a second.
        		if(!checkInternet()){
        			Toast.makeText(sceneset.this,"目前網路無連線，請稍後再試",Toast.LENGTH_SHORT).show();
        		}else
	        	if(!myApp.is_connnect_mq){
	        		Toast.makeText(sceneset.this,"很抱歉，尚未連線完成，請稍後再試，謝謝。",Toast.LENGTH_SHORT).show();
	        	}else{//mq is open
	        		
	        		
	            	if(!myApp.is_sc_alive){
	            		Toast.makeText(sceneset.this,"很抱歉，因服務控制器未連線將影響各功能運作。請檢查服務控制器與各設備電源及網路連線是否正常，謝謝。",Toast.LENGTH_LONG).show();
	            		
	            	}else{
	    	        	// With ServiceID "S1" the topic is "SH/S1/reqTo/sc".
	    	        	String topic="SH/"+myApp.ServiceID+"/reqTo/sc";
	    				JSONObject cmdobject=new JSONObject();
	    				try{
	    					cmdobject.put("Func", "SetParameterValues");
	    					cmdobject.put("Time", getTime());
	    					cmdobject.put("ReplyId", myApp.replyId);
	    					// Seq is the current time in milliseconds, sent as a string.
	    					cmdobject.put("Seq", String.valueOf(System.currentTimeMillis()));
	    					
	    					JSONObject data=new JSONObject();
	    					
	    					JSONArray contectArray = new JSONArray();
	    					JSONObject temp=new JSONObject();
	    	
	    					temp.put("Name", "Device.Services.X_CHT_COM_Scene.CtrlSceneNumber");
	    					// Converts the zero-based row index to the one-based scene ID, so row
	    					// "2" sends Value 3, matching the i+1 mapping used when marking rows.
	    					temp.put("Value", Integer.parseInt(incoming)+1);
	    					
	    					contectArray.put(0, temp);
	    					data.put("ParameterList", contectArray);
	    					cmdobject.put("Data", data);
	    				}catch(JSONException e){
	    					e.printStackTrace();
	    				}
	    				mqttService.publish(sceneset.this, topic, cmdobject.toString());	
	            		
	            	}
	        	}// mq is open
	        }
	    };
	    
	    
	    public String getTime(){
	    	/*******publish structure start*********/
			// Time is formatted in the device's default time zone, with no zone shown, for example
			// 2000-01-02 03:04:05.
			SimpleDateFormat sdfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdfmt.format(new Date());
			/*******publish structure end*********/
	    }
	protected void onDestroy(){
		Log.i("hahaha","onDestroy");
		super.onDestroy();
	}
	protected void onStop(){
		// Clears the application-wide flag each time this screen stops.
		myApp.is_backto_mainactivity=false;
		Log.i("hahaha", "onStop");
		super.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}
	
	public void onBackPressed(){
		super.onBackPressed();
		// reset the stored home-key flag when leaving with the back key
		myApp.is_home_key=false;
	    SharedPreferences pref=getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);

    	   SharedPreferences.Editor editor = pref.edit();
    	   // Written under "home_key" in FILENAME; onResume reads it with a default of true, so
    	   // this stored false selects the else branch there, which skips the network check.
    	   editor.putBoolean("home_key", myApp.is_home_key);
    	   editor.commit();
	}
	
	protected void onPause(){
		super.onPause();
		System.out.println("I get out, myBroadCastReceiver注銷了!");
		// Pairs with the registerReceiver in onResume, which creates a new receiver each time.
		unregisterReceiver(hbr);
	}
	
	
    protected void onResume() {  
        /*******************HOME_KEY control  Start************************************/
    	super.onResume();
		IntentFilter iter = new IntentFilter();
		hbr = new KeyBroadcastReceiver();
		// The system sends this broadcast when system dialogs are dismissed, for example when the
		// home key is pressed.
		iter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(hbr, iter);   //注冊
		Log.e("onResume", "onResume");
		
		SharedPreferences spref=getSharedPreferences(FILENAME, MODE_PRIVATE);
    	// A missing key counts as true, so the first resume after install takes the home-key
    	// branch.
    	myApp.is_home_key=spref.getBoolean("home_key", true);
    	Log.i("myApp.is_home_key", String.valueOf(myApp.is_home_key));

    	if(checkInternet()){
    		
    		// The fetch starts before the branch below; on the home-key path checkInternet runs a
    		// second time, each with its own ping.
    		new GetSecnarioSet().execute();
    	}
		
        // Both branches send the user to loginexe when there is no MQTT client, and start
        // mqttService when the client exists but is disconnected. The home-key branch first
        // returns early with a toast when offline, which also skips the isCloseAll check below.
        if(myApp.is_home_key){

        	
        	if(!checkInternet()){
        		Toast.makeText(this, "目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
        		return;

        	}else{
            	if(myApp.mClient==null){
        				Log.i("sceneset","myApp.mClient==null");
        				
        				   Log.d("sceneset_resume 111", "YYY");
        				   Intent intent1 = new Intent();
        				    intent1.setClass(sceneset.this, loginexe.class);
        				    intent1.putExtra("next", "RTSP_Play");
        				    intent1.putExtra("from", "MainActivity");
        				    startActivity(intent1);
        			}else{
        			    if(!myApp.mClient.isConnected()){
		        					Log.i("MQTT","mClient not null but disconnect");
		        					Toast.makeText(this,"網路連線中，請稍後...",Toast.LENGTH_SHORT).show();
		        					Intent intent = new Intent(this, mqttService.class);
		        	            	startService(intent);
                		}//mqttclient is disconnect
            		}//mqttclient is not null
            }//internet is ok

        }else{
        	
        	if(myApp.mClient==null){
				Log.i("MQTT","mClient is null");
				   Log.d("sceneset_resume 222", "YYY");
				   Intent intent1 = new Intent();
				    intent1.setClass(sceneset.this, loginexe.class);
				    intent1.putExtra("next", "RTSP_Play");
				    intent1.putExtra("from", "MainActivity");
				    startActivity(intent1);
			}else{
			   if(!myApp.mClient.isConnected()){
				   		Toast.makeText(this,"網路連線中，請稍後...",Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(this, mqttService.class);
		            	startService(intent);
			   }

			}//mq is not null
        	
        	
        }//home_key= false
        
        // Only reached when the offline return above is not taken.
        if(setexist.isCloseAll){
        	finish();
        }
		/*******************HOME_KEY control END************************************/
    }   
	    
	/**
	 * Reachability is decided in three steps: an active connected network, isAvailable, then one
	 * ping with a one-second deadline whose exit code 0 means true. If exec throws or waitFor is
	 * interrupted, returnVal stays 0, so the result is true.
	 */
	private boolean checkInternet(){
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
		NetworkInfo info = connManager.getActiveNetworkInfo();
		boolean reachable=false;
		if (info == null || !info.isConnected()) 
		{	reachable = false;
			return reachable;
		}
		
 		if (!info.isAvailable()) {
			reachable = false;
			return reachable;
		}
        // probe reachability with a single ping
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
        if(returnVal==0)
            reachable=true;
        else 
            reachable=false;

        Log.i("reachable", String.valueOf(reachable));

        return reachable;
		
	}

    /**
     * Only the token is used; the secret and verification values are ignored.
     */
    @Override
    public void onTokenCatchListener(String token, String tokenSecret,
            String verifyStatusCode, String verifyResponse) {
		myApp.access_token=token; 
		new GetSecnarioSet().execute();
    }
	
	
	/**
	 * Fetches all scenes from the gateway with the service ID and access token as query
	 * parameters, and returns the UTF-8 body. The 2000 ms timeout covers only the connection. The
	 * body is also stored in the activity's responseString field.
	 */
	private class GetSecnarioSet extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... parms) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse res_DeviceList = null;
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 2000);
			HttpGet httpget = new HttpGet(myApp.Gatewayip+"/SmartHomeWS/APP/getAllScenarios?"+"ServiceID="+myApp.ServiceID+"&AccessToken="+myApp.access_token);

			try {
				res_DeviceList = httpclient.execute(httpget);
				if(myApp.debug){
					Log.i("config", res_DeviceList.toString());
				}
			} catch (ClientProtocolException e) {
				if(myApp.debug){
					Log.i("config _ ClientProtocolException", e.toString());
				}
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If execute threw, res_DeviceList is still null, so getEntity raises a
			// NullPointerException that is caught below, and null is returned.
			responseString = null;
			try {
				
				responseString = EntityUtils.toString(res_DeviceList.getEntity(), "utf-8");
				
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				Log.i("null pointer","null pointer");
				e.printStackTrace();
			}
			
			return responseString;
			
			
		}
		protected void onProgressUpdate(Integer... progress) {

		}
		@Override
		protected void onPostExecute(String result) {
			// result is null when the request failed or gave no entity, because the
			// NullPointerException from a missing response is caught there.
			if(result==null){
				Toast.makeText(sceneset.this,"null Pointer",Toast.LENGTH_SHORT).show();
			}else{
				
				if(myApp.debug){
					Log.i("event list", result);
				}
				
				try {
					JSONObject temp = new JSONObject(result);
					// A reply carrying "Result" is treated as a status instead of a list; only
					// 1006 shows a toast, and the current rows are left in place.
					if(temp.has("Result"))
					{
						//對不起…目前查無資料
						if(temp.getInt("Result")==1006){
							Toast.makeText(sceneset.this, "查無資料",Toast.LENGTH_SHORT).show();	
						}
					}else{


						tmpList_scenelist.clear();
				     
						// A missing NowCtlID throws a JSONException caught below, after the list
						// was cleared, so the rebuilt adapter shows no rows.
						myApp.nowSceneID =temp.getInt("NowCtlID");
				     
						myApp.scenList = temp.optJSONArray("Scenarios");
						for(int i=0;i<myApp.scenList.length();i++)
						{
							HashMap<String,Object> map = new HashMap<String,Object>();
					    
							if(i+1 == myApp.nowSceneID)
							{	map.put("ctrlselect", 1);
							}else
							{ map.put("ctrlselect", 0);}
					     															
							try {
								map.put("Button_title",myApp.scenList.getJSONObject(i).getString("CtlName"));
								// scene names kept for the menu are cut to four characters
								if(myApp.scenList.getJSONObject(i).getString("CtlName").length()>4){
									myApp.mapid_scene.put(i+1,myApp.scenList.getJSONObject(i).getString("CtlName").substring(0, 4));
								}else{
									myApp.mapid_scene.put(i+1,myApp.scenList.getJSONObject(i).getString("CtlName"));
								}
					
							} catch (JSONException e) {
								e.printStackTrace();
							}

							tmpList_scenelist.add(i, map);
						}// For loop

					}//get response
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        
				// A new adapter replaces the old one on every successful fetch, so
				// mHandler_mq_scene always notifies the latest adapter.
				scenelist_adapter=new LV_scenelist_baseadapter(getApplicationContext(), tmpList_scenelist, R.layout.lv_scenelist, new String[] { "ctrlselect","Button_title" } , new int[] {myApp.nowSceneID,R.id.tv_scenename});
				lv_scenelist.setAdapter(scenelist_adapter);
				lv_scenelist.invalidateViews();
			}//response not null
			
		}//onPostExecute

	}// end of GetSecnarioSet
		

	
}
