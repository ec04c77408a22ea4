/*
 * Adapter that turns a list of maps into rows showing a description and a reading. The description
 * is the map entry under the first key, and the second key holds the value. Descriptions
 * containing the temperature or humidity word carry a Double, shown to one decimal with °C or %;
 * others carry an Integer, shown as watts. Rows reuse recycled views through an ItemView tag and
 * alternate background shades.
 */
package com.galvonex.smarthome;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LV_Power_Thermo_baseadapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	private Context mContext;
	private String[] keyString;
	private int[] valueViewID;
	private ItemView itemView;
	private static Handler mHandler_setstate;
	public String[] acc_mac = new String[1000];

	public boolean isUserChange = true;
	/**
	 * getView fills these fields and reads them back in the same call, so a null map entry leaves
	 * the previous row's values on screen.
	 */
	String AccDesc,temp[];
	int Power_value;
	Double Therom_value;

	public LV_Power_Thermo_baseadapter(Context c,
			ArrayList<HashMap<String, Object>> appList, int resource,
			String[] from, int[] to) {
		mAppList = appList;
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		keyString = new String[from.length];
		valueViewID = new int[to.length];

		// Copying the arrays keeps later changes to the caller's arrays out of the adapter.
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

		HashMap<String, Object> appInfo = mAppList.get(position);

		if (appInfo != null) {
			
			AccDesc = (String) appInfo.get(keyString[0]);

			// The description decides the value's type: temperature and humidity entries must hold
			// a Double and all others an Integer, or the cast throws.
			if(AccDesc.contains("溫度")){
				Therom_value = (Double) appInfo.get(keyString[1]);
			}else if (AccDesc.contains("濕度")){
				Therom_value = (Double) appInfo.get(keyString[1]);
			}else{
				Power_value = (Integer) appInfo.get(keyString[1]);
			}

		}

		if (convertView != null) {
			itemView = (ItemView) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.lv_power, null);

			itemView = new ItemView();

			itemView.bg_relative = (RelativeLayout) convertView
					.findViewById(R.id.bg_power);
			itemView.tv_decvice_desc = (TextView) convertView
					.findViewById(R.id.tv_describe);
			itemView.tv_device_value = (TextView) convertView
					.findViewById(R.id.tv_value);

			convertView.setTag(itemView);

		}

		itemView.tv_decvice_desc.setText(AccDesc);
		if (AccDesc.contains("溫度")) {
			// For example, 23.46 is shown as "23.5°C", and a power value of 150 as "150瓦(W)".
			itemView.tv_device_value.setText(String.format("%.1f",Therom_value)+"°C");
		}else if (AccDesc.contains("濕度")) {
			itemView.tv_device_value.setText(String.format("%.1f",Therom_value)+"%");
		}else{
			itemView.tv_device_value.setText(String.format("%d",Power_value)+"瓦(W)");
		}

		// Odd positions get light grey and even positions white, so position 0 is white.
		if (position % 2 != 0) {
			itemView.bg_relative.setBackgroundColor(0xFFF6F6F6);
		} else if (position % 2 == 0) {
			itemView.bg_relative.setBackgroundColor(0xFFFFFFFF);
		}

		return convertView;
	}

	private class ItemView {
		RelativeLayout bg_relative;
		TextView tv_decvice_desc, tv_device_value;
	}
}
