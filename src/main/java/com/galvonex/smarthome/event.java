/*
 * Lists home events for a chosen date range and opens a video screen for a tapped event. On
 * creation it queries today's range. The date pickers rewrite the range, and two buttons rerun the
 * GetEvents task against the getEvents or getVideoEvents endpoint named in the eventapi field. The
 * task turns the JSON reply into row maps in Events_item and binds them to a new list adapter,
 * whose row taps come back through mHandler_event and start event_video. onResume restores the
 * MQTT session or sends the user to login, and a new access token reruns the current query.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class event extends Activity implements XAuthHelper.OnTokenCatchListener {
	EditText mstart_edt1, mend_edt2;
	TextView tv_event_privacy, tv_nodata;
	Button mstart_date, mend_date, btn_allevent, btn_videoevent, btn_event_logout;
	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to a picker with its own listener.
	 */
	static final int START_DATE_DIALOG_ID = 0;
	static final int END_DATE_DIALOG_ID = 1;
	/**
	 * Seed values for a picker, filled by the click handlers just before showDialog; the listeners
	 * write the picked month and day back here.
	 */
	private int year, month, day;
	private KeyBroadcastReceiver hbr;
	MyApplication myApp = null;
	public String responseString = null;
	ListView lv_eventlist;
	/**
	 * Backing list for the adapter; each successful GetEvents reply clears it and refills it with
	 * one map per event, keyed by the names the adapter is given.
	 */
	public ArrayList<HashMap<String, Object>> Events_item = new ArrayList<HashMap<String, Object>>();
	/**
	 * Shared by GetEvents and GetEventsFiles; each doInBackground replaces them, so they hold the
	 * last request started.
	 */
	public HttpClient httpclient = null;
	public HttpGet httpget = null;
	public HttpResponse res_DeviceList = null;
	public LV_eventlist_baseadapter eventlist_adapter = null;
	/**
	 * Query bounds sent as BeginTime and EndTime, in the form yyyy-M-d%2000:00:00, where %20 is
	 * the URL-encoded space before the time.
	 */
	String Start_Date = null;
	String End_Date = null;
	/**
	 * Plain yyyy-M-d forms of the same bounds, parsed only to compare start against end.
	 */
	String Start_Date2 = null;
	String End_Date2 = null;
	Calendar cal;
	public static final String FILENAME = "gcm_regsiter_id";
	/**
	 * Endpoint name read by GetEvents while it builds the URL; it also decides whether every row
	 * is marked as video.
	 */
	String eventapi = "getEvents";
	/**
	 * Fields of the last tapped row, kept so GetEventsFiles can pass them on to event_video.
	 */
	String eo_time, eo_device, eo_status, eo_eventtype;
	private String noId = "NOREGISTER";
	String device_id = null;
	
	private XAuthHelper mHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);
		myApp = (MyApplication) getApplication();
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		lv_eventlist = (ListView) findViewById(R.id.lv_eventlist);
		tv_nodata=(TextView) findViewById(R.id.tv_nodata);
		mstart_edt1=(EditText) findViewById(R.id.editText1);
		mend_edt2=(EditText)findViewById(R.id.editText2);
		// The helper reports a new token through onTokenCatchListener, which reruns the current
		// query.
		mHelper = new XAuthHelper(myApp.u1, myApp.p1, getApplicationContext());
		mHelper.setOnTokenCatchListener(this);
		myApp.is_home_key = false;
		// TYPE_NULL keeps the soft keyboard away from these fields, so a tap only opens the date
		// picker.
		mstart_edt1.setInputType(InputType.TYPE_NULL);
		mend_edt2.setInputType(InputType.TYPE_NULL);
		
		tv_event_privacy =(TextView) findViewById(R.id.tv_event_annu22);
		tv_event_privacy.setOnClickListener(new TextView.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(event.this, aboutPrivacy.class);
				startActivity(intent);
			}
		});
		mstart_date = (Button) findViewById(R.id.startdate);
		mend_date = (Button) findViewById(R.id.enddate);
		btn_allevent = (Button) findViewById(R.id.btn_allevent);
		btn_videoevent = (Button) findViewById(R.id.btn_videoevent);
		// 預設查詢今天的事件
		initSearchEvent();
		btn_event_logout = (Button) findViewById(R.id.btn_event_logout);
		// 登出
		btn_event_logout.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Logging out blanks ps1, zeroes the device counters and the GCM flag,
					// disconnects MQTT and opens the login screen.
					SharedPreferences pref = getApplicationContext()
					.getSharedPreferences(FILENAME, MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("ps1", "");
					editor.putInt("numOfBuzzer", 0);// 聲光警報器
					editor.putInt("numOfPower", 0);// 智慧開關
					editor.putInt("numOfmosi", 0);// 監控器
					editor.putInt("numOfDetectSensor", 0);// 偵測感應器
					editor.putInt("numOfCamera", 0);// 攝影機
					editor.putInt("numOfMotionSensor", 0);// 動作感測器 
					editor.putBoolean("Smarthome_GCM", false);
					editor.commit();
					mqttService.disconnect();
					Intent intent = new Intent();
					intent.setClass(event.this, loginUI.class);
					startActivity(intent);
					
		   }
		});
		// 點選開始日期編輯
		mstart_edt1.setOnClickListener(new EditText.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);

				// Activity-managed dialogs are built once per id by onCreateDialog and reused
				// afterwards, so these seed values affect only the first showing.
				showDialog(START_DATE_DIALOG_ID);
			}
		});
		// 點選結束日期編輯
		mend_edt2.setOnClickListener(new EditText.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Unlike the start handler, this keeps the Calendar in the cal field.
				cal = Calendar.getInstance();
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				day = cal.get(Calendar.DAY_OF_MONTH);

				showDialog(END_DATE_DIALOG_ID);
			}
		});

		// 點選開始日期按鈕
		mstart_date.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
				showDialog(START_DATE_DIALOG_ID);
			}
		});
		// 點選結束日期按鈕
		mend_date.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				cal = Calendar.getInstance();
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				day = cal.get(Calendar.DAY_OF_MONTH);

				showDialog(END_DATE_DIALOG_ID);
			}
		});
		
		// 點看全部事件
		btn_allevent.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the task runs because GetEvents reads the endpoint from this field,
				// not from parm.
				eventapi = "getEvents";
				String[] parm = null;
				// A query needs both bounds. checkInternet runs a ping first, so a click can wait
				// up to about a second before the task starts.
				if (Start_Date != null && End_Date != null) {
					parm = new String[] { Start_Date, End_Date, eventapi };
					if (checkInternet()) {
						new GetEvents().execute(parm);
					} else {
						Toast.makeText(event.this,"目前網路無連線，請稍後再試！", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "請輸入日期!!",
					Toast.LENGTH_LONG).show();
				}
			}
		});
		// 點看影音event
		btn_videoevent.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the all-events button; with this endpoint, onPostExecute marks
				// every row as video.
				eventapi = "getVideoEvents";
				String[] parm = null;
				if (Start_Date != null && End_Date != null) {
					parm = new String[] { Start_Date, End_Date, eventapi };
					if (checkInternet()) {
						new GetEvents().execute(parm);
					} else {
						Toast.makeText(event.this,"目前網路無連線，請稍後再試！", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "請輸入日期!!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});		
	}
  
    /**
     * Start picker: rebuilds both start strings from the picked date. For example, monthOfYear 2
     * and day 5 give Y-3-5, because Calendar months count from 0.
     */
    private DatePickerDialog.OnDateSetListener dataSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			month = monthOfYear;
			day = dayOfMonth;
			mstart_edt1.setText(year + "-" + (month + 1) + "-" + day);
			Start_Date = year + "-" + (month + 1) + "-" + day + "%2000:00:00";
			Start_Date2 = year + "-" + (month + 1) + "-" + day;
			// java.sql.Date.valueOf accepts one-digit months and days, so the unpadded strings
			// compare correctly; End_Date2 was set by initSearchEvent. The check only shows a
			// warning, and Start_Date keeps the new value either way.
			Date d1=java.sql.Date.valueOf(Start_Date2);
		    Date d2=java.sql.Date.valueOf(End_Date2);
			if (d1.after(d2)){  
			 Toast.makeText(event.this,"開始時間應早於結束時間喔", Toast.LENGTH_SHORT).show();	
			 }else{
			if(myApp.debug) Log.i("d1<d2","這樣OK");
			 }
		}
	};
	// 結束日期的onDateSetListener
	private DatePickerDialog.OnDateSetListener endSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			month = monthOfYear;
			day = dayOfMonth;
			mend_edt2.setText(year + "-" + (month + 1) + "-" + day);
			End_Date = year + "-" + (month + 1) + "-" + day + "%2023:59:00";
			End_Date2 = year + "-" + (month + 1) + "-" + day;
			Date d1=java.sql.Date.valueOf(Start_Date2);
		    Date d2=java.sql.Date.valueOf(End_Date2);
			// Equal dates pass, since after is false for the same day.
			if (d1.after(d2)){  
			 Toast.makeText(event.this,"結束時間應晚於開始時間喔", Toast.LENGTH_SHORT).show();	
			}else{
			 if(myApp.debug) Log.i("d1<d2","這樣OK");
		    }
		}
	};

	/**
	 * Builds a picker seeded with the year, month and day fields; any id other than the two
	 * constants returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case START_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, dataSetListener, year, month,
					day);
			break;
		case END_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, endSetListener, year, month,
					day);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		
	}

	// 以今天的日期為預設，顯示預設查詢資料
	public void initSearchEvent() {
		eventapi = "getEvents";
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String Date_temp = sDateFormat.format(new java.util.Date());
		Start_Date = Date_temp + "%2000:00:00";
		End_Date = Date_temp + "%2023:59:00";
		String[] parm = new String[] { Start_Date, End_Date, eventapi };
		mstart_edt1.setText(Date_temp);
		mend_edt2.setText(Date_temp);
		Start_Date2 = Date_temp;
		End_Date2 = Date_temp;
		// A failed request leaves the list as it was, because onPostExecute returns on a null
		// result.
		new GetEvents().execute(parm);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Registers the receiver that onPause unregisters, then restores the MQTT session. The
	 * home_key preference, default true, picks the branch. Both branches open loginexe when there
	 * is no client and restart mqttService when the client is disconnected, but the true branch
	 * checks the network first.
	 */
	@Override  
    protected void onResume() {  
        super.onResume();  
	    IntentFilter iter = new IntentFilter();  
	    hbr = new KeyBroadcastReceiver();  
	    iter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);  
	    this.registerReceiver(hbr, iter);
	    SharedPreferences spref = getSharedPreferences("gcm_regsiter_id", Activity.MODE_PRIVATE);
	    myApp.is_home_key = spref.getBoolean("home_key", true);
	    Log.i("myApp.is_home_key",String.valueOf(myApp.is_home_key));
	   if(myApp.is_home_key){
		if (!checkInternet()){
		  Toast.makeText(this,"目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
		  // This early return also skips the isCloseAll check at the end.
		  return;
		}
		else {
		if (MyApplication.mClient == null){
			    Log.d("event_resume 111", "YYY");
				Intent intent = new Intent();
				intent.setClass(this, loginexe.class);
				intent.putExtra("next", "event_video");
				intent.putExtra("from", "MainActivity");
				startActivity(intent);
				
		   }else if (!MyApplication.mClient.isConnected()){
			 Log.i("MQTT", "mClient not null but disconnect");
			 Toast.makeText(this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
			Intent intent_service = new Intent(this, mqttService.class);
			startService(intent_service);
		  }	
		}
	   }else{
			if (MyApplication.mClient == null){
			   Log.i("MQTT", "mClient is null");
			   Log.d("event_resume 222", "YYY");
			   Intent intent = new Intent();
			   intent.setClass(this, loginexe.class);
		       intent.putExtra("next", "event_video");
			   intent.putExtra("from", "MainActivity");
			   startActivity(intent);
			 }else if (!MyApplication.mClient.isConnected()){
				Toast.makeText(this, "網路連線中，請稍後...", Toast.LENGTH_SHORT).show();
				Intent intent_service = new Intent(this, mqttService.class);
				startService(intent_service);
			   }	
		   }
	   // Closes this screen when isCloseAll is set, after the session handling above has run.
	   if(setexist.isCloseAll == true) this.finish();
    }  
	
	/**
	 * Fetches the event list off the UI thread and rebuilds the list on it. parms[0] and parms[1]
	 * are the bounds; the endpoint comes from eventapi as read on the worker thread.
	 */
	private class GetEvents extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... parms) {
			httpclient = new DefaultHttpClient();
			// The bounds already hold %20 for their space, so unlike GetEventsFiles this URL needs
			// no further encoding.
			httpget = new HttpGet(myApp.Gatewayip + "/SmartHomeWS/APP/"
					+ eventapi + "?ServiceID=" + myApp.ServiceID
					+ "&Count=1000&BeginTime=" + parms[0] + "&EndTime="
					+ parms[1] + "&AccessToken=" + myApp.access_token);

			res_DeviceList = null;
			try {
				res_DeviceList = httpclient.execute(httpget);
				if(myApp.debug) Log.i("Messahe LOG", res_DeviceList.toString());
			} catch (UnknownHostException e) {
				if(myApp.debug) Log.i("GetMessageLog", "doGet UnknownHostException");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}

			// If execute threw, res_DeviceList is null and there is nothing to read.
			responseString = null;
			if (res_DeviceList == null) return null;
			try {
				if(myApp.debug) Log.i("read_GetEvents", res_DeviceList
						.getStatusLine().toString());
				// Reads the body as UTF-8 whatever the status code, so an error reply is returned
				// like any other.
				responseString = EntityUtils.toString(res_DeviceList
						.getEntity(), "utf-8");
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return responseString;
		}

		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {

			// a failed request has no reply to show
			if (result == null) return;
			try {
				if(myApp.debug) Log.i("event list", result);
				// A reply with a Result key has no event list. Code 1006 shows the access-denied
				// toast and any other code the no-data toast; the emptied list is still bound
				// below, so old rows disappear.
				JSONObject message_log = new JSONObject(result);
				// 沒資料時
				// 1006:拒絕存取
				if (message_log.has("Result")) {
					Events_item.clear();
					int res = message_log.getInt("Result");
					if (res == 1006) {
						Toast.makeText(event.this, "拒絕存取", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(event.this, "查無資料", Toast.LENGTH_SHORT)
								.show();
					}
				} else {

					JSONArray msglist = message_log.getJSONArray("Events");
					Events_item.clear();
					HashMap<String, Object> map;
					// Each event becomes one map. optString gives an empty string for an absent
					// key, so absent fields show as blanks rather than throwing.
					for (int i = 0; i < msglist.length(); i++) {
						map = new HashMap<String, Object>();
						JSONObject emessage = msglist.getJSONObject(i);
						String EventTime = emessage.optString("EventTime")
								.toString();
						String EventMsg = emessage.optString("EventMsg")
								.toString();
						String ReadFlag = emessage.optString("ReadFlag")
								.toString();
						String EventLevel = emessage.optString("EventLevel")
								.toString();
						String AccDesc = emessage.optString("AccDesc")
								.toString();
						boolean isVideo = emessage.optBoolean("isVideo");
						String EventType= emessage.optString("EventType");
						String acccode=emessage.optString("AccessoryCode");
						String accid=emessage.optString("AccID");
						// The video endpoint forces the video flag on, whatever isVideo says in
						// the reply.
						if (eventapi.contains("getVideoEvents")){
							isVideo = true;
						}
						map.put("EventTime", EventTime);
						map.put("EventMsg", EventMsg);
						map.put("AccDesc", AccDesc);
						map.put("ReadFlag", EventType);
						if (isVideo) {
							map.put("isVideo", 1);
						} else {
							map.put("isVideo", 0);
						}
						map.put("EventType", EventType);
						// Code and id joined by a comma, matching the tail of the comma-split
						// string that mHandler_event reads.
						map.put("AccCode_ID", acccode + "," + accid);
						
						// Maps the level to an icon: 0 or 1 gives state_01, 9 gives state_02, 2
						// gives state_03, and any other value, including an empty one, falls back
						// to state_01.
						if (EventLevel.equals("1")||EventLevel.equals("0")) {
							map.put("EventLevel", R.drawable.state_01);
						} else if (EventLevel.equals("9")) {
							map.put("EventLevel", R.drawable.state_02);
						} else if(EventLevel.equals("2")){				 
							map.put("EventLevel", R.drawable.state_03);
						}else{
							map.put("EventLevel", R.drawable.state_01);
						}
						// Index i always equals the current size, since the list was cleared
						// before the loop.
						Events_item.add(i, map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Also reached after a JSONException. The list then holds the rows added before it, or
			// the previous rows if parsing failed before the clear.
			eventlist_adapter = new LV_eventlist_baseadapter(
					getApplicationContext(), Events_item,
					R.layout.lv_eventlist, new String[] { "EventTime",
							"EventMsg", "AccDesc", "ReadFlag", "EventLevel","isVideo", "EventType", "AccCode_ID"},
					new int[] { R.id.tv_eventtime,
							R.id.iv_eventstates });
			// Row taps are posted to mHandler_event, which is registered on the adapter class
			// before the list is bound.
			LV_eventlist_baseadapter.sethandler_menuclick(mHandler_event);
			lv_eventlist.setAdapter(eventlist_adapter);
		}

	}

		/**
		 * Takes a row's comma-separated string from msg.obj and opens event_video with its fields.
		 * The string needs at least six fields in the order of the comment below; fewer throws on
		 * the index, and a comma inside a field shifts the rest.
		 */
		private Handler mHandler_event = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String receiver = (String) msg.obj;		
			if(myApp.debug) Log.i("mHandler_event", receiver);
			if (!checkInternet()) {
			  Toast.makeText(event.this,"目前網路無連線，請稍後再試", Toast.LENGTH_SHORT).show();
			}else{
			// time,device,status,eventtype,AccessoryCode,AccID
			String[] eventobj = receiver.split(",");
			// The first four fields are also kept in the eo_ fields for GetEventsFiles.
			eo_time = eventobj[0];
			eo_device = eventobj[1];
			eo_status = eventobj[2];
			eo_eventtype = eventobj[3];

			Intent intent = new Intent();
			intent.setClass(event.this, event_video.class);
			Bundle extras = new Bundle();
			// 將資料們設置好再放入bundle內最後再將Bundle放入intent之內。
			extras.putString("time", eo_time);
			extras.putString("device", eo_device);
			extras.putString("status", eo_status);
			extras.putString("eventtype", eo_eventtype);
			extras.putString("AccessoryCode", eventobj[4]);
			extras.putString("AccID", eventobj[5]);
			intent.putExtras(extras);
			startActivity(intent);
		  }
			
		}
	};

		/**
		 * Asks for the recorded-video list of one event, given by time, accessory code and id in
		 * parms, and passes the raw JSON to event_video.
		 */
		private class GetEventsFiles extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... parms) {
				httpclient = new DefaultHttpClient();
				String urlstring = myApp.Gatewayip
						+ "/SmartHomeWS/APP/getHistVideoListV2?"
						+ "ServiceID=" + myApp.ServiceID + "&EventTime="
						+ parms[0] + "&AccessoryCode=" + parms[1] + "&AccID="
						+ parms[2] + "&AccessToken=" + myApp.access_token;
				// Encodes spaces, such as the one in an event time, because HttpGet's URI parsing
				// rejects a raw space.
				urlstring = urlstring.replaceAll(" ", "%20");
				httpget = new HttpGet(urlstring);

				res_DeviceList = null;
				try {
					res_DeviceList = httpclient.execute(httpget);
					if(myApp.debug) Log.i("Messahe LOG", res_DeviceList.toString());
				} catch (UnknownHostException e) {
					if(myApp.debug) Log.i("GetMessageLog", "doGet UnknownHostException");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
				}

				responseString = null;
				if (res_DeviceList == null) return null;
				try {
					if(myApp.debug) Log.i("read_GetEventsFiles", res_DeviceList
							.getStatusLine().toString());
					responseString = EntityUtils.toString(res_DeviceList
							.getEntity(), "utf-8");
					if(myApp.debug) Log.i("responseString", responseString);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return responseString;
			}

			protected void onProgressUpdate(Integer... values) {
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) return;
				try {
					// Parsed only to check that the reply is JSON; on a JSONException no screen
					// opens. The unparsed string goes to event_video as jsobject.
					JSONObject message_log = new JSONObject(result);
					Intent intent = new Intent();
					intent.setClass(event.this, event_video.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					Bundle extras = new Bundle();
					// 將資料們設置好再放入bundle內最後再將Bundle放入intent之內。
					extras.putString("time", eo_time);
					extras.putString("device", eo_device);
					extras.putString("status", eo_status);
					extras.putString("eventtype", eo_eventtype);
					extras.putString("jsobject", result);
					intent.putExtras(extras);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
		
		   /**
		    * Reports reachability. It returns false when there is no active network, or the
		    * network is not connected or not available; otherwise one ping with a one-second
		    * deadline decides. It blocks the calling thread, which for the buttons, the handler
		    * and onResume is the UI thread.
		    */
		   private boolean checkInternet() {
			   ConnectivityManager conManager =
		          (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		          NetworkInfo networkinfo = conManager.getActiveNetworkInfo();
		          if (networkinfo == null || !networkinfo.isConnected()) {
		          return false;
		          }
		          if (!networkinfo.isAvailable()){
		              return false;
		              }
		          else {
		              Log.i("ping","ping");
		              Runtime runtime = Runtime.getRuntime();
		              Process proc = null;
		              try {
		                   proc = runtime.exec("ping -c 1 -w 1 www.google.com");
		                  } catch (IOException e) {
		                         e.printStackTrace();
		                  }
		              // If exec failed, proc stays null and the wait is skipped.
		              int mExitValue = 0;
		              try {
		                   if (proc != null) {
		                       mExitValue = proc.waitFor();
		                       proc.destroy();
		                   }
		                  } catch (InterruptedException e) {
		                        e.printStackTrace();
		                 }
		              boolean result = (mExitValue==0)?true:false;
		              Log.i("reachable", String.valueOf(result));
		              return result;
		          }
		 }
	
	/**
	 * Unregisters the receiver registered in onResume, so there is one registration per resume.
	 */
	@Override
	protected void onPause() {
	  super.onPause();
	  System.out.println("I get out, myBroadCastReceiver註銷了!");  
	  unregisterReceiver(hbr);   
	}
	
    /**
     * Records that the user left with Back, so the next onResume takes the home_key false branch,
     * which skips the network check.
     */
    @Override   
    public void onBackPressed() {   
      super.onBackPressed();   
      myApp.is_home_key = false;
      SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.putBoolean("home_key", myApp.is_home_key); 
      editor.commit();
    }
    
	/**
	 * Token callback registered in onCreate: stores the token for later URLs and reruns the
	 * current bounds and endpoint.
	 */
	@Override
	public void onTokenCatchListener(String token, String tockenSecret,
			String verifyStatusCode, String verifyResponse) {
		Log.i("single ", "onTokenCatchListener");
		myApp.access_token = token;
		String[] parm = new String[] { Start_Date, End_Date, eventapi };
		new GetEvents().execute(parm);
	}
	
}
