/*
 * Shows the login form, prefilled from the shared preference file, and passes the typed
 * credentials through MyApplication to loginexe. It reads a stored failed-login count and
 * timestamp. After ten or more failures within 15 minutes, a click shows a countdown dialog,
 * driven by a Timer and the handler, instead of logging in. modeFlag chooses the layout, and in
 * mode 2 a leave button exits the process. Destroying this activity kills the app process.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class loginUI extends Activity {
	MyApplication myApp = null;
	
	Button btn_login;
	Button btn_leave;
	EditText et_user;
	EditText et_pwd;
	SharedPreferences spref;
	TextView tv_version;
	TextView tv_privacy;
	public static final String FILENAME = "gcm_regsiter_id";
	
	private String noId = "NOREGISTER";
	private String noId1 = null;
	private AlertDialog loginerrorAlertDialog=null;
	Long starttime;
	long endTime;
	
	Timer time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myApp = (MyApplication) getApplication();

        // Mode 1 uses the loginui layout and any other value uses loginui_demo; only mode 2 shows
        // the leave button.
        if (myApp.modeFlag == 1) {
            setContentView(R.layout.loginui);
        }else{
            setContentView(R.layout.loginui_demo);
        }

		try {
			// Stores the package versionName in MyApplication and shows it in tv_version. If the
			// package lookup fails, AppVer keeps its previous value.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			myApp.AppVer = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		int sdk_int1 = Build.VERSION.SDK_INT;
		
		if(myApp.debug)
			Log.i("sdk_int", String.valueOf(sdk_int1));
		
		
		et_user = (EditText)findViewById(R.id.et_user);
		et_pwd = (EditText)findViewById(R.id.et_pwd);
		tv_privacy = (TextView) findViewById(R.id.tv_login_annu22);
		tv_privacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(loginUI.this, aboutPrivacy.class);
				loginUI.this.startActivity(intent);
			}
		});
		tv_version = (TextView)findViewById(R.id.tv_version);
		tv_version.setText(myApp.AppVer);
		//保存帳號密碼
	    spref = getSharedPreferences(FILENAME, MODE_PRIVATE);
	    // "us1" and "ps1" prefill the form; the logout in infosetting blanks "ps1", so after
	    // logout only the user name comes back.
	    String usertemp = spref.getString("us1", "");
	    String ptemp = spref.getString("ps1", "");
	    String recorddate = spref.getString("recorddate", "");
	    myApp.login_error_count = spref.getInt("pwderrorcount", 0);
	    // Defaults to 0 when no failure was recorded. The elapsed time is then the full epoch
	    // milliseconds, far past the 15-minute window, so no lockout applies.
	    starttime = spref.getLong("pwderrortime", 0);
	    endTime = System.currentTimeMillis();
	    long elapseTime = endTime - starttime;
	    Log.i("starttime", String.valueOf(starttime));
	    Log.i("endTime", String.valueOf(endTime));
	    Log.i("login_error_count", String.valueOf(myApp.login_error_count));
	    Log.i("elapseTime", String.valueOf(elapseTime/1000));
	    
	    // Only the day of the month is compared. A recorddate of "5" matches on the 5th of any
	    // month.
	    String sdate = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
	    Log.i("sdate", sdate);
	    Log.i("recorddate", recorddate);
	    if (sdate.equals(recorddate)) {
	    	myApp.is_same_date = true;
	    } else {
	    	myApp.is_same_date = false;
	    }
	    

		et_user.setText(usertemp);
		if (null != ptemp) {
			et_pwd.setText(ptemp);
		}
		btn_login = (Button)findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stored in MyApplication for loginexe to read.
				myApp.u1=et_user.getText().toString();
				myApp.p1=et_pwd.getText().toString();
				
				if(!(checkInternet())){
					Toast.makeText(loginUI.this, "請確認是否有網路連線！", Toast.LENGTH_LONG).show();
				}else{
					long endTime = System.currentTimeMillis();
				    long elapseTime = endTime - starttime;
							// Lockout applies when the count is 10 or more and less than 900000 ms
							// have passed. Example: 10 failures recorded 300000 ms ago gives left
							// = (900000 - 300000) / 1000 = 600 seconds.
							if(myApp.login_error_count > 9 && elapseTime < 15 * 60 * 1000){
								loginerrorAlertDialog = new AlertDialog.Builder(loginUI.this)
										.setView(getLayoutInflater().inflate(R.layout.dialoglayout, null)).show();
								final long left = (15 * 60 * 1000 - elapseTime) / 1000;
								time = new Timer();
								// Fires immediately and then every 1000 ms on the Timer thread. It
								// posts 600, 599, … down to 0 to the handler, which alone touches
								// the dialog on the main thread.
								time.schedule(new TimerTask() {
									long seconds = left;
									public void run() {
										handler.sendEmptyMessage((int) seconds--);
									}
								}, 0, 1000);
							}else if(myApp.u1 != null && myApp.p1 != null){
								Log.i("loginui btn_login", "帳號密碼都不是null");
								Intent intent = new Intent();
								intent.setClass(loginUI.this, loginexe.class);
								Log.d("goexe", "YYY");
								// loginexe receives "mainactivity" as its next target and
								// "loginUI" as the origin.
								intent.putExtra("next", "mainactivity");
								intent.putExtra("from", "loginUI");
								startActivity(intent);
							}
				}
			}
		});

        if (myApp.modeFlag == 2) {
            btn_leave = (Button)findViewById(R.id.btn_leaveApp);
            btn_leave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Ends the whole process.
                    System.exit(0);
                }
            });
            btn_leave.setVisibility(View.VISIBLE);
        }
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what is the number of seconds left; 125 is shown as 2 minutes and 5 seconds.
			// When it reaches 0 the timer is cancelled and the dialog dismissed.
			if (msg.what > 0) {
				// 顯示倒數
				Log.v("time", msg.what + "");
				TextView tv = (TextView)loginerrorAlertDialog.findViewById(R.id.tv_dialog);
				String time = String.valueOf(msg.what/60) + "分：" + String.valueOf(msg.what%60) + "秒";
				tv.setText("\r\n登入錯誤次數已達上限，請稍後再試\r\n" + time + "\r\n");
			} else { 
				// 隱藏視窗
				time.cancel();
				loginerrorAlertDialog.dismiss();
			} 
			super.handleMessage(msg);
		}
	};
	
	protected void onDestroy() {
		super.onDestroy();
		// Destroying the login screen ends the entire app process.
		android.os.Process.killProcess(android.os.Process.myPid());
		if(myApp.debug)
			Log.i("loginui", "loginUI");
		final Intent mqttserviceIntent=new Intent(this,mqttService.class);
		this.stopService(mqttserviceIntent);

		if(setexist.isCloseAll){
			finish();
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("haha Resume", "haha Resume");
	}
	
	/**
	 * Same check as in infosetting: true only for a connected, available network plus a successful
	 * one-second ping.
	 */
	private boolean checkInternet() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		boolean is_reachable = false;

		if (info != null && info.isConnected()){
			if (!info.isAvailable()) {
				is_reachable = false;
			} else {
				Log.i("ping", "ping");

				Process p1 = null;
				try {
					p1 = Runtime.getRuntime().exec("ping -c 1 -w 1 www.google.com");
				} catch (IOException e) {
					e.printStackTrace();
				}
				int returnVal = 0;
				try {
					if (p1 != null) {
						returnVal = p1.waitFor();
						p1.destroy();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (returnVal == 0) {
					is_reachable = true;
				} else {
					is_reachable = false;
				}
				Log.i("reachable", String.valueOf(is_reachable));
			}
		} else {
			is_reachable = false;
		}
		return is_reachable;
	}
}
