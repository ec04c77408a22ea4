/*
 * Adapter for per-camera cloud recording settings. Each map gives an accessory code, an id, a
 * description, a day count and a Boolean, under the first, second, third, fourth and sixth keys.
 * Rows show a camera title and the day count between an add button and a minus button. Pressing
 * either posts "position,add" or "position,mine" to the handler set through sethandler_menuclick.
 * The Boolean greys the add button, and views are recycled through an ItemView tag.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LV_cloudrecset_baseadapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	private Context mContext;
	private String[] keyString;
	private int[] valueViewID;
	private ItemView itemView;
	private static Handler mHandler_setstate;

	public boolean isUserChange = false;

	public int isUserClick;
	int connect_state;
	String device_state;

	/**
	 * to check the state is null or not
	 */
	Boolean null_day = false;
	public String[] btn_schedulestate = new String[1000];
	int cid;


	public LV_cloudrecset_baseadapter(Context c,
			ArrayList<HashMap<String, Object>> appList, int resource,
			String[] from, int[] to) {
		mAppList = appList;
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = new String[from.length];
		valueViewID = new int[to.length];

		System.arraycopy(from, 0, keyString, 0, from.length);
		System.arraycopy(to, 0, valueViewID, 0, to.length);
	}

	public static void sethandler_menuclick(Handler mHandler2) {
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

		String AccessoryCode = null;
		String AccID = null;
		String AccDesc = null;
		String cam_day = null;
		HashMap<String, Object> appInfo = mAppList.get(position);

		if (appInfo != null) {
			AccessoryCode = (String) appInfo.get(keyString[0]);
			AccID = (String) appInfo.get(keyString[1]);
			AccDesc = (String) appInfo.get(keyString[2]);
			cam_day = String.valueOf((Integer) appInfo.get(keyString[3]));
			// Read from the sixth key; unboxing it below requires a non-null Boolean in every map.
			null_day = (Boolean) appInfo.get(keyString[5]);
		}


		// Recycled rows keep their old text, colours and listeners until these are overwritten
		// below.
		if (convertView != null) {
			itemView = (ItemView) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.lv_cloudrecset, null);
			itemView = new ItemView();

			itemView.bc = (RelativeLayout) convertView
					.findViewById(R.id.RL_cloudrecset);
			itemView.cam_title = (TextView) convertView
					.findViewById(R.id.cam_devicename);
			itemView.cam_day = (TextView) convertView
					.findViewById(R.id.cam_saveday);

			itemView.btn_add = (Button) convertView.findViewById(R.id.btn_add);
			itemView.btn_min = (Button) convertView.findViewById(R.id.btn_mine);
			convertView.setTag(itemView);
		}

		// Even positions are light grey and odd positions white, the reverse of the power list.
		if (position % 2 == 0) {
			itemView.bc.setBackgroundColor(0xFFF6F6F6);
			} else if (position % 2 != 0) {
				itemView.bc.setBackgroundColor(0xFFFFFFFF);
			}

		// When set, the add button turns grey and only the minus button stays orange; otherwise
		// both are orange.
		if(null_day){
			itemView.btn_add.setBackgroundColor(0xFFADADAD);
			itemView.btn_min.setBackgroundColor(0xFFF75000);
			
		}else{
			itemView.btn_add.setBackgroundColor(0xFFF75000);
			itemView.btn_min.setBackgroundColor(0xFFF75000);
		
		}
		
		 
		// Only codes "4" and "d" set a title; any other code leaves a recycled row's old title in
		// place.
		if (AccessoryCode != null) {
			if (AccessoryCode.equals("4")) {
				itemView.cam_title.setText("攝影機" + AccID + "@" + AccDesc);
			} else if (AccessoryCode.equals("d")) {
				itemView.cam_title.setText("戶外攝影機" + AccID + "@" + AccDesc);
			}
		}

		itemView.cam_day.setText(cam_day);
		// Listeners are replaced on each call, so a recycled row reports its current position.
		itemView.btn_add.setOnClickListener(new btnonclick(position));
		itemView.btn_min.setOnClickListener(new btnonclick(position));
		return convertView;
	}

	private class ItemView {
		RelativeLayout bc;
		TextView cam_title, cam_day;
		Button btn_min, btn_add;
	}

	class btnonclick implements View.OnClickListener {
		private int position;

		btnonclick(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			StringBuilder builder = new StringBuilder();
			// Branches on the pressed button's view id; any other id leaves the builder empty, and
			// an empty string is still sent.
			switch (v.getId()) {
			case R.id.btn_mine:
				builder.append(Integer.toString(position) + "," + "mine");
				break;

			case R.id.btn_add:
				builder.append(Integer.toString(position) + "," + "add");
				break;

			}
			// For position 3 and the minus button, the message object is "3,mine", sent with what
			// 0.
			Message msg_onclick = Message.obtain(mHandler_setstate,
					0, builder.toString());
			msg_onclick.sendToTarget();

		}
	}
}
