/*
 * Binds the rows of a schedule list, each with a title and an on/off switch button, reusing row
 * views through a tag holder. getView records each row's acc_mac value and normalised switch state
 * in position-indexed arrays. Tapping the switch reads those two values and posts the acc_mac
 * value followed by ",open" or ",close" as a Message with what 0. The handler is set by the static
 * setter and shared across instances.
 */
package com.galvonex.smarthome;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LV_sechedule_baseadapter extends BaseAdapter{
	private Context mContext;
	private static Handler mHandler_setstate;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mAppList;
	/**
	 * getView reads entry 0 as the title, entry 1 as the state text and entry 2 as the acc_mac
	 * value.
	 */
	private String [] keyString ;
	private int [] valueViewID; 
	private ItemView itemView;
	/**
	 * Both position-indexed arrays have a fixed 1000 slots and are never grown, so they hold
	 * positions 0 to 999.
	 */
	public String[] acc_mac = new String[1000];
	public boolean isUserChange = false;
	public String[] btn_schedulestate = new String[1000];
	int cid;
	String device_state;
	int connect_state;
	public int isUserClick;
	public LV_sechedule_baseadapter(Context c, ArrayList<HashMap<String, Object>> appList, int resource,
            String[] from, int[] to)
    {
		mAppList = appList;
		mContext = c;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = new String[from.length]; 
        valueViewID = new int[to.length];
        System.arraycopy(from, 0, keyString, 0, from.length);
        System.arraycopy(to, 0, valueViewID, 0, to.length);

	}
	public static void sethandler_menuclick(Handler mHandler2)
	{
		mHandler_setstate = mHandler2;
	}
	@Override
	public int getCount() {
		return mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String tv_title = null;
		HashMap<String, Object> appInfo = mAppList.get(position);
		if (appInfo != null) 
		{
			tv_title = (String) appInfo.get(keyString[0]);	
			device_state = (String)appInfo.get(keyString[1]);
			acc_mac[position] = (String)appInfo.get(keyString[2]);	
			// The raw state text is stored first; below, it is replaced by "100" or "0" only when
			// it contains "true" or "false", and otherwise stays as read.
			btn_schedulestate[position] = device_state;
		}
		
		
		// A recycled row already carries its holder in its tag, so only a new row is inflated and
		// has its views looked up.
		if (convertView != null)
		{
			itemView = (ItemView) convertView.getTag();		
		}
		else
		{	
			convertView = mInflater.inflate(R.layout.lv_sechedule, null);
			itemView = new ItemView();
			itemView.bc = (LinearLayout) convertView.findViewById(R.id.RL_schedulelist);
			itemView.tv_title = (TextView)convertView.findViewById(R.id.tv_schedule_desc);
			itemView.btn_onoff = (Button)convertView.findViewById(R.id.btn_schedule_onoff);
			convertView.setTag(itemView);
		}

		if(position%2 == 0 )
			itemView.bc.setBackgroundColor(0xfff6f6f6);
		else if(position%2 != 0)
			itemView.bc.setBackgroundColor(0xffffffff);
		itemView.tv_title.setText(tv_title);
		if(device_state != null ) {
			// "true" is checked first, so text containing both words counts as on.
			if(device_state.contains("true")){
				itemView.btn_onoff.setBackgroundResource(R.drawable.switch_on);
				btn_schedulestate[position] = "100";
			} else if (device_state.contains("false")){
				itemView.btn_onoff.setBackgroundResource(R.drawable.switch_off);
				btn_schedulestate[position] = "0";
			}
		}
    	itemView.btn_onoff.setOnClickListener(new btnonclick(position));
		return convertView;
	}
	private class ItemView
	{
		LinearLayout bc;
		TextView tv_title;
		Button btn_onoff;
	}
	
	class btnonclick implements View.OnClickListener
	{
		private int position;
	 
		btnonclick(int pos) {
			position = pos;
	
		}
		@Override
		public void onClick(View v) {
			
			
			v.getId();
			StringBuilder temp;
			temp = new StringBuilder();
			// Only the exact value "0" sends open; "100" or any raw text left in place sends
			// close, so acc_mac "A1" in state "0" sends "A1,open".
			if(btn_schedulestate[position].equals("0")){
				temp.append(acc_mac[position]+",open");			
			}else
				temp.append(acc_mac[position]+",close");
			Message m = Message.obtain(mHandler_setstate, 0, temp.toString());
			m.sendToTarget();
		}		 
	 }

}
