/*
 * Binds the rows of a per-camera video list from key-value maps, each row showing a camera title
 * and up to six numbered buttons, one per available file. getView picks a four-button or a
 * six-button layout by the row's file count and shows only the first count buttons. It records the
 * count per position in key_numoffile and gives each button a listener carrying its row and
 * 1-based button number. A click combines those with the recorded count into a comma-joined string
 * and posts it as a Message with what 0 to the handler set through the static setter, which every
 * instance shares.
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
import java.util.Arrays;
import java.util.HashMap;

public class LV_eventvideolist_baseadapter extends BaseAdapter{
	private Context mContext;
	private static Handler mHandler_eventvideo;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> mAppList;
	/**
	 * getView reads entry 0 as the camera title and entry 1 as the file count, which must be an
	 * Integer.
	 */
	private String [] keyString ;
	private int [] valueViewID; 
	private ItemView itemView;
	/**
	 * One slot per row position, filled by getView; it grows with the list.
	 */
	public String[] key_numoffile = new String[10];
	/**
	 * These hold the title and file count of the row most recently bound and are overwritten by
	 * each call to getView.
	 */
	String cameratitle;
	int numoffiles;

	public LV_eventvideolist_baseadapter(Context c, ArrayList<HashMap<String, Object>> appList, int resource,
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
	 * The field is static, so the handler installed here serves all instances; it has to be in
	 * place before any button is clicked.
	 */
	public static void sethandler_menuclick(Handler mHandler2)
	{
		mHandler_eventvideo = mHandler2;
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
			cameratitle = (String) appInfo.get(keyString[0]);	
			numoffiles = (Integer) appInfo.get(keyString[1]);    
			// With the initial ten slots, binding any position in a list of 15 maps first grows
			// the array to 15.
			if (key_numoffile.length < mAppList.size()) key_numoffile = Arrays.copyOf(key_numoffile, mAppList.size());
			key_numoffile[position] = String.valueOf(numoffiles);
		}
		
		
		// Counts up to 4, including 0 and any negative value, use the four-button layout; 5 or
		// more use the six-button one.
		if(numoffiles <= 4) {
			// Inflating anew on each call means the passed convertView is never reused and every
			// bind creates fresh listeners.
			convertView = mInflater.inflate(R.layout.lv_eventvidellist, null);
			itemView = new ItemView();
			itemView.bc = (RelativeLayout)convertView.findViewById(R.id.RL_videolist);
			if(position%2 == 0 )
				itemView.bc.setBackgroundColor(0xfff6f6f6);
			else if(position%2 != 0)
				itemView.bc.setBackgroundColor(0xffffffff);
			itemView.tv_eo_camera = (TextView)convertView.findViewById(R.id.tv_eo_camera);
			itemView.tv_eo_camera.setText(cameratitle);
			itemView.btn_eo_1 = (Button)convertView.findViewById(R.id.btn_camera_step1);
			itemView.btn_eo_2 = (Button)convertView.findViewById(R.id.btn_camera_step2);
			itemView.btn_eo_3 = (Button)convertView.findViewById(R.id.btn_camera_step3);
			itemView.btn_eo_4 = (Button)convertView.findViewById(R.id.btn_camera_step4);
			// Button numbers are 1-based and reach onClick unchanged as the second field of the
			// message text.
			itemView.btn_eo_1.setOnClickListener(new btn1onclick(position, 1));
			itemView.btn_eo_2.setOnClickListener(new btn1onclick(position, 2));
			itemView.btn_eo_3.setOnClickListener(new btn1onclick(position, 3));
			itemView.btn_eo_4.setOnClickListener(new btn1onclick(position, 4));
			// Exactly the first numoffiles buttons become visible; a negative count matches no
			// branch, leaving the buttons as the layout defines them.
			if(numoffiles == 0) {
				itemView.btn_eo_1.setVisibility(View.INVISIBLE);
				itemView.btn_eo_2.setVisibility(View.INVISIBLE);
				itemView.btn_eo_3.setVisibility(View.INVISIBLE);
				itemView.btn_eo_4.setVisibility(View.INVISIBLE);	
			} else if(numoffiles == 1) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.INVISIBLE);
				itemView.btn_eo_3.setVisibility(View.INVISIBLE);
				itemView.btn_eo_4.setVisibility(View.INVISIBLE);	
			} else if(numoffiles == 2) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.VISIBLE);
				itemView.btn_eo_3.setVisibility(View.INVISIBLE);
				itemView.btn_eo_4.setVisibility(View.INVISIBLE);
			} else if(numoffiles == 3) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.VISIBLE);
				itemView.btn_eo_3.setVisibility(View.VISIBLE);
				itemView.btn_eo_4.setVisibility(View.INVISIBLE);	
			} else if(numoffiles == 4) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.VISIBLE);
				itemView.btn_eo_3.setVisibility(View.VISIBLE);
				itemView.btn_eo_4.setVisibility(View.VISIBLE);	
			}
			
			convertView.setTag(itemView);
		} else {
			// Same binding as the branch above but with six buttons; btn_eo_5 and btn_eo_6 are
			// only looked up in this layout.
			convertView = mInflater.inflate(R.layout.lv_event_auto_videolist, null);
			itemView = new ItemView();
			itemView.bc = (RelativeLayout)convertView.findViewById(R.id.RL_videolist);
			if(position%2 == 0 )
				itemView.bc.setBackgroundColor(0xfff6f6f6);
			else if(position%2 != 0)
				itemView.bc.setBackgroundColor(0xffffffff);
			itemView.tv_eo_camera = (TextView)convertView.findViewById(R.id.tv_eo_camera);
			itemView.tv_eo_camera.setText(cameratitle);
			itemView.btn_eo_1 = (Button)convertView.findViewById(R.id.btn_camera_step1);
			itemView.btn_eo_2 = (Button)convertView.findViewById(R.id.btn_camera_step2);
			itemView.btn_eo_3 = (Button)convertView.findViewById(R.id.btn_camera_step3);
			itemView.btn_eo_4 = (Button)convertView.findViewById(R.id.btn_camera_step4);
			itemView.btn_eo_5 = (Button)convertView.findViewById(R.id.btn_camera_step5);
			itemView.btn_eo_6 = (Button)convertView.findViewById(R.id.btn_camera_step6);
			itemView.btn_eo_1.setOnClickListener(new btn1onclick(position, 1));
			itemView.btn_eo_2.setOnClickListener(new btn1onclick(position, 2));
			itemView.btn_eo_3.setOnClickListener(new btn1onclick(position, 3));
			itemView.btn_eo_4.setOnClickListener(new btn1onclick(position, 4));
			itemView.btn_eo_5.setOnClickListener(new btn1onclick(position, 5));
			itemView.btn_eo_6.setOnClickListener(new btn1onclick(position, 6));
			// Shows the first numoffiles buttons; a count above 6 matches no branch, so all six
			// keep the visibility set in the layout.
			if(numoffiles == 0) {
				itemView.btn_eo_1.setVisibility(View.INVISIBLE);
				itemView.btn_eo_2.setVisibility(View.INVISIBLE);
				itemView.btn_eo_3.setVisibility(View.INVISIBLE);
				itemView.btn_eo_4.setVisibility(View.INVISIBLE);
				itemView.btn_eo_5.setVisibility(View.INVISIBLE);
				itemView.btn_eo_6.setVisibility(View.INVISIBLE);
			} else if(numoffiles == 1) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.INVISIBLE);
				itemView.btn_eo_3.setVisibility(View.INVISIBLE);
				itemView.btn_eo_4.setVisibility(View.INVISIBLE);	
				itemView.btn_eo_5.setVisibility(View.INVISIBLE);
				itemView.btn_eo_6.setVisibility(View.INVISIBLE);
			} else if(numoffiles == 2) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.VISIBLE);
				itemView.btn_eo_3.setVisibility(View.INVISIBLE);
				itemView.btn_eo_4.setVisibility(View.INVISIBLE);
				itemView.btn_eo_5.setVisibility(View.INVISIBLE);
				itemView.btn_eo_6.setVisibility(View.INVISIBLE);
			} else if(numoffiles == 3) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.VISIBLE);
				itemView.btn_eo_3.setVisibility(View.VISIBLE);
				itemView.btn_eo_4.setVisibility(View.INVISIBLE);	
				itemView.btn_eo_5.setVisibility(View.INVISIBLE);
				itemView.btn_eo_6.setVisibility(View.INVISIBLE);
			} else if(numoffiles == 4) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.VISIBLE);
				itemView.btn_eo_3.setVisibility(View.VISIBLE);
				itemView.btn_eo_4.setVisibility(View.VISIBLE);
				itemView.btn_eo_5.setVisibility(View.INVISIBLE);
				itemView.btn_eo_6.setVisibility(View.INVISIBLE);
			} else if(numoffiles == 5) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.VISIBLE);
				itemView.btn_eo_3.setVisibility(View.VISIBLE);
				itemView.btn_eo_4.setVisibility(View.VISIBLE);
				itemView.btn_eo_5.setVisibility(View.VISIBLE);
				itemView.btn_eo_6.setVisibility(View.INVISIBLE);
			} else if(numoffiles == 6) {
				itemView.btn_eo_1.setVisibility(View.VISIBLE);
				itemView.btn_eo_2.setVisibility(View.VISIBLE);
				itemView.btn_eo_3.setVisibility(View.VISIBLE);
				itemView.btn_eo_4.setVisibility(View.VISIBLE);
				itemView.btn_eo_5.setVisibility(View.VISIBLE);
				itemView.btn_eo_6.setVisibility(View.VISIBLE);
			}
			
			convertView.setTag(itemView);
		}
		return convertView;
	}
	private class ItemView
	{
		RelativeLayout bc;
		TextView tv_eo_camera;
		Button btn_eo_1, btn_eo_2, btn_eo_3, btn_eo_4, btn_eo_5, btn_eo_6;
		
	}
	
	/**
	 * Each instance is fixed to one row and one button at the time the row is bound.
	 */
	class btn1onclick implements View.OnClickListener
	{
		private int position;
		private int numofbtn;
	 
		btn1onclick(int pos, int btnstep) {
			position = pos;
			numofbtn = btnstep;
		}
		@Override
		public void onClick(View v) {
			
			
			v.getId();
			StringBuilder filebuilder;
			filebuilder = new StringBuilder();
			// Message text is row, button, count joined by commas, so button 3 in row 2 whose
			// count is 5 sends "2,3,5".
			filebuilder.append(String.valueOf(position));
			filebuilder.append(",");
			filebuilder.append(String.valueOf(numofbtn));
			filebuilder.append(",");
			// The count comes from key_numoffile as recorded when this row was last bound, not
			// from the map itself.
			filebuilder.append(key_numoffile[position]);
			String temp = filebuilder.toString();	
			Message m = Message.obtain(mHandler_eventvideo, 0, ""+temp);
			m.sendToTarget();
		}		 
	 }

}
