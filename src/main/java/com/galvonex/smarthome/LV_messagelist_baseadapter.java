package com.galvonex.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Message list adapter: the text under key 0 goes to to[0], the icon under key 4 to to[1].
 */
public class LV_messagelist_baseadapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	private Context mContext;
	private String[] keyString;
	private int[] valueViewID;

	public LV_messagelist_baseadapter(Context c,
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
		convertView = mInflater.inflate(R.layout.lv_eventlist, null);
		((TextView) convertView.findViewById(valueViewID[0])).setText((String) appInfo.get(keyString[0]));
		((ImageView) convertView.findViewById(valueViewID[1])).setImageResource((Integer) appInfo.get(keyString[4]));
		convertView.findViewById(R.id.iv_isVideo).setVisibility(View.INVISIBLE);
		return convertView;
	}
}
