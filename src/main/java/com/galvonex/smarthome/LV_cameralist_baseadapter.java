/*
 * Adapter for a list of camera buttons; each map gives an on/off flag, a title, an id and an
 * access code under the four keys in order. getView records each position's id and code in acc_id
 * and acc_code. A click on a row's button posts "position@id@code" to the handler set through
 * sethandler_menuclick. A camera flagged on gets the highlighted background and a visible select
 * mark.
 */
package com.galvonex.smarthome;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LV_cameralist_baseadapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	private Context mContext;
	private String[] keyString;
	private int[] valueViewID;
	private ItemView itemView;
	/**
	 * Static, so the handler is shared by every instance of this adapter and the last call to
	 * sethandler_menuclick wins.
	 */
	private static Handler mHandler_menu;
	String accesscode = null;
	/**
	 * One entry per row position, filled by getView; both grow with the list.
	 */
	public String[] acc_id = new String[100];
	/**
	 * Starts with five entries and is enlarged by getView once the list is longer.
	 */
	public String[] acc_code =new String[5];

	public LV_cameralist_baseadapter(Context c,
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

		int cameraonoff = 0;
		String tv_title = null;

		
		HashMap<String, Object> appInfo = mAppList.get(position);

		if (appInfo != null) {
			cameraonoff = (Integer) appInfo.get(keyString[0]);
			tv_title = (String) appInfo.get(keyString[1]);
			// Arrays.copyOf keeps existing entries and pads with null, so with 7 rows the 5-entry
			// code array becomes 7 long before position 6 is written.
			if (acc_id.length < mAppList.size()) acc_id = Arrays.copyOf(acc_id, mAppList.size());
			if (acc_code.length < mAppList.size()) acc_code = Arrays.copyOf(acc_code, mAppList.size());
			acc_id[position] = (String) appInfo.get(keyString[2]);
			acc_code[position] = (String) appInfo.get(keyString[3]);
			
			Log.i("base_CameraOnOff", String.valueOf(cameraonoff));
			Log.i("base_tv_title", tv_title);
			Log.i("base_ acc_id[position]",  acc_id[position]);
			Log.i("base_accesscode", acc_code[position]);
		}

			// convertView is not reused and a new row is inflated on every call, so every row owns
			// its own views and click listener.
			convertView = mInflater.inflate(R.layout.lv_cameralist, null);

			itemView = new ItemView();
			itemView.btn_icon = (Button) convertView
					.findViewById(R.id.btn_camera);
			itemView.btn_icon.setText(tv_title);
			// Clearing the transformation shows the title exactly as given instead of passing it
			// through the button's default text transformation.
			itemView.btn_icon.setTransformationMethod(null);
			itemView.tv_icon = (TextView) convertView
					.findViewById(R.id.tv_cameraname1);
			itemView.tv_icon.setSingleLine();	
			itemView.btn_select = (Button) convertView
					.findViewById(R.id.btn_cameraselect);
			itemView.btn_select.setBackgroundDrawable(itemView.btn_icon.getResources()
					.getDrawable(R.drawable.icon_select));
			
			convertView.setTag(itemView);
				
			if(cameraonoff == 1){
				itemView.btn_icon.setBackgroundDrawable(itemView.btn_icon.getResources()
						.getDrawable(R.drawable.btn_bg_a));
				itemView.btn_select.setVisibility(View.VISIBLE);
			}else{
				itemView.btn_icon.setBackgroundDrawable(itemView.btn_icon.getResources()
						.getDrawable(R.drawable.btn_bg));
				// INVISIBLE rather than GONE keeps the mark's space in the layout.
				itemView.btn_select.setVisibility(View.INVISIBLE);
			}

			itemView.btn_icon.setOnClickListener(new setmunu_Click(position));

		return convertView;
	}

	private class ItemView {
		Button btn_icon,btn_select;
		TextView tv_icon;
	}

	/**
	 * Remembers the row position so onClick can look up that row's id and code.
	 */
	class setmunu_Click implements View.OnClickListener {
		private int position;

		setmunu_Click(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			String msg=null;
			
			// itemView refers to the last row built, but every row's button uses the same view id,
			// so the check passes for any row's button.
			if (v.getId() == itemView.btn_icon.getId()) {
				// For position 2 with id "7" and code "4", the message text is "2@7@4", sent with
				// what 0.
				msg = String.valueOf(position)+"@"+acc_id[position]+"@"+acc_code[position];
				Log.i("acc_id[position]", acc_id[position]);
				Message msg_onclick = Message.obtain(mHandler_menu,
						0, "" + msg);
				msg_onclick.sendToTarget();
			}
		}
	}
	
}
