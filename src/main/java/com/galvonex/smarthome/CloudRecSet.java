/*
 * Lets the user split a cloud-recording day quota among their IP cameras and save that split.
 * GetIPCamSaveDays fetches the total quota and each camera's current days, and fills the shared
 * Message_item rows that back the list adapter. The adapter's add/subtract messages go to
 * mHandler_cloudrecset, which edits those rows and the used-day counter in place. Saving is
 * allowed only when every day is assigned. SetIPCamTask then posts the rows, and on success
 * Mq_publish sends each camera's upload mode over MQTT using the Seq from that reply.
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
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudRecSet extends Activity{


	Button btn_save, btn_cloudrecset_logout;
	JSONObject enbaleSchedule;
	/**
	 * all_save_day is the quota from the server and uesed_save_day is the running sum of every
	 * row's SaveDays; their difference is the "unassigned" count shown on screen and checked
	 * before saving. S3UploadMode and save_day are only scratch values for the row being parsed.
	 */
	int S3UploadMode, save_day, all_save_day, uesed_save_day;
	public String responseString = null;
	/**
	 * One map per camera, keyed AccessoryCode, AccID, AccDesc, SaveDays, S3UploadMode and
	 * null_day. The list adapter, the click handler, the save task and Mq_publish all read or
	 * change these same maps.
	 */
	public ArrayList<HashMap<String, Object>> Message_item = new ArrayList<HashMap<String, Object>>();
	public HttpClient httpclient = null;
	public HttpGet httpget = null;
	public HttpResponse res_DeviceList = null;
	public LV_cloudrecset_baseadapter cloudrecset_adapter = null;
	MyApplication myApp = null;
	TextView text_save_day, tv_cloudrecset_link, tv_cloudrecset_privacy;
	ListView lv_cloudrecsetlist;
	/**
	 * Seq from the last successful save reply; Mq_publish copies it into the MQTT command, so it
	 * must be set before that call.
	 */
	String seq=null;
	public boolean isEnable = true;
	private KeyBroadcastReceiver hbr;
	/**
	 * Name of the private SharedPreferences file that logout and the back key write to.
	 */
	public static final String FILENAME = "gcm_regsiter_id";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudrecset);
		myApp = ((MyApplication) this.getApplication());
		text_save_day = (TextView)findViewById(R.id.text_save_day);
		lv_cloudrecsetlist = (ListView)findViewById(R.id.lv_sechedulelist);
		tv_cloudrecset_link = (TextView)findViewById(R.id.tv_schedulelink);
		tv_cloudrecset_link.setMovementMethod(LinkMovementMethod.getInstance());
		// checkInternet runs a ping and waits for it, so the fetch starts only when that ping
		// succeeds.
		if(checkInternet()){
				new GetIPCamSaveDays().execute();
		}else
			Toast.makeText(this, "請確認是否有網路連線！", Toast.LENGTH_LONG).show();
		if(!myApp.is_sc_alive){
			Toast.makeText(this, "很抱歉，因服務控制器未連線將影響各功能運作。請檢查服務控制器與各設備電源及網路連線是否正常，謝謝。", Toast.LENGTH_LONG).show();
		}
		// The handler registered for "statusreport" MQTT messages only logs them when debug is on.
		mqttService.sethandler(mHandler_mq_cloudrecset,"statusreport");
		btn_cloudrecset_logout = (Button) findViewById(R.id.btn_sechedule_logout);
		btn_cloudrecset_logout.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// Logout clears the saved "ps1" value, every device count and the GCM flag, then
				// drops the MQTT connection before opening the login screen.
				SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("ps1", "");
				editor.putInt("numOfBuzzer", 0);
				editor.putInt("numOfPower", 0);
				editor.putInt("numOfmosi", 0);
				editor.putInt("numOfDetectSensor", 0);
				editor.putInt("numOfCamera", 0);
				editor.putInt("numOfMotionSensor",0);
				editor.putBoolean("Smarthome_GCM", false);
				editor.commit();
				mqttService.disconnect();
				Intent intent = new Intent();
				intent.setClass(CloudRecSet.this, loginUI.class);
				CloudRecSet.this.startActivity(intent);
				}
			});
		btn_save = (Button)findViewById(R.id.btn_cloud_save);
		btn_save.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				 AlertDialog.Builder builder = new AlertDialog.Builder(CloudRecSet.this);
				 getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED |LayoutParams.FLAG_TURN_SCREEN_ON |LayoutParams.FLAG_DISMISS_KEYGUARD |LayoutParams.FLAG_KEEP_SCREEN_ON);
				 builder.setTitle("系統通知");
				 builder.setMessage("請問您確定要儲存嗎??");
				 // The positive button is the "no" answer and does nothing; the neutral button is
				 // the "yes" that continues.
				 builder.setPositiveButton("否", new DialogInterface.OnClickListener(){
					   public void onClick(DialogInterface arg0, int arg1){}
				   });
				 builder.setNeutralButton("是", new DialogInterface.OnClickListener(){
					   public void onClick(DialogInterface arg0, int arg1){
						   // The save is refused while any day is unassigned. For example, a quota
						   // of 10 with 8 days used shows "2 days still to set", and SetIPCamTask
						   // runs only when the difference is 0.
						   if((all_save_day-uesed_save_day)!= 0){
							   AlertDialog.Builder builder = new AlertDialog.Builder(CloudRecSet.this);
							   getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED |LayoutParams.FLAG_TURN_SCREEN_ON |LayoutParams.FLAG_DISMISS_KEYGUARD |LayoutParams.FLAG_KEEP_SCREEN_ON);
							   builder.setTitle("雲端錄影設定");
							   builder.setMessage("您尚有"+(all_save_day-uesed_save_day)+"天需設定!!");
							   builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
								   public void onClick(DialogInterface arg0, int arg1){}
							   });
							   builder.show();
						   }else{
							   new SetIPCamTask().execute();
						   }
						
					   }
				   });
				 builder.show(); 
				
			}
			});
		tv_cloudrecset_privacy = (TextView)findViewById(R.id.tv_sech_annu22);
		tv_cloudrecset_privacy.setOnClickListener(new TextView.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(CloudRecSet.this, aboutPrivacy.class);
				CloudRecSet.this.startActivity(intent);
			}
		});
			
		}
	/**
	 * Local time as "yyyy-MM-dd HH:mm:ss", used for the Time field of the MQTT command.
	 */
	public String getTime(){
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
    	// Pairs with the registerReceiver in onResume, which makes a new receiver each time the
    	// activity resumes.
    	unregisterReceiver(hbr);
	}
	private class GetIPCamSaveDays extends AsyncTask<String, Void, String> {
    	
        protected String doInBackground(String... parms) {

        	httpclient = new DefaultHttpClient();
        	// Builds a GET request with ServiceID and AccessToken passed as query parameters on
        	// the gateway URL.
        	httpget = new HttpGet(myApp.Gatewayip+"/SmartHomeWS/APP/getIPCamSaveDays?"+"ServiceID="+myApp.ServiceID+"&AccessToken="+myApp.access_token);
        	res_DeviceList = null;
        	try {
        		res_DeviceList = httpclient.execute(httpget);
        		if(myApp.debug){
        			Log.i("Messahe LOG",res_DeviceList.toString());
        			Log.i("Messahe LOG get Save day",myApp.Gatewayip+"/SmartHomeWS/HistVideo/getIPCamSaveDays?"+"ServiceID="+myApp.ServiceID);
        		}
        	}catch(UnknownHostException e){
        		if(myApp.debug)
        			Log.i("GetMessageLog", "doGet UnknownHostException");
        	}catch (ClientProtocolException e) {
                    e.printStackTrace();
            } catch (IOException e) {}
    		
    		responseString = null;
    		if (res_DeviceList == null) return null;
    		try {
    			if(myApp.debug){
    				Log.i("readfromserver_", res_DeviceList.getStatusLine().toString());
    			}
				// The body is read as UTF-8. A read failure leaves responseString null, so
				// onPostExecute returns early.
				responseString = EntityUtils.toString(res_DeviceList.getEntity(), "utf-8");
				
			} catch (ParseException e1) {
				e1.printStackTrace();
				
			} catch (IOException e1) {
				e1.printStackTrace();
				
			}
            return responseString;
        }
        
        protected void onProgressUpdate(Integer... progress) {

        }
        
        /**
         * result is null when the request failed, and the screen is left as it was. Otherwise the
         * adapter is built, over whatever Message_item holds once the reply is parsed.
         */
        protected void onPostExecute(String result) {
        	if (result == null) return;
        	// The counters are reset before parsing, so a second fetch does not add to the totals
        	// of the first.
        	S3UploadMode = 0;
        	save_day = 0;
        	all_save_day = 0;
        	uesed_save_day = 0;
    		try {

				JSONObject message_log = new JSONObject(result);
				// optInt gives 0 when CloudStorage is missing, and getJSONArray throws if IPCams
				// is missing. In that case the catch below leaves Message_item as it was, and the
				// adapter is built over it.
				all_save_day = message_log.optInt("CloudStorage");
				JSONArray msglist = message_log.getJSONArray("IPCams");
				if(myApp.debug)
					Log.i("responseString", result);
				
				Message_item.clear();
				for(int i=0; i<msglist.length(); i++){//find all devices in json array
					HashMap<String, Object> map = new HashMap<String, Object>();
					JSONObject ipcam = msglist.getJSONObject(i);
					
					
					String AccessoryCode = ipcam.optString("AccessoryCode");
					String AccID = ipcam.optString("AccID");
					String AccDesc = ipcam.optString("AccDesc");
					save_day = ipcam.optInt("SaveDays");
					S3UploadMode = ipcam.optInt("S3UploadMode");
					// Each camera's SaveDays adds to the used total. For example, cameras with 3
					// and 4 days give uesed_save_day 7.
					uesed_save_day += save_day;
					map.put("AccessoryCode", AccessoryCode);
					map.put("AccID", AccID);
					map.put("AccDesc", AccDesc);
					map.put("SaveDays", save_day);
					map.put("S3UploadMode", S3UploadMode);
					map.put("null_day", false);
					Message_item.add(i, map);
				}
				// Once the quota is used up (used >= total), every row gets null_day true, which
				// the adapter receives as one of its keys.
				if(uesed_save_day >= all_save_day){
					for(int i=0; i<Message_item.size(); i++){
						Message_item.get(i).put("null_day", true);
					}
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
            cloudrecset_adapter = new LV_cloudrecset_baseadapter(
            							getApplicationContext(), 
            								Message_item, 
            									R.layout.lv_eventlist, 
            										new String[]{"AccessoryCode","AccID","AccDesc","SaveDays", "S3UploadMode","null_day"}, 
            											new int[]{R.id.cam_devicename,R.id.cam_saveday});
            // Passes mHandler_cloudrecset to the adapter class so it can post the
            // "position,action" row messages handled below.
            LV_cloudrecset_baseadapter.sethandler_menuclick(mHandler_cloudrecset);
            lv_cloudrecsetlist.setAdapter(cloudrecset_adapter);
            // Shows the total and the unassigned days. For example, total 10 and used 7 show 10
            // and 3.
            text_save_day.setText("儲存總天數" + all_save_day +"天，未分配" + (all_save_day-uesed_save_day) +"天");
        }
    }
	private class SetIPCamTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					myApp.Gatewayip
							+ "/SmartHomeWS/APP/setIPCamSaveDays");
			String response = null;
			try {
				JSONArray IPCams = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				// Only AccessoryCode, AccID, SaveDays and S3UploadMode go to the server; AccDesc
				// and null_day stay local.
				for(int i=0; i<Message_item.size(); i++){
					JSONObject cam_jsonObject = new JSONObject();
					cam_jsonObject.accumulate("AccessoryCode", Message_item.get(i).get("AccessoryCode"));
					cam_jsonObject.accumulate("AccID", Message_item.get(i).get("AccID"));
					cam_jsonObject.accumulate("SaveDays", Message_item.get(i).get("SaveDays"));
					cam_jsonObject.accumulate("S3UploadMode", Message_item.get(i).get("S3UploadMode"));
					IPCams.put(cam_jsonObject);
				}
				jsonObject.put("ServiceID", myApp.ServiceID);
				jsonObject.put("AccessToken",
						myApp.access_token);
				jsonObject.put("IPCams", IPCams);
				String json = jsonObject.toString();
				StringEntity se = new StringEntity(json);
				httppost.setEntity(se);
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
				Log.d("IPCameset _post", IPCams.toString());
				HttpResponse response1 = httpclient.execute(httppost);
				if(myApp.debug)
					Log.d("response.getStatusLine().getStatusCode()", String.valueOf(response1.getStatusLine().getStatusCode()));
				Log.i("response.getStatusLine().getStatusCode()", String.valueOf(response1.getStatusLine().getStatusCode()));
				// A 200 reply returns its body for onPostExecute. A 500 reply only logs its body
				// and falls through to return null.
				if(response1.getStatusLine().getStatusCode() == 200)
				{
					response = EntityUtils.toString(
							response1.getEntity(), "UTF-8");
					return response;
				}else if(response1.getStatusLine().getStatusCode()==500){
					String strResult = EntityUtils.toString(response1.getEntity(), "UTF-8");
					Log.d("CludRecSet response", strResult);
				}else{
					// dialogs must be shown from the UI thread
					runOnUiThread(new Runnable(){
						public void run(){
							 AlertDialog.Builder builder = new AlertDialog.Builder(CloudRecSet.this);
							 getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED |LayoutParams.FLAG_TURN_SCREEN_ON |LayoutParams.FLAG_DISMISS_KEYGUARD |LayoutParams.FLAG_KEEP_SCREEN_ON);
							 builder.setTitle("系統通知");
							 builder.setMessage("雲端儲存天數設定失敗，請確認網路連線狀態並稍後再試");
							 builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
								   public void onClick(DialogInterface arg0, int arg1){}       
							   });
							 builder.show(); 
						}
					});
				}
				
				

			} catch (ClientProtocolException e) {
				// These marker strings are not JSON, so onPostExecute's parse throws, the catch
				// takes it, and no dialog appears.
				response = "ClientProtocolException";
				return response;
			} catch (IOException e) {
				response = "IOException";
				return response;
			} catch (JSONException e) {
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		protected void onPostExecute(String result) {
			if(result != null){
				try {
					JSONObject message_log = new JSONObject(result);
					// optBoolean gives false when isSetup is missing, so such a reply counts as
					// success.
					Boolean isSetup = message_log.optBoolean("isSetup");
					// seq must be stored before Mq_publish runs on the next lines, because the
					// command carries it.
					seq = message_log.optString("Seq");
					if(isSetup){
						AlertDialog.Builder builder = new AlertDialog.Builder(CloudRecSet.this);
						 getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED |LayoutParams.FLAG_TURN_SCREEN_ON |LayoutParams.FLAG_DISMISS_KEYGUARD |LayoutParams.FLAG_KEEP_SCREEN_ON);
						 builder.setTitle("系統通知");
						 builder.setMessage("目前有人正在設定中稍後再試");
						 builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
							   public void onClick(DialogInterface arg0, int arg1){}       
						   });
						 builder.show(); 
					}else {
						// The MQTT publish happens only when the server does not report a setup
						// already in progress.
						Mq_publish();
						AlertDialog.Builder builder = new AlertDialog.Builder(CloudRecSet.this);
						 getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED |LayoutParams.FLAG_TURN_SCREEN_ON |LayoutParams.FLAG_DISMISS_KEYGUARD |LayoutParams.FLAG_KEEP_SCREEN_ON);
						 builder.setTitle("系統通知");
						 builder.setMessage("已完成雲端儲存天數設定");
						 builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
							   public void onClick(DialogInterface arg0, int arg1){}       
						   });
						 builder.show(); 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
    	private Handler mHandler_mq_cloudrecset= new Handler(){
			public void handleMessage(Message msg) {
				String incoming=(String)msg.obj;
				if(myApp.debug)
					Log.i(" mHandler_mq_scheduleset",incoming) ;
				incoming.contains("Schedule");
			}
		};

    private Handler mHandler_cloudrecset = new Handler() {
		public void handleMessage(Message msg) {

			// Each message is "position,action", for example "2,add" or "2,mine". position indexes
			// Message_item, and the SaveDays of that row is read back as an int.
			String incoming=(String)msg.obj;
			String[] tempincoming = incoming.split(",");
			int pos = Integer.valueOf(tempincoming[0]);
			int result = Integer.valueOf(Message_item.get(pos).get("SaveDays").toString());
		
			if(tempincoming[1].contains("add")){//+1
				// When used days reach the total, add is refused. Every row is marked null_day, a
				// "no days left" dialog is shown, and the return skips the counter and label
				// updates.
				if((uesed_save_day-all_save_day) >= 0){
					for(int i=0; i<Message_item.size(); i++){
						Message_item.get(i).put("null_day", true);
					}
					cloudrecset_adapter.notifyDataSetChanged();
					 AlertDialog.Builder builder = new AlertDialog.Builder(CloudRecSet.this);
					 getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED |LayoutParams.FLAG_TURN_SCREEN_ON |LayoutParams.FLAG_DISMISS_KEYGUARD |LayoutParams.FLAG_KEEP_SCREEN_ON);
					 builder.setTitle("雲端錄影設定");
					 builder.setMessage("已無天數可以設定");
					 builder.setPositiveButton("確定", new DialogInterface.OnClickListener(){
						   public void onClick(DialogInterface arg0, int arg1){}       
					   });
					 builder.show(); 
						
					return;
				}
				// Worked example: total 10, used 9, row at 2 days. The add makes the row 3 and
				// used 10, and mode becomes 2 since the row is nonzero. The check below then sets
				// null_day on all rows, and the label shows 0 unassigned.
				result = result+1;
				uesed_save_day = uesed_save_day+1;
				Message_item.get(pos).put("SaveDays", result);
				if(result == 0){
					Message_item.get(pos).put("S3UploadMode", 1);
				}else{
					Message_item.get(pos).put("S3UploadMode", 2);
				}
			}else if(tempincoming[1].contains("mine")){//-1
				// Subtracting at zero only forces mode 1 and returns, so no counter changes and
				// the label is not redrawn.
				if(result==0){
					Message_item.get(pos).put("S3UploadMode", 1);
					return;
				}
				// One day goes back to the pool. A row that reaches 0 switches to mode 1, and any
				// other count keeps mode 2.
				result = result-1;
				uesed_save_day = uesed_save_day-1;
				Message_item.get(pos).put("SaveDays", result);
				if(result == 0){
					Message_item.get(pos).put("S3UploadMode", 1);
				}else{
					Message_item.get(pos).put("S3UploadMode", 2);
				}
			}
			// null_day is true on every row exactly when no days remain, and false otherwise.
			if((all_save_day-uesed_save_day)==0){
				for(int i=0; i<Message_item.size(); i++){
					Message_item.get(i).put("null_day", true);
				}
			}else{
				for(int i=0; i<Message_item.size(); i++){
					Message_item.get(i).put("null_day", false);
				}
			}
			text_save_day.setText("儲存總天數" + all_save_day +"天，未分配" + (all_save_day-uesed_save_day) +"天");
			
			cloudrecset_adapter.notifyDataSetChanged();
			
		}
	};
	
	
	private boolean checkInternet(){
        boolean reachable = false;
        // Treats the device as offline when there is no active network, or when it is not
        // connected or not available.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()){
        	reachable = false;
        }else if(!info.isAvailable()){
        	reachable = false;
        }else {
            Log.i("ping", "ping");
            int returnVal = 0;
        	// One ping with a one-second deadline. The calling thread waits for it, and only exit
        	// status 0 counts as reachable.
        	String cmd = "ping -c 1 -w 1 www.google.com";
    		Process process = null;        
            try {
                process = Runtime.getRuntime().exec(cmd);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                // If exec threw above, process is still null here and the wait is skipped.
                if (process != null) {
                    returnVal = process.waitFor();
                    process.destroy();
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if(returnVal==0){
                reachable = true;
            } else {
                reachable = false;
            }
            Log.i("reachable", String.valueOf(reachable));
        }
        return reachable;
	}
	public void Mq_publish(){
		///////////////////////////////publish to mqtt 
		String topic = "SH/"+myApp.ServiceID+"/reqTo/sc";
		JSONObject cmdobject = new JSONObject();
		try {
			cmdobject.put("Func", "SetParameterValues");
			cmdobject.put("Time",getTime());
			cmdobject.put("ReplyId",myApp.replyId);
			cmdobject.put("Seq",seq);
			JSONObject data = new JSONObject();
			
			JSONArray contectArray = new JSONArray();
			for (int i = 0; i < Message_item.size(); i++) {
				JSONObject temp = new JSONObject();
				// Code "4" builds the IPCamera parameter name and "d" the OutDoorIPCamera one. In
				// both, a mode of "1" sends Value 1 and any other mode sends 2.
				if(Message_item.get(i).get("AccessoryCode").equals("4")){
					temp.put("Name","Device."+"X_CHT_COM_Accessories."+"IPCamera."+Message_item.get(i).get("AccID")+".S3UploadMode");
					if(String.valueOf(Message_item.get(i).get("S3UploadMode")).equals("1")){
						temp.put("Value",1);
					}else{
						temp.put("Value",2);
					}
				}else if(Message_item.get(i).get("AccessoryCode").equals("d")){
					temp.put("Name","Device."+"X_CHT_COM_Accessories."+"OutDoorIPCamera."+Message_item.get(i).get("AccID")+".S3UploadMode");
					if(String.valueOf(Message_item.get(i).get("S3UploadMode")).equals("1")){
						temp.put("Value",1);
					}else{
						temp.put("Value",2);
					}
				}
				// A row with any other AccessoryCode still adds an empty object at its index, so
				// the array stays as long as Message_item.
				contectArray.put(i,temp);
			}
			data.put("ParameterList",contectArray);
			cmdobject.put("Data",data);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON is sent even if building it threw part way, so it may carry only the fields set
		// before the error.
		mqttService.publish(CloudRecSet.this,topic, cmdobject.toString());

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		IntentFilter iter = new IntentFilter();
    	// A fresh receiver for ACTION_CLOSE_SYSTEM_DIALOGS is registered on every resume and
    	// unregistered in onPause.
    	hbr = new KeyBroadcastReceiver();
    	iter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    	registerReceiver(hbr, iter);
    	// After a home-key return with no internet, the method returns early, which also skips the
    	// isCloseAll check at the end. If the MQTT client has dropped, the login flow starts with
    	// next set to "CloudRecSet".
    	if(myApp.is_home_key){
    		if(!checkInternet()){
    			Toast.makeText(CloudRecSet.this, "目前網路無連線，請稍後再試" ,Toast.LENGTH_SHORT).show();
    			return;
    		}else if(!MyApplication.mClient.isConnected()){
    			Log.d("cloudrecset_resume", "YYY") ;
    			Intent intent = new Intent();
    			intent.setClass(CloudRecSet.this, loginexe.class);
    		    intent.putExtra("next", "CloudRecSet");
    		    intent.putExtra("from", "loginUI");
    		    CloudRecSet.this.startActivity(intent);
    		}
    	}else if(!MyApplication.mClient.isConnected()){
    		Toast.makeText(CloudRecSet.this, "網路連線中，請稍後..." ,Toast.LENGTH_LONG).show();
    		Intent intent = new Intent(CloudRecSet.this, mqttService.class);
    		CloudRecSet.this.startService(intent);
    		
    	}
    	if(setexist.isCloseAll)//close all activities on this activity
   		 finish();
	}
	 @Override
	 public void onBackPressed(){
		super.onBackPressed();
		// Clears the home-key flag and saves it as "home_key" in the same preferences file.
		myApp.is_home_key=false;
		SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
  	 	SharedPreferences.Editor editor=pref.edit();
  	 	editor.putBoolean("home_key", myApp.is_home_key);
  	 	editor.commit();
	 }
	
}
