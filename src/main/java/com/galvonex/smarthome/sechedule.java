/*
 * Shows the user's home-automation schedules as a list and turns each one on or off over MQTT. On
 * every resume, when the network is reachable, GetSechedules fetches all schedules from the
 * gateway over HTTP. It fills Sechedule_item, which backs the list. It also stores a parameter
 * list for each schedule in myApp.mapsechedule_key_cmd, keyed by "Schedule.<CtlID>". A tap in the
 * list reaches mHandler_scheduleset, which adds an Enable entry to that stored list and publishes
 * a SetParameterValues command, so toggling only works after a fetch has stored the key. Status
 * reports from mqttService reach mHandler_mq_scheduleset, which copies the reported enable state
 * into the matching row.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sechedule extends Activity {
	/**
	 * Name of the SharedPreferences file used by logout, onBackPressed and onResume (which spells
	 * the same name out literally); it holds the "home_key" flag and the cleared login values.
	 */
	public static final String FILENAME = "gcm_regsiter_id";
	Button btn_schedule_logout;
	
	public String responseString = null;
	/**
	 * Rows that back the list; each map holds "DescName", "Enable" as the string "true" or
	 * "false", and "Key" as "Schedule.<CtlID>". Both handlers and onPostExecute change it on the
	 * main thread.
	 */
	public ArrayList<HashMap<String,Object>> Sechedule_item = new ArrayList<HashMap<String,Object>>();
	public HttpClient httpclient = null;
    public HttpGet httpget = null;
    public HttpResponse res_DeviceList = null;
    private KeyBroadcastReceiver hbr;
    JSONObject enbaleSchedule;
    public LV_sechedule_baseadapter sechedule_adapter=null;
    MyApplication myApp = null;
    /**
     * Requested state of the latest toggle, taken from the click message before publishing.
     */
    public boolean isEnable = true;
    ListView lv_schedulelist;
    TextView tv_schedule_link, tv_sechedule_privacy;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sechedule);
		myApp = (MyApplication)this.getApplication();
		lv_schedulelist = (ListView) this.findViewById(R.id.lv_sechedulelist);
		tv_schedule_link = (TextView) this.findViewById(R.id.tv_schedulelink);
				
		SpannableString sp_url =  new SpannableString("請至Smart Home網頁進行排程設定");
		// The span runs from index 2 up to, not including, 14, so only the twelve characters
		// naming the web page become the link.
		sp_url.setSpan(new URLSpan("https://portal.smarthome.example/"), 2, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_schedule_link.setText(sp_url);
		// Without LinkMovementMethod the span is drawn but tapping it does nothing.
		tv_schedule_link.setMovementMethod(LinkMovementMethod.getInstance());
		// Only warns; the screen still loads and the handler below is still registered.
		if(!myApp.is_connnect_mq)
		{
			Toast.makeText(this, "很抱歉，尚未連線完成，請稍後再試，謝謝。", Toast.LENGTH_SHORT).show();
		}
		// Routes "statusreport" messages from mqttService to mHandler_mq_scheduleset so enable
		// states stay current while this screen is open.
		mqttService.sethandler(mHandler_mq_scheduleset,"statusreport");
		
		btn_schedule_logout = (Button) this.findViewById(R.id.btn_sechedule_logout);
		btn_schedule_logout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
			   // Logout blanks "ps1", resets every device count to 0 and clears the GCM flag.
			   // commit() writes synchronously, so the values are stored before MQTT disconnects
			   // and the login screen opens.
			   SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
			   SharedPreferences.Editor editor = pref.edit();
			   editor.putString("ps1", "");
			   editor.putInt("numOfBuzzer", 0);
			   editor.putInt("numOfPower", 0);
			   editor.putInt("numOfmosi", 0);
			   editor.putInt("numOfDetectSensor", 0);
			   editor.putInt("numOfCamera", 0);
			   editor.putInt("numOfMotionSensor", 0);
			   editor.putBoolean("Smarthome_GCM",false);
			   editor.commit();//清空所有資料
			   mqttService.disconnect();
			   Intent intent = new Intent();
			   intent.setClass(sechedule.this ,loginUI.class);
			   startActivity(intent);	   
			}
		
		});



        tv_sechedule_privacy = (TextView) this.findViewById(R.id.tv_sech_annu22);
        tv_sechedule_privacy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(sechedule.this, aboutPrivacy.class);
                startActivity(intent);
            }

        });
	}
	/**
	 * Local time in "yyyy-MM-dd HH:mm:ss", used as the "Time" field of published commands.
	 */
	public String getTime()
	{
	       SimpleDateFormat sdfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	       return sdfmt.format(new Date());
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
	    System.out.println("I get out, myBroadCastReceiver注銷了!");
	    // Pairs with the registration in onResume: each resume creates a new receiver and each
	    // pause unregisters it.
	    unregisterReceiver(hbr); 
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    IntentFilter iter = new IntentFilter();
	    // Registered for the system broadcast that closes system dialogs, which the platform sends
	    // when the home or recent-apps key is pressed.
	    hbr = new KeyBroadcastReceiver();
	    iter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    registerReceiver(hbr, iter);
	    SharedPreferences spref = this.getSharedPreferences("gcm_regsiter_id", MODE_PRIVATE);
		// Defaults to true when nothing is stored; onBackPressed is the place in this class that
		// writes false.
		myApp.is_home_key = spref.getBoolean("home_key", true);
		Log.i("myApp.is_home_key",String.valueOf(myApp.is_home_key));
		// Reloads on every resume so the list follows server-side changes; with no connectivity
		// the list keeps its previous rows.
		if(checkInternet())
		{
			new GetSechedules().execute();
		}
		// Both branches open loginexe when no MQTT client exists and start mqttService when one
		// exists but is disconnected. Only the home-key branch returns early when offline, which
		// also skips the isCloseAll check below.
		if(myApp.is_home_key)
		{
			if(!checkInternet())
			{
				Toast.makeText(this,"目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
				return;
			}
			else
			{
				if(myApp.mClient == null )
				{
					Log.d("schedule_resume 111", "YYY");
					Intent intent1 = new Intent();
					intent1.setClass(this, loginexe.class);
					intent1.putExtra("next", "RTSP_Play");
					intent1.putExtra("from", "MainActivity");
					startActivity(intent1);
				}
				else if(!myApp.mClient.isConnected())
				{
					Log.i("MQTT","mClient not null but disconnect");
					Toast.makeText(this,"網路連線中，請稍後...", Toast.LENGTH_SHORT).show();	
					Intent service = new Intent(this, mqttService.class);
				   	this.startService(service);
				}
			}
		}
		else
		{//非home_key
			if(myApp.mClient == null)
			{
				Log.i("MQTT","mClient is null");
				Log.d("schedule_resume 222", "YYY");
				Intent intent1 = new Intent();
				intent1.setClass(this, loginexe.class);
				intent1.putExtra("next", "RTSP_Play");
				intent1.putExtra("from", "MainActivity");
				startActivity(intent1);
			}
			else if(!myApp.mClient.isConnected())
			{
				Toast.makeText(this,"網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
				Intent service = new Intent(this, mqttService.class);
			   	this.startService(service);
			}
		}
		 // When the shared close-all flag is set, this screen finishes as soon as it resumes.
		 if(setexist.isCloseAll==true)
		 {
			 finish();
		 }
	}
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Persisted so that the next onResume reads false and takes the non-home-key branch.
	    myApp.is_home_key = false;
	    SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putBoolean("home_key",myApp.is_home_key);
	    editor.commit();
	}
    /**
     * Reachable means an active network that is connected and available, and then one ping exiting
     * with code 0. The ping blocks the calling thread, here the main thread, for up to about a
     * second.
     */
    private boolean checkInternet() {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            result = false;
        }
        else {
            if (!info.isAvailable()) {
                result = false;
            }
            else {
                Log.i("ping", "ping");
                Process p1 = null;
                try {
                    // This waits up to 1 second for one echo reply, and an exit code of 0 counts
                    // as reachable. If exec throws, p1 stays null and the wait below is skipped.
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
                result=(returnVal==0)?true:false;
                Log.i("reachable", String.valueOf(result));
            }
        }
        return result;
    }

    /**
     * The HTTP fetch runs on a worker thread in doInBackground; parsing and binding run on the
     * main thread in onPostExecute.
     */
    private class GetSechedules extends AsyncTask<String, Void, String>
    {
    	// doInBackground(Params...)的Params參數類型 
    	// onProgressUpdate(Progress...)Progress參數類型
    	// onPostExecute(Result)的結果類型


       @Override
       protected String doInBackground(String... parms)
       {
           httpclient = new DefaultHttpClient();
           // Gateway base address plus a query carrying ServiceID and AccessToken, appended
           // exactly as stored.
           httpget = new HttpGet(myApp.Gatewayip+"/SmartHomeWS/APP/getAllSchedules?ServiceID="+myApp.ServiceID+"&AccessToken="+myApp.access_token); 
           res_DeviceList = null;
           try {
               // On any I/O failure res_DeviceList stays null, and nothing is read below.
               res_DeviceList = httpclient.execute(httpget);
               if(myApp.debug)
            	   Log.i("Messahe LOG",res_DeviceList.toString());
           } catch (UnknownHostException e) {
               if(myApp.debug)
            	   Log.i("GetMessageLog", "doGet UnknownHostException");
           } catch (ClientProtocolException e) {
               e.printStackTrace();
           }
           catch (IOException e) {
           }
           // Reset so that a failed read cannot return a body left over from an earlier run.
           responseString = null;
           if (res_DeviceList == null) return null;
           try {
        	   if(myApp.debug)
        		   Log.i("readfromserver_",res_DeviceList.getStatusLine().toString());
               // UTF-8 applies only when the response entity declares no charset of its own.
               responseString = EntityUtils.toString(res_DeviceList.getEntity(),"utf-8");
           } catch (ParseException e) {
               e.printStackTrace();
           } catch (IOException e) {
               e.printStackTrace();
           }
           return responseString;
        }//doInBackground

       @Override
       protected void onPostExecute(String result)
       {   
    	        
    	        int acc_mac=0;
	    	    JSONObject message_log;
               // a failed request has no reply to show
               if (result == null) return;
               try {
	    	        // Expects an object with a "Schedules" array. A JSONException stops the loop,
	    	        // but rows added before it stay, and the adapter is still built from them.
	    	        message_log = new JSONObject(result);
       			JSONArray msglist =message_log.getJSONArray("Schedules");
       			 // Cleared so that a reload replaces the rows instead of appending duplicates.
       			 Sechedule_item.clear();
       			if(myApp.debug)
       				Log.i("responseString",result);
       			for (int i = 0; i < msglist.length(); i++) { // 得到的Messagelog總筆數
            	   	    HashMap<String, Object> map = new HashMap<String, Object>();
            	   	    JSONObject schedule=msglist.getJSONObject(i);
            	   	    JSONArray cmddata = new JSONArray();
            	   		JSONArray msglist1;
            	   		// optInt yields 0 when CtlID is missing, giving the key "Schedule.0".
            	   		Integer CtlID = schedule.optInt("CtlID");
            	   		String key="Schedule."+CtlID;
            	   		String CtlName = schedule.optString("CtlName"); 
            	   		// optBoolean yields false when "Enable" is missing, so the row shows
            	   		// "false".
            	   		String Enable = String.valueOf(schedule.optBoolean("Enable"));
            	   		String ScheduleTime = schedule.optString("ScheduleTime");
            	   		String CtlTargets= null,CtlCmds=null,CtlTargetDesc=null;
            	   		msglist1 = schedule.getJSONArray("CtlTargets");
            	   		// The action count equals the number of targets; for example, three
            	   		// targets give 3.
            	   		int QuantityOfCtlActions = msglist1.length();
            	   		// Joins the entries with ";", e.g. ["a","b"] gives "a;b"; an empty array
            	   		// leaves the value null.
            	   		for(int j = 0;j<msglist1.length();j++)
            	   		{
            	   			if(j == 0)
            	   				CtlTargets = msglist1.getString(j);
            	   			else
            	   				CtlTargets += ";" + msglist1.getString(j);     	   		
            	   		}
            	   		msglist1 = schedule.getJSONArray("CtlCmds");
            	   	
            	   		for(int j = 0;j<msglist1.length();j++)
            	   		{
            	   			if(j == 0)
            	   				CtlCmds = msglist1.getString(j);
            	   			else
            	   				CtlCmds += ";" + msglist1.getString(j);     	   		
            	   		}
            	   		msglist1 = schedule.getJSONArray("CtlTargetDesc");
            	   		
            	   		for(int j = 0;j<msglist1.length();j++)
            	   		{
            	   			if(j == 0)
            	   				CtlTargetDesc = msglist1.getString(j);
            	   			else
            	   				CtlTargetDesc += ";" + msglist1.getString(j);     	   		
            	   		}
            	   		// Example: name "Night" and time "22:00" give "Night 22:00".
            	   		map.put("DescName",  CtlName+" "+ScheduleTime);
            	   		map.put("Enable", Enable);
            	   		map.put("Key", key);
            	   		// Because the list was cleared, i always equals its size here, so rows are
            	   		// appended in server order.
            	   		Sechedule_item.add(i, map);
            	   		// Indices 0 to 4 hold Name, ScheduleTime, CtrlTargets, CtrlCmds and
            	   		// QuantityOfCtrlActions. Index 5 is filled with Enable at toggle time.
            	   		String name = "Device.Services.X_CHT_COM_Schedule."+CtlID;
            	   		JSONObject tempParaList0 = new JSONObject();
            	   		tempParaList0.put("Name", name+".Name");
            	   		tempParaList0.put("Value", CtlName);
            	   		cmddata.put(0, tempParaList0);
            	   		JSONObject tempParaList1 = new JSONObject();
            	   		tempParaList1.put("Name", name+".ScheduleTime");
            	   		tempParaList1.put("Value", ScheduleTime);
            	   		cmddata.put(1, tempParaList1);
            	   		JSONObject tempParaList2 = new JSONObject();
            	   		tempParaList2.put("Name", name+".CtrlTargets");
            	   		// Stores the original JSON arrays, not the ";"-joined strings.
            	   		tempParaList2.put("Value", schedule.getJSONArray("CtlTargets"));
            	   		cmddata.put(2, tempParaList2);
            	   		JSONObject tempParaList3 = new JSONObject();
            	   		tempParaList3.put("Name", name+".CtrlCmds");
            	   		tempParaList3.put("Value", schedule.getJSONArray("CtlCmds"));
            	   		cmddata.put(3, tempParaList3);
            	   		JSONObject tempParaList4 = new JSONObject();
            	   		tempParaList4.put("Name", name+".QuantityOfCtrlActions");
            	   		tempParaList4.put("Value", QuantityOfCtlActions);
            	   		cmddata.put(4, tempParaList4);
            	   		// Stored under the same key as the row's "Key", so a click message naming
            	   		// that key finds this list.
            	   		myApp.mapsechedule_key_cmd.put(key, cmddata);
            	   		if(myApp.debug)
            	   		{
	            	   		Log.i("key",key);
	            	   		Log.i("cmddata2",myApp.mapsechedule_key_cmd.get(key).toString());
            	   		}
       			}
    	       } catch (JSONException e) {
               e.printStackTrace();
           }

  			// Binds "DescName" to the description text, "Enable" to the on/off button, and "Key"
  			// to view id 0 (acc_mac).
  			sechedule_adapter = new LV_sechedule_baseadapter(getApplicationContext(),Sechedule_item,R.layout.lv_sechedule, 
   			 		new String[]{"DescName", "Enable","Key"},new int[]{R.id.tv_schedule_desc,R.id.btn_schedule_onoff,acc_mac});

 			 // Static setter: the adapter posts its button clicks to mHandler_scheduleset.
 			 LV_sechedule_baseadapter.sethandler_menuclick(mHandler_scheduleset);
 			 lv_schedulelist.setAdapter(sechedule_adapter); 
 			 lv_schedulelist.invalidateViews(); 
       }//onPostExecute
   
       protected void onProgressUpdate(Integer... progress) {
    	  
       } 
    }


    private Handler mHandler_mq_scheduleset = new Handler(){
        @Override
        public void handleMessage(Message msg) {
             String incoming = (String) msg.obj;
             if(myApp.debug)
            	 Log.i(" mHandler_mq_scheduleset",incoming);
             if(incoming.contains("Schedule"))
             {
            	 String [] replymsg = incoming.split("@");
            	 for(int i=0;i<Sechedule_item.size();i++)
            	 {
            		 if(Sechedule_item.get(i).containsValue(replymsg[1]))
            		 {
            			
            			 if(myApp.debug)
            				 Log.i("Sechedule_item", replymsg[1]);
            			 
            			 Sechedule_item.get(i).put("Enable",myApp.mapschedule_key_value.get(replymsg[1]));
            		 }
            		 sechedule_adapter.notifyDataSetChanged();
            	 }
             }
             
         }
       };
       /**
        * msg.obj is "key,state", e.g. "Schedule.7,open". Connectivity, the MQTT connection and the
        * service controller are checked in that order; the first failure shows a toast and nothing
        * is published.
        */
       private Handler mHandler_scheduleset = new Handler() {
           @Override
           public void handleMessage(Message msg) {
            String incoming = (String) msg.obj;
            if(!checkInternet())
            {
            	Toast.makeText(sechedule.this,"目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
            }
            else if(!myApp.is_connnect_mq)
            {
            	Toast.makeText(sechedule.this,"很抱歉，尚未連線完成，請稍後再試，謝謝。", Toast.LENGTH_SHORT).show();
            }
            else if(!myApp.is_sc_alive)
            {
            	Toast.makeText(sechedule.this,"很抱歉，因服務控制器未連線將影響各功能運作。請檢查服務控制器與各設備電源及網路連線是否正常，謝謝。", Toast.LENGTH_LONG).show();
            }
            else
            {
            	String []tempincoming= incoming.split(",");
            	// Any state text without "open" counts as off.
            	if(tempincoming[1].contains("open"))
            	{
            		isEnable=true;
            	}
            	else
            	{
            		isEnable=false;
            	}
               
               	// Topic "SH/<ServiceID>/reqTo/sc"; e.g. ServiceID 12 gives "SH/12/reqTo/sc".
               	String topic ="SH/"+myApp.ServiceID+"/reqTo/sc";
                 JSONObject cmdobject = new JSONObject();
               try {
                       cmdobject.put("Func", "SetParameterValues");
	                    cmdobject.put("Time", getTime());
	                    cmdobject.put("ReplyId",myApp.replyId);
	                    // Current epoch milliseconds as a string, used as the sequence value.
	                    cmdobject.put("Seq", String.valueOf(System.currentTimeMillis()));
	                    JSONObject data = new JSONObject();
	                    JSONObject tempParaList1 = new JSONObject();
	           		 	// Example: key "Schedule.7" gives
	           		 	// "Device.Services.X_CHT_COM_Schedule.7.Enable".
	           		 	tempParaList1.put("Name", "Device.Services.X_CHT_COM_"+tempincoming[0]+".Enable");
	           		 	tempParaList1.put("Value", isEnable);	
	                    // Writes index 5 of the stored list itself, so a later toggle overwrites
	                    // the earlier Enable entry and the list stays at six entries. The key must
	                    // already have been stored by GetSechedules.
	                    myApp.mapsechedule_key_cmd.get(tempincoming[0]).put(5,tempParaList1);
	                    data.put("ParameterList", myApp.mapsechedule_key_cmd.get(tempincoming[0]));
	                    cmdobject.put("Data", data);
                        if(myApp.debug)
                        	Log.i("cmdobject",cmdobject.toString());
           		 }
           		 catch (JSONException e)
           		 {
           			 e.printStackTrace();
           		 }
               // Publishes through mqttService, with this activity as context, on the topic built
               // above.
               mqttService.publish(sechedule.this,topic, cmdobject.toString());
               	}
           }
    };
}
