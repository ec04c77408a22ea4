/*
 * Holds app-wide state as public mutable fields on the Application object, which Android creates
 * once per process and other components reach through their context. Flags, counters, connection
 * settings and JSON lists are read and written directly, with no synchronisation. The constructor
 * creates every map, so each one is empty but never null before use. The MQTT client sits in a
 * static field shared across the process.
 */
package com.galvonex.smarthome;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplication extends Application {

	public int areaNum = 1;
	public boolean is_home_key;
	public String GCMID;
	/**
	 * Boxed Boolean, so reading it as a primitive relies on it never being set to null.
	 */
	public Boolean SmartHome_Active = false;
	public String ServiceID, AppVer, deviceIMEI;
	public JSONArray deviceList,scenList;
	/**
	 * Both start as the same "nothing" text, so they compare equal until a message is stored.
	 */
	public String Pre_Gcm_msg = "nothing";
	public String GCM_msg = "nothing";
	public String from_activity;
	public String next_activity;
	public boolean is_backto_mainactivity;
	public boolean is_auth_sucess;
	public boolean is_same_date;
        public int login_error_count;
	public String access_token;
	public String temperture;
	public String mosi;
	public int nowSceneID = 0 ;
	public String replyId = "";

	public String Gatewayip = "https://shapi.smarthome.example:8284";
	/**
	 * Broker and MQTT settings start empty and are only usable after other code assigns them.
	 */
	public String Brokerip = ""; 
	public String Brokerport="";
	public String u1="";
	public String p1="";
	public String clientid = "";
	public String mqttusername = "";
	public String mq_p = "";

	/**
	 * Per-type device counts start at zero.
	 */
	public int numOfCamera=0;
	public int numofOutdoorCam=0;
	public int numOfBuzzer=0;
	public int numOfPower=0;
	public int numOfmosi=0;
	public int numOfDetectSensor=0;
	public int numOfMotionSensor=0;

	public Map<Integer, JSONObject> mapid_camera;
	public Map<String, JSONArray> mapsechedule_key_cmd;
	public Map<String, String> mapschedule_key_value;


	/**
	 * Maps keyed by device key or id hold the latest known states, times and readings.
	 */
	public Map<String, String> mapid_cmd;
	public Map<String, Integer> mapkey_connectstate;
	public Map<String, Integer> mapkey_sdstatus;
	public Map<String, Integer> mapkey_ipcamconstatus;
	public Map<String, Integer> mapkey_ipcamwifirssi;
	public Map<String, String> mapkey_sensorstate;
	public Map<String, String> mapkey_devicestate;
	public Map<String, String> mapkey_lastactivitytime;
	public Map<Integer, String> mapid_scene;

	public boolean is_buzzer_off = true;
	public Map<String, Double> mapkey_elec_tempmosi;
	public boolean is_connnect_mq;
	public boolean is_show_version ;
	public boolean is_sc_alive;
	public boolean debug = false;
	public boolean canPass = true;
	public boolean twoFactorOnOff = false;
	public String twoFactorCode = "";
	public String cameraccid;
	public String rtsp_url;
	public int login_err_count = 0;
	public String sceneName = null;
	public boolean isLocked = false;
	public int modeFlag = 1;

	/**
	 * Creates all thirteen map fields, so callers can put and get without null checks.
	 */
	public MyApplication() {
		mapid_camera = new HashMap<Integer, JSONObject>();
		mapsechedule_key_cmd = new HashMap<String, JSONArray>();
		mapschedule_key_value = new HashMap<String, String>();

		mapid_cmd = new HashMap<String, String>();
		mapkey_connectstate = new HashMap<String, Integer>();
		mapkey_sdstatus = new HashMap<String, Integer>();
		mapkey_ipcamconstatus = new HashMap<String, Integer>();
		mapkey_ipcamwifirssi = new HashMap<String, Integer>();
		mapkey_sensorstate = new HashMap<String, String>(); 
		mapkey_devicestate = new HashMap<String, String>(); 
		mapkey_lastactivitytime = new HashMap<String, String>(); 
		mapid_scene = new HashMap<Integer, String>();
		mapkey_elec_tempmosi = new HashMap<String, Double>();
	}
	/**
	 * Not set here, so it stays null until assigned elsewhere.
	 */
	static MqttClient mClient;
}
