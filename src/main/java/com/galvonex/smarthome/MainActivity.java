package com.galvonex.smarthome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main menu: one grid cell per feature screen; opened with next "Message" it shows the message
 * screen.
 */
public class MainActivity extends Activity {

	MyApplication myApp = null;
	GridView gv_mainmenu;
	Button btn_main_logout;
	TextView tv_main_privacy;
	public static final String FILENAME = "gcm_regsiter_id";
	private static final String[] menu_names = { "設備控制", "情境模式", "攝影機", "事件查詢", "用電與溫溼度", "排程設定", "雲端錄影", "系統設定" };
	private static final Class<?>[] menu_screens = { singleset.class, sceneset.class, camera.class, event.class,
			electric.class, sechedule.class, CloudRecSet.class, systemsetting.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		myApp = (MyApplication) getApplication();

		ArrayList<HashMap<String, Object>> menu_item = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menu_names.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("menu_name", menu_names[i]);
			menu_item.add(map);
		}
		gv_mainmenu = (GridView) findViewById(R.id.gv_mainmenu);
		gv_mainmenu.setAdapter(new SimpleAdapter(this, menu_item, R.layout.gv_menu,
				new String[] { "menu_name" }, new int[] { R.id.tv_icon }));
		gv_mainmenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, menu_screens[position]);
				startActivity(intent);
			}
		});

		btn_main_logout = (Button) findViewById(R.id.btn_main_logout);
		btn_main_logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("ps1", "");
				editor.putInt("numOfBuzzer", 0);
				editor.putInt("numOfPower", 0);
				editor.putInt("numOfmosi", 0);
				editor.putInt("numOfDetectSensor", 0);
				editor.putInt("numOfCamera", 0);
				editor.putInt("numOfMotionSensor", 0);
				editor.putBoolean("Smarthome_GCM", false);
				editor.commit();
				mqttService.disconnect();
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, loginUI.class);
				startActivity(intent);
			}
		});

		tv_main_privacy = (TextView) findViewById(R.id.tv_main_annu22);
		tv_main_privacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, aboutPrivacy.class);
				startActivity(intent);
			}
		});

		mqttService.sethandler(mHandler_mq_main, "statusreport");

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && "Message".equals(bundle.getString("next"))) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, message.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mqttService.sethandler(mHandler_mq_main, "statusreport");
	}

	private Handler mHandler_mq_main = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
}
