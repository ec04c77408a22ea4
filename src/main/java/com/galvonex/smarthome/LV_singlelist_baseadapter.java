/*
 * A list adapter that draws one row per device from a list of maps. Each getView call reads the
 * row's values through six keys, stores the per-position values in public parallel arrays, and
 * builds a new row view. Each row shows either a switch button or a small icon, chosen by the
 * device type and connection state. Click listeners made in getView read those arrays by position
 * when clicked and post command strings to the static handler, so sethandler_menuclick must be
 * called before any row is clicked.
 */
package com.galvonex.smarthome;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LV_singlelist_baseadapter extends BaseAdapter{

	/**
	 * These parallel arrays are indexed by list position and filled by getView, so a position of
	 * 1000 or more throws ArrayIndexOutOfBoundsException.
	 */
	public String[] acc_mac = new String[1000];
	/**
	 * Starts as the row's raw state text, then for type-2 rows is overwritten with "100" or "0";
	 * btnonclick compares it with "0" to choose open or close.
	 */
	public String[] btn_devicestate = new String[1000];
	public String[] acc_code = new String[1000];
	public int[] connectstate = new int[1000];
	/**
	 * Static, so every adapter instance posts to the same handler, the one most recently set.
	 */
	private static Handler mHandler_setstate;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mAppList;
	private String[] keyString;
	private int[] valueViewID;
	/**
	 * cid and device_state are overwritten by each getView call, so they only ever hold the last
	 * rendered row's values.
	 */
	int cid = 0;
	private ItemView Itemview;
	private Context context;
	String device_state;
	public boolean isUserChange = true;
	public int isUserClick;
	public static void sethandler_menuclick(Handler h){
		mHandler_setstate = h;
	}

	/**
	 * The key order in from is fixed: 0 type (Integer), 1 title, 2 state text, 3 mac, 4 connection
	 * state (Integer), 5 code; the row layout is always lv_singlelist_2.
	 */
	public LV_singlelist_baseadapter(Context c, ArrayList<HashMap<String, Object>> appList , int resource,    
			String[] from, int[] to) {    
		mAppList = appList;    
		context = c;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		keyString = new String[from.length];    
		valueViewID = new int[to.length];    
		// Copying keeps later changes to the caller's arrays from altering the key mapping.
		System.arraycopy(from, 0, keyString, 0, from.length);    
		System.arraycopy(to, 0, valueViewID, 0, to.length);

	}

	public int getCount() {    
		return mAppList.size();    
	} 

	public Object getItem(int position) {    
		return mAppList.get(position);    
	}    

	public long getItemId(int position) {    
		return position;    
	}    

	private class ItemView{    
		TextView tv_title;
		TextView tv_device_state;
		Button btn_onoff;
		ImageView iv_lowerpower;
		RelativeLayout bc;
	}  

	public View getView(final int position, View convertView, ViewGroup parent) {    
		String tv_title = null;
		HashMap<String, Object> appInfo = null;  
		appInfo = mAppList.get(position); 


		if (appInfo != null) {    
			// A missing key or a value of the wrong type here fails with a NullPointerException or
			// ClassCastException.
			cid = (Integer) appInfo.get(keyString[0]);
			tv_title = (String)appInfo.get(keyString[1]);
			device_state = (String)appInfo.get(keyString[2]);
			acc_mac[position] = (String)appInfo.get(keyString[3]);
			connectstate[position] = (Integer)appInfo.get(keyString[4]);
			Log.i("connectstate",String.valueOf(connectstate[position]));
			btn_devicestate[position] = device_state;
			acc_code[position] = (String)appInfo.get(keyString[5]);
		} 
		Itemview = new ItemView();
		// convertView is ignored and a fresh row is inflated on every call, so each listener is
		// bound only to the position it was built for.
		convertView = mInflater.inflate(R.layout.lv_singlelist_2, null);
		Itemview.iv_lowerpower = (ImageView) convertView.findViewById(R.id.iv_lowpower);
		Itemview.iv_lowerpower.setOnClickListener(new ivonclick(position));
		Itemview.iv_lowerpower.setBackgroundDrawable(Itemview.iv_lowerpower.getResources().getDrawable(R.drawable.state_01));
		Itemview.btn_onoff = (Button) convertView.findViewById(R.id.btn_onoff);
		Itemview.btn_onoff.setOnClickListener(new btnonclick(position));
		if(cid==2){
			Itemview.iv_lowerpower.setVisibility(View.INVISIBLE);
			Itemview.btn_onoff.setVisibility(View.VISIBLE);
		}
		else{
			Itemview.btn_onoff.setVisibility(View.INVISIBLE);
		}
		Itemview.bc = (RelativeLayout) convertView.findViewById(R.id.RL_singlelist);
		Itemview.tv_title = (TextView) convertView.findViewById(R.id.tv_devicename);
		Itemview.tv_device_state = (TextView) convertView.findViewById(R.id.tv_devicestate);
		convertView.setTag(Itemview);
		// Rows alternate colours: even positions get light grey (#f6f6f6), odd positions get
		// white.
		if(position%2==0)
			Itemview.bc.setBackgroundColor(Color.parseColor("#f6f6f6"));
		else if(position%2!=0)
			Itemview.bc.setBackgroundColor(Color.parseColor("#ffffff"));
		// This block decides the final visibility and overrides the earlier cid check. For type 2,
		// a connection state of -1 shows the icon and anything else shows the switch. For other
		// types, 0 or -1 shows the icon, while 1 or more hides both.
		if(cid==2){
			if(connectstate[position]==-1){
				Itemview.btn_onoff.setVisibility(View.INVISIBLE);
				Itemview.iv_lowerpower.setVisibility(View.VISIBLE);
			}
			else{
				Itemview.iv_lowerpower.setVisibility(View.INVISIBLE);
				Itemview.btn_onoff.setVisibility(View.VISIBLE);
			}
		}
		else{
			if(connectstate[position]<1){
				Itemview.iv_lowerpower.setVisibility(View.VISIBLE);
				Itemview.btn_onoff.setVisibility(View.INVISIBLE);
			}
			else{ 
				Itemview.btn_onoff.setVisibility(View.INVISIBLE);
				Itemview.iv_lowerpower.setVisibility(View.INVISIBLE);
			}
		}
		Itemview.tv_title.setText(tv_title);
		Itemview.tv_device_state.setText(device_state);
		// The state text picks the switch image. A text with the first two markers becomes "100"
		// and one with the other two becomes "0". Text matching neither keeps its raw value, which
		// later sends close.
		if(cid==2){
			if(device_state.contains("開啟")||device_state.contains("警示中")){
				Itemview.btn_onoff.setBackgroundResource(R.drawable.switch_on);
				btn_devicestate[position] = "100";
			}

			else if(device_state.contains("關閉")||device_state.contains("待命中")){
				Itemview.btn_onoff.setBackgroundResource(R.drawable.switch_off);
				btn_devicestate[position] = "0";
			}

		}
		return convertView;    
	}  

	class ivonclick implements View.OnClickListener{
		private int position;
		ivonclick(int pos){
			position = pos;
		}
		/**
		 * Posts "NoPower,<code>,<mac>" with what=0 to the shared handler.
		 */
		public void onClick(View v) {
			v.getId();
			String mac = "NoPower,"+acc_code[position]+","+acc_mac[position];
			Message msg_setstate = Message.obtain(mHandler_setstate,0,""+mac);
			msg_setstate.sendToTarget();
		}

	}    
	class btnonclick implements View.OnClickListener{
		private int position;
		btnonclick(int pos){
			position = pos;
		}
		public void onClick(View v) {
			v.getId();
			StringBuilder sb = new StringBuilder();
			// For example, a row whose state was rewritten to "0" sends "Operation,<mac>,open";
			// "100" or any other text sends close.
			if(btn_devicestate[position].equals("0")){
				sb.append("Operation,"+acc_mac[position]+","+"open");
			}
			else {
				sb.append("Operation,"+acc_mac[position]+","+"close");
			}

		
			Message msg_setstate = Message.obtain(mHandler_setstate,0,sb.toString());
			msg_setstate.sendToTarget();
		}
	}

}
