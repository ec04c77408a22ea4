/*
 * Binds the rows of an event list from a list of key-value maps into a freshly inflated row
 * layout. Each row shows a status icon, its time and text, and a video icon for video events. As
 * getView binds each row, it also stores a comma-joined text record for that position in key_time.
 * Tapping the row's video icon later reads that record and posts it as a Message with what 0 to
 * the handler installed through the static setter, which all instances share.
 */
package com.galvonex.smarthome;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LV_eventlist_baseadapter extends BaseAdapter{
	private Context mContext;
	private static Handler mHandler_event;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mAppList;
	/**
	 * Copy of the constructor's from array; getView reads entries 0, 1, 2 and 4 to 7, so it needs
	 * at least eight keys, and entry 3 is not read.
	 */
	private String [] keyString ;
	private int [] valueViewID; 
	private ItemView itemView;
	/**
	 * One record per row position, filled by getView; the array grows with the list.
	 */
	public String[] key_time = new String[1000];
	/**
	 * These hold the values of the row most recently bound in getView, not per-row state.
	 */
	String event_type;
	String event_time;
	String event_message;
	String event_desc;
	int event_status;
	int isVideo;
	String [] temp;
	public boolean isUserChange = true;
	public LV_eventlist_baseadapter(Context c, ArrayList<HashMap<String, Object>> appList, int resource,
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
	/**
	 * The field is static, so the handler set here serves every instance of this adapter and must
	 * be set before a video icon is tapped.
	 */
	public static void sethandler_menuclick(Handler mHandler2)
	{
		mHandler_event = mHandler2;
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
		HashMap<String, Object> appInfo = mAppList.get(position);
		if (appInfo != null) 
		{
			event_time = (String) appInfo.get(keyString[0]);	
			event_message = (String)appInfo.get(keyString[1]);
			event_desc = (String)appInfo.get(keyString[2]);	
			event_status = (Integer)appInfo.get(keyString[4]);
			isVideo = (Integer) appInfo.get(keyString[5]); 
			event_type =  (String)appInfo.get(keyString[6]); 
			// With the initial 1000 slots, a list of 1200 maps grows the array to 1200 before
			// position 1199 is written; smaller lists leave it as is.
			if (key_time.length < mAppList.size()) key_time = Arrays.copyOf(key_time, mAppList.size());
			// Record fields in order are time, description, message, type, then the value under
			// the eighth key, all joined by commas.
			key_time[position] = event_time + "," + event_desc + "," + event_message + "," + event_type + "," + (String)appInfo.get(keyString[7]); 
		}
		
		
		// A new row is inflated on every call, so the passed-in convertView is never reused and
		// each row gets a new listener.
		convertView = mInflater.inflate(R.layout.lv_eventlist, null);
		itemView = new ItemView();
		itemView.bc = (RelativeLayout)convertView.findViewById(R.id.bg_relative);
			itemView.iv_event_state = (ImageView)convertView.findViewById(R.id.iv_eventstates);
			itemView.tv_event_time = (TextView)convertView.findViewById(R.id.tv_eventtime);
			itemView.iv_event_isVideo = (ImageView)convertView.findViewById(R.id.iv_isVideo);
		convertView.setTag(itemView);
		// Even positions get light grey and odd ones white, so position 3 is white.
		if(position%2 == 0 )
			itemView.bc.setBackgroundColor(0xfff6f6f6);
		else if(position%2 != 0)
			itemView.bc.setBackgroundColor(0xffffffff);

		// The status value read from the map is used directly as a drawable resource id.
		itemView.iv_event_state.setImageDrawable(itemView.iv_event_state.getResources().getDrawable( event_status));


		itemView.tv_event_time.setText(event_time+"\n"+event_desc+event_message);
		if(isVideo == 1) {
			itemView.iv_event_isVideo.setBackgroundResource(R.drawable.viewvideo);
		} else {
			itemView.iv_event_isVideo.setVisibility(View.INVISIBLE);
		}
    	// The listener captures this row's position so the click reads that row's record from
    	// key_time.
    	itemView.iv_event_isVideo.setOnClickListener(new btnonclick(position));
		return convertView;
	}
	private class ItemView
	{
		RelativeLayout bc;
		ImageView iv_event_state , iv_event_isVideo;
		TextView tv_event_time ,tv_event_message;
		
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
			String temp = key_time[position];	
			Message m = Message.obtain(mHandler_event, 0, ""+temp);
			m.sendToTarget();
		}		 
	 }

}
