package com.galvonex.smarthome;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scene list adapter; key 0 marks the current scene, key 1 is the title, and a tap on the scene
 * button sends the row's position to the registered handler.
 */
public class LV_scenelist_baseadapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	private Context mContext;
	private String[] keyString;
	private int[] valueViewID;
	private static Handler mHandler_menu;

	public LV_scenelist_baseadapter(Context c,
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
		mHandler_menu = mHandler2;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> appInfo = mAppList.get(position);
		convertView = mInflater.inflate(R.layout.lv_scenelist, null);
		Button btn_scene = (Button) convertView.findViewById(R.id.btn_scene);
		Button btn_select = (Button) convertView.findViewById(R.id.btn_sceneselect);
		btn_scene.setText((String) appInfo.get(keyString[1]));
		btn_scene.setTransformationMethod(null);
		// 1 marks the current scene, as LV_cameralist_baseadapter marks the chosen camera.
		if ((Integer) appInfo.get(keyString[0]) == 1) {
			btn_scene.setBackgroundResource(R.drawable.btn_bg_a);
			btn_select.setVisibility(View.VISIBLE);
		} else {
			btn_scene.setBackgroundResource(R.drawable.btn_bg);
			btn_select.setVisibility(View.INVISIBLE);
		}
		btn_scene.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message.obtain(mHandler_menu, 0, String.valueOf(position)).sendToTarget();
			}
		});
		return convertView;
	}
}
