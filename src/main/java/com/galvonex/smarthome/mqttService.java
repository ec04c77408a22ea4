/*
 * Runs as an Android service that owns the app-wide MQTT client in MyApplication.mClient and turns
 * device status messages into per-device entries in MyApplication's maps for the screens. Every
 * start or bind goes through handleCommand, which connects to the broker, registers the device for
 * push messages and calls scheduleKeepAlive. Connecting also starts a background HTTP
 * re-authentication when the stored login is older than ten minutes. Incoming status messages are
 * parsed in mqttCallback and a "topic@key" string is posted to the Handler an activity registered
 * with sethandler. After a lost connection, a one-second timer keeps starting authfunction while
 * the client is down, and a successful authfunction rebuilds the client through reconnect.
 */
package com.galvonex.smarthome;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mqttService extends Service {
    /**
     * Broadcast action shared by the keep-alive receiver registered in onCreate and the alarm
     * PendingIntent that unscheduleKeepAlive cancels.
     */
    private static final String ACTION_KEEPALIVE = "com.examples.pushclient.ACTION_KEEPALIVE";
    /**
     * Copied into the connect options in mqttConnect. With a clean session the broker keeps no
     * subscriptions between connections, so subscribeTopic has to run after every connect.
     */
    private static final boolean CLEAN_START = true;
    private static final short KEEP_ALIVE = 30;
    private static String CONNECTION_STRING = null;
    private static final String PORT = "1883";

    /**
     * Only logged by handleCommand; the real subscriptions are the two topics built in
     * subscribeTopic.
     */
    private static String TOPIC = "#";
    /**
     * Shared by connectionLost, which replaces it with a fresh Timer running mainTask, and
     * messageArrived, which cancels it. A cancelled java.util.Timer accepts no new tasks, which is
     * why connectionLost creates a new one each time.
     */
    private static Timer timer = new Timer();
    static boolean is_mqtt_stop;
    /**
     * Options from the last mqttConnect or reconnect. connectionLost reuses them for its immediate
     * retry; the field is null until one of those methods has run.
     */
    MqttConnectOptions conOpt = null;
    Thread countDown;
    public static JSONObject returenmsg;
    /**
     * Application object set in onCreate and mqttConnect. It is static so the static disconnect
     * can read its debug flag.
     */
    static MyApplication myApp = null;
    SharedPreferences spref;
    private String service_id;
    private Boolean Smarthome_Gcm;
    private String device_id;
    public JSONObject endpoint;
    public int numitem;
    public SoundPool soundPool;
    int soundID1;
    Uri uri_test;
    public String type;
    String isnewversion;
    private AlarmManager mManager;
    private PendingIntent alarmIntent;
    /**
     * Target for every status string this service posts. It holds a single Handler, so only the
     * activity that called sethandler most recently receives messages.
     */
    private static Handler mHandler;
    private NotificationManager gNotMgr = null;
    public static final String FILENAME = "gcm_regsiter_id";
    /**
     * Paho calls these methods on the client's own thread, not the main thread, which is why UI
     * work below is posted through a Handler.
     */
    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            Log.e("mqttCallback", String.valueOf(cause.getCause()));
            Log.e("mqttCallback", cause.toString());

            if (myApp.debug) Log.e("SmartHome MQTT", "MQTT disconnedted!");
            if (String.valueOf(cause.getCause()).contains("EOF")) {
                Log.e("SmartHome MQTT", "EOF~~~~");
            }
            // The retry timer is restarted before the direct reconnect. If the reconnect below
            // fails or throws, mainTask still runs every 1000 ms starting at once and keeps
            // starting authfunction while the client stays down.
            timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new mainTask(), 0, 1000);
            Log.e("SmartHome MQTT", "timer");
            try {
                // Reconnects only when the shared client reports it is down, reusing conOpt, and
                // resubscribes because the session is clean. is_connnect_mq is set to true before
                // the attempt and reset only in the MqttException path.
                if (MyApplication.mClient.isConnected() == false) {
                    if (myApp.debug) Log.i("MQTT_connectionlost", "reconnectd");
                    myApp.is_connnect_mq = true;
                    MyApplication.mClient.connect(conOpt);

                    subscribeTopic();

                }
            } catch (MqttException e) {
                // A failed reconnect opens the loginexe screen, with extras naming this service as
                // next and loginUI as from; the timer started above keeps running.
                Log.i("MQTT_cantnot reconnection", "reconnectd fail");
                myApp.is_connnect_mq = false;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), loginexe.class);
                intent.putExtra("next", "mqttservice");
                intent.putExtra("from", "loginUI");
                startActivity(intent);
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.i("MQTT NullPointerException", "NullPointerException");
                e.printStackTrace();
            }

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        @Override
        public void messageArrived(String topic, MqttMessage msg) throws Exception {
            // Any arriving message shows the link is up, so the flag is set and the retry timer
            // started by connectionLost is cancelled. fbmsg collects the key later sent to the UI
            // handler.
            myApp.is_connnect_mq = true;
            String fbmsg = "";
            timer.cancel();
            // The payload bytes are decoded with the platform default charset.
            final String msgStr = new String(msg.getPayload());
            Log.d("MQTT", " (" + topic + "): " + msgStr);
            if (myApp.debug) Log.d("MQTT", " (" + topic + "): " + msgStr);

            // The reply topic is tested first, with contains, so it takes precedence over the
            // status branch. Replies are only logged, and only when debug is on.
            if (topic.toString().contains("replyTo/" + myApp.replyId)) {

                if (myApp.debug) Log.i("MQTT _ reply to", msg.toString());


            } else if (topic.toString().contains("status")) {
                // Status payloads must be JSON with a Func field, and only Inform messages go
                // further. Data.Event.EventCode picks the event kind by substring, so a code of "4
                // VALUE CHANGE" reaches the third branch.
                JSONObject replyMsg = new JSONObject(msg.toString());
                if (replyMsg.getString("Func").equals("Inform")) {
                    String eventcode = replyMsg.getJSONObject("Data").getJSONObject("Event").getString("EventCode");
                    if (eventcode.contains("1 BOOT")) {

                        // A boot event is reported to the handler with the fixed key boot.
                        fbmsg = "boot";

                    } else if (eventcode.contains("2 PERIODIC")) {
                        // Periodic informs refresh the controller's own entry: its last-activity
                        // time and its display line with a connected note.
                        String key_sc = "ServiceController.1";
                        String time_sc = replyMsg.getString("Time");
                        // Reformats Time by character position. Index 5 and 6 become the prefix,
                        // and everything from index 8 follows a slash, so an input shaped
                        // YYYY-MM-DDThh:mm:ss becomes MM/DDThh:mm:ss.
                        String time1 = time_sc.substring(8);
                        String time2 = time_sc.substring(5, 7);
                        time_sc = time2 + "/" + time1;
                        if (myApp.debug) Log.i("SC_Infom", time_sc);
                        myApp.mapkey_lastactivitytime.put(key_sc, time_sc);
                        myApp.mapkey_devicestate.put(key_sc, time_sc + "\n已連線");
                        fbmsg = "ServiceController.1";
                    } else if (eventcode.contains("4 VALUE CHANGE")) {
                        JSONArray replyList = replyMsg.getJSONObject("Data").getJSONArray("ParameterList");
                        // An empty ParameterList ends the call without posting anything to the
                        // handler.
                        if (replyList.length() == 0) {
                            return;
                        }
                        if (myApp.debug) {
                            Log.i("replyList", replyList.toString());
                        }
                        // Each parameter updates the maps in turn. fbmsg ends up holding the key
                        // of the last parameter, so the handler hears about one entry per message.
                        for (int i = 0; i < replyList.length(); i++) {
                            String name = replyList.getJSONObject(i).getString("Name");
                            // The name is split on dots. Part 1 is the group (Accessories or
                            // Services), parts 2 and 3 form the map key, and part 4 is the field.
                            // For example, X.Accessories.PowerOutlet.2.StateOnOff gives key
                            // PowerOutlet.2 and field StateOnOff. The name needs at least four
                            // parts here, and the Accessories checks read a fifth.
                            String[] nametemp = name.split("\\.");
                            String key = nametemp[2].toString() + "." + nametemp[3];
                            if (nametemp[1].contains("Accessories")) {

                                // Empty time values are skipped, so the last known time stays in
                                // the map. Other values get the same month-first reformat as the
                                // periodic case.
                                if (nametemp[4].contains("LastActivityTime") && !replyList.getJSONObject(i).getString("Value").isEmpty()) {
                                    String time = replyList.getJSONObject(i).getString("Value");
                                    Log.e("MQTT", time);
                                    // keep the month, then everything from the day onwards
                                    String time1 = time.substring(8);
                                    String time2 = time.substring(5, 7);
                                    time = time2 + "/" + time1;
                                    Log.e("MQTT", time);
                                    myApp.mapkey_lastactivitytime.put(key, time);
                                    Log.i("myApp.mapkey_lastactivitytime key", key);
                                    Log.i("myApp.mapkey_lastactivitytime time", time);
                                }

                                // Status values carry a leading integer code and a word, such as
                                // "1 Ready" or "-1 NotConnected"; only that integer is used below.
                                if (nametemp[4].equals("Status")) {
                                    String status = replyList.getJSONObject(i).getString("Value");
                                    String[] statustemp = status.split(" ");
                                    // A camera counts as connected only when both its connection
                                    // code and its SD-card code are above zero; other devices take
                                    // the code as it is. For example, connection 1 with SD status
                                    // 0 gives -1.
                                    if (key.contains("IPCamera")) {
                                        myApp.mapkey_ipcamconstatus.put(key, Integer.parseInt(statustemp[0]));
                                        if (myApp.mapkey_ipcamconstatus.get(key) <= 0 || myApp.mapkey_sdstatus.get(key) <= 0) {
                                            myApp.mapkey_connectstate.put(key, -1);
                                        } else {
                                            myApp.mapkey_connectstate.put(key, 1);
                                        }
                                    } else {
                                        myApp.mapkey_connectstate.put(key, Integer.parseInt(statustemp[0]));
                                    }


                                    // A code of -1 rewrites the display line as the last-activity
                                    // time plus a disconnected note. Other codes leave the line to
                                    // the field-specific branches below.
                                    if (Integer.parseInt(statustemp[0]) == -1) {
                                        myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n未連線");
                                    }
                                }

                                // The chain below matches on the device type in part 2. It builds
                                // the display line as the last-activity time, a newline and a
                                // state text chosen from the Value. When no time is stored yet,
                                // string concatenation writes the text null in its place.
                                if (nametemp[2].contains("MotionDetectSensor")) {


                                    if (nametemp[4].contains("StateTriggered")) {
                                        if (replyList.getJSONObject(i).getBoolean("Value")) {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n感測到移動物體");
                                        } else {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n感測中");
                                        }
                                    }
                                } else if (nametemp[2].contains("SmokeDetectSensor")) {

                                    if (nametemp[4].contains("StateTriggered")) {
                                        if (replyList.getJSONObject(i).getBoolean("Value")) {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n偵測到煙霧反應");

                                        } else {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n偵測中");

                                        }
                                    }

                                } else if (nametemp[2].contains("GasDetectSensor")) {

                                    if (nametemp[4].contains("StateTriggered")) {
                                        if (replyList.getJSONObject(i).getBoolean("Value")) {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n偵測到瓦斯反應");

                                        } else {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n偵測中");

                                        }
                                    }

                                } else if (nametemp[2].contains("CODetectSensor")) {

                                    if (nametemp[4].contains("StateTriggered")) {
                                        if (replyList.getJSONObject(i).getBoolean("Value")) {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n已觸發");
                                        } else {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n未觸發");
                                        }
                                    }

                                } else if (nametemp[2].contains("Buzzer")) {
                                    if (myApp.debug) Log.i("nametemp[2].contains(Buzzer)", nametemp[2].toString());
                                    // Besides the display line, the buzzer sets
                                    // MyApplication.is_buzzer_off to the opposite of its
                                    // StateOnOff value.
                                    if (nametemp[4].contains("StateOnOff")) {
                                        if (replyList.getJSONObject(i).getBoolean("Value") == true) {
                                            myApp.is_buzzer_off = false;
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n警示中");

                                        } else {
                                            myApp.is_buzzer_off = true;
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n待命中");
                                        }

                                    }

                                } else if (nametemp[2].contains("PowerOutlet")) {
                                    if (nametemp[4].contains("StateOnOff")) {
                                        if (replyList.getJSONObject(i).getBoolean("Value")) {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n開啟電源");

                                        } else {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n關閉電源");
                                        }
                                    } else if (nametemp[4].contains("StatePower")) {
                                        myApp.mapkey_elec_tempmosi.put(key, replyList.getJSONObject(i).getDouble("Value"));

                                    }

                                } else if (nametemp[2].contains("ContactDetectSensor")) {


                                    if (nametemp[4].contains("StateTriggered")) {
                                        if (myApp.debug) Log.i("key", key);
                                        // Contact sensors also keep the bare state text in
                                        // mapkey_sensorstate. The scene check further down reads
                                        // it to warn about sensors left open.
                                        if (replyList.getJSONObject(i).getBoolean("Value")) {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n打開");
                                            myApp.mapkey_sensorstate.put(key, "打開");


                                        } else {
                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n關上");
                                            myApp.mapkey_sensorstate.put(key, "關上");
                                        }
                                    }
                                } else if (nametemp[2].contains("CO2Sensor")) {
                                    if (nametemp[4].contains("StateCO2")) {
                                        // The CO2 reading is read as an int and shown with a ppm
                                        // suffix.
                                        myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n" + replyList.getJSONObject(i).getInt("Value") + "ppm");
                                    }

                                } else if (nametemp[2].contains("RemoteControl")) {
                                    // A remote's key press only refreshes the display line to its
                                    // last-activity time.
                                    if (nametemp[4].contains("StateLastFunctionKeyPressed")) {
                                        myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key));
                                    }
                                } else if (nametemp[2].contains("IPCamera")) {
                                    // These camera checks use startsWith, so a Status field has
                                    // already passed through the generic Status block above. Only
                                    // the two exact values compared here change the stored
                                    // connection code; any other value leaves it as it was.
                                    if (nametemp[4].startsWith("Status")) {
                                        if (replyList.getJSONObject(i).getString("Value").equals("1 Ready")) {

                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n已連線");
                                            myApp.mapkey_ipcamconstatus.put(key, 1);

                                        } else if (replyList.getJSONObject(i).getString("Value").equals("-1 NotConnected")) {

                                            myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n未連線");
                                            myApp.mapkey_ipcamconstatus.put(key, -1);

                                        }


                                    } else if (nametemp[4].startsWith("SDCardStatus")) {
                                        // The SD-card status is stored as the leading integer of
                                        // its value, parsed the same way as the Status codes.
                                        String status = replyList.getJSONObject(i).getString("Value");
                                        String[] statustemp = status.split(" ");
                                        Log.e("MQTT", key + Integer.parseInt(statustemp[0]));
                                        myApp.mapkey_sdstatus.put(key, Integer.parseInt(statustemp[0]));


                                    } else if (nametemp[4].startsWith("WiFiRSSI")) {
                                        int wifirssi = replyList.getJSONObject(i).getInt("Value");
                                        myApp.mapkey_ipcamwifirssi.put(key, wifirssi);

                                    }
                                    // After any of these three camera fields changes, the overall
                                    // state is recomputed from all three values. Connection above
                                    // 0, SD status above 0 and WiFiRSSI above 69 give 1; anything
                                    // else gives -1. For example, 1, 1 and 70 give 1, while 1, 1
                                    // and 69 give -1. All three values must already be in the maps
                                    // for this key.
                                    if (nametemp[4].startsWith("Status") || nametemp[4].startsWith("SDCardStatus") || nametemp[4].startsWith("WiFiRSSI")) {
                                        if (myApp.mapkey_ipcamconstatus.get(key) <= 0 || myApp.mapkey_sdstatus.get(key) <= 0 || myApp.mapkey_ipcamwifirssi.get(key) <= 69) {
                                            myApp.mapkey_connectstate.put(key, -1);
                                        } else {
                                            myApp.mapkey_connectstate.put(key, 1);
                                        }
                                    }

                                } else if (nametemp[2].contains("ThermoHygrometer")) {

                                    if (nametemp[4].contains("StateTemperature")) {
                                        // The displayed temperature is the truncated value plus
                                        // one: getLong turns 24.6 into 24, which is shown as 25°C.
                                        // The exact double goes to mapkey_elec_tempmosi under
                                        // key.Temperature. The temperture and mosi strings are
                                        // single MyApplication fields shared by every
                                        // thermo-hygrometer.
                                        myApp.temperture = String.valueOf((int) replyList.getJSONObject(i).getLong("Value") + 1) + "°C";
                                        myApp.mapkey_elec_tempmosi.put(key + ".Temperature", replyList.getJSONObject(i).getDouble("Value"));
                                        myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n" + myApp.temperture + "；" + myApp.mosi);
                                    } else if (nametemp[4].contains("StateHumidity")) {

                                        // Humidity shows the truncated integer with no offset, so
                                        // 55.8 is shown as 55%.
                                        myApp.mosi = String.valueOf((int) replyList.getJSONObject(i).getLong("Value")) + "%";
                                        myApp.mapkey_elec_tempmosi.put(key + ".Humidity", replyList.getJSONObject(i).getDouble("Value"));
                                        myApp.mapkey_devicestate.put(key, myApp.mapkey_lastactivitytime.get(key) + "\n" + myApp.temperture + "；" + myApp.mosi);
                                    }

                                }
                            }

                            // Service parameters overwrite key, so the handler receives Scene.N or
                            // Schedule.N instead of an accessory key.
                            if (nametemp[1].contains("Services")) {
                                Log.e("nametemp[1]", "Services");
                                if (nametemp[2].contains("Scene")) {
                                    Log.e("nametemp[2]", nametemp[2]);
                                    // A scene change carries the scene number in its Value. key
                                    // becomes Scene.<Value>, and the scene name is looked up in
                                    // mapid_scene by that number.
                                    if (nametemp[3].contains("CtrlSceneNumber")) {
                                        Log.e("nametemp[3]", nametemp[3]);
                                        myApp.nowSceneID = replyList.getJSONObject(i).getInt("Value");
                                        key = "Scene." + replyList.getJSONObject(i).getString("Value");
                                        myApp.sceneName = myApp.mapid_scene.get(myApp.nowSceneID);
                                        if (myApp.debug) Log.i("myApp.sceneName", myApp.sceneName);
                                    } else if (nametemp[4].contains("LastTriggeredTime")) {
                                        // For a triggered scene, the id comes from part 3 of the
                                        // name. When the looked-up name contains either of the two
                                        // listed words, each contact sensor from 1 to
                                        // numOfDetectSensor whose stored state is the open text
                                        // raises a Toast warning.
                                        myApp.nowSceneID = Integer.parseInt(nametemp[3]);
                                        key = "Scene." + nametemp[3];
                                        myApp.sceneName = myApp.mapid_scene.get(myApp.nowSceneID);

                                        if (myApp.sceneName.contains("睡眠") || myApp.sceneName.contains("外出")) {
                                            Log.i("myApp.sceneName-2", myApp.sceneName);
                                            for (int j = 0; j < myApp.numOfDetectSensor; j++) {
                                                String tempkey = "ContactDetectSensor." + String.valueOf(j + 1);

                                                if (myApp.mapkey_sensorstate.get(tempkey).contains("打開")) {
                                                    // The Toast is posted to the main looper because
                                                    // this callback runs on the MQTT client's thread,
                                                    // which has no looper for UI work.
                                                    final Handler handler = new Handler(Looper.getMainLooper());

                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            Toast.makeText(getApplicationContext(), "你的磁簧開關為開啟狀態，請確認是否為關閉，避免誤觸警鈴", Toast.LENGTH_SHORT).show();

                                                        }
                                                    });
                                                }
                                            }

                                        }
                                    }
                                } else if (nametemp[2].contains("Schedule")) {
                                    if (myApp.debug)
                                        Log.i("nametemp[2].contains Schedule", replyList.getJSONObject(i).getString("Value"));
                                    // Schedule entries store their Enable value as text under
                                    // Schedule.<part 3>.
                                    key = "Schedule." + nametemp[3];
                                    if (nametemp[4].contains("Enable")) {
                                        myApp.mapschedule_key_value.put(key, replyList.getJSONObject(i).getString("Value"));
                                    }
                                }
                            }

                            fbmsg = key;
                        }
                    }

                    String s = topic.toString() + "@" + fbmsg;
                    Message.obtain(mHandler, 0, "" + s).sendToTarget();


                }
            }
        }
    };

    public void processKeepalive(JSONObject keepalive) throws JSONException {
    }

    /**
     * Subscribes at QoS 1 to the service's status topic and to this client's reply topic, both
     * built from MyApplication.ServiceID and replyId. Failures are only printed, which leaves the
     * client connected but not subscribed.
     */
    public void subscribeTopic() {
        try {
            MyApplication.mClient.subscribe("SH/" + myApp.ServiceID + "/sc/status", 1);
            MyApplication.mClient.subscribe("SH/" + myApp.ServiceID + "/replyTo/" + myApp.replyId, 1);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    class CountDown extends Thread {
        public void run() {
            super.run();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding also triggers a full connect through handleCommand. The method returns no
        // binder, so a bound client gets no interface to call.
        try {
            handleCommand();
        } catch (MqttException e) {

            e.printStackTrace();
        }
        return null;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On each keep-alive broadcast, calls scheduleKeepAlive as long as a shared client
            // exists. The receiver is registered in onCreate and unregistered in onDestroy.
            if (MyApplication.mClient != null) {
                if (myApp.debug) Log.i(
                        "MQTT_Ping",
                        "Ping the MQTT service");
                scheduleKeepAlive();
            }
        }
    };
    /**
     * Default for device_id when no push registration id is stored. Check_GCM_Reg compares against
     * it to decide whether to send a registration request.
     */
    private String noId = "NOREGISTER";
    private String noId1 = null;
    String deviceIMEI = null;
    String manufacturer = null;
    String PhoneOS = null;
    /**
     * Intent actions and sender id used by Check_GCM_Reg for the legacy push registration request.
     */
    private String gcmRegisterIntent = "com.google.android.c2dm.intent.REGISTER";
    private String projectId = "YOUR_GCM_SENDER_ID";
    private String gcmUnregisterIntent = "com.google.android.c2dm.intent.UNREGISTER";

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    @Override
    public boolean stopService(Intent name) {
        // Stopping any service through this context also disconnects the shared MQTT client first.
        disconnect();

        return super.stopService(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // myApp is needed by every callback and by the static disconnect, so it is set before the
        // receiver and alarm are prepared.
        myApp = (MyApplication) this.getApplication();
        // the keep-alive receiver and alarm that onDestroy releases
        registerReceiver(mReceiver, new IntentFilter(ACTION_KEEPALIVE));
        mManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_KEEPALIVE), 0);

        // Replaces the calling thread's StrictMode policy with one that detects disk and network
        // access and only logs it. The connect, ping and subscribe calls in mqttConnect run on
        // whatever thread calls handleCommand.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
    }


    public void mqttConnect() throws MqttException {

        myApp = (MyApplication) this.getApplication();
        Log.e("myApp", myApp.toString());
        Log.e("myApp.clientid", myApp.clientid);
        // Compares now with logintime stored in preferences. A gap above 600000 ms (ten minutes),
        // such as 700000, starts authfunction in the background. A missing logintime reads as 0,
        // so the first run re-authenticates. The connect below goes on with the current fields,
        // and a successful authfunction later rebuilds the client through reconnect.
        long nowtime = System.currentTimeMillis();

        spref = getSharedPreferences("gcm_regsiter_id", MODE_PRIVATE);
        final long logingap = nowtime - spref.getLong("logintime", 0);
        if (logingap > 600000) {

            new authfunction().execute();
        }

        // The reply topic id is the client id; subscribeTopic reads it, so it must be set before
        // connecting.
        myApp.replyId = myApp.clientid;

        CONNECTION_STRING = "tcp://" + myApp.Brokerip + ":" + myApp.Brokerport;
        if (myApp.debug) Log.i("CONNECTION_STRING", CONNECTION_STRING);
        try {
            // the client being replaced is let go first
            if (MyApplication.mClient != null) {
                disconnect();
                MyApplication.mClient.close();
            }
            // The new client uses in-memory persistence, so undelivered messages are not kept
            // across process restarts.
            MyApplication.mClient = new MqttClient(CONNECTION_STRING, myApp.clientid, new MemoryPersistence());

        } catch (MqttException e2) {
            e2.printStackTrace();
        }
        try {
            conOpt = new MqttConnectOptions();
            if (CLEAN_START) {
                conOpt.setCleanSession(CLEAN_START);
            }
            conOpt.setUserName(myApp.mqttusername);
            conOpt.setPassword(myApp.mq_p.toCharArray());
            MyApplication.mClient.setCallback(mqttCallback);
            // Connecting and subscribing happen only when a single ping succeeds. Otherwise the
            // client is left created but unconnected, and no receipt is posted.
            if (haveInternet()) {

                MyApplication.mClient.connect(conOpt);
                Log.e("myApp.clienti", MyApplication.mClient.toString());

                final StringBuilder builder = new StringBuilder();

                // The receipt posted to the handler is MQTT@connected or MQTT@not connected,
                // matching is_connnect_mq.
                if (MyApplication.mClient.isConnected()) {
                    subscribeTopic();
                    //调用subscribe 方法来订阅主题

                    builder.append("MQTT@connected");
                    myApp.is_connnect_mq = true;

                } else {
                    builder.append("MQTT@not connected");
                    myApp.is_connnect_mq = false;


                }

                final Message receipt = Message.obtain(mHandler, 0, builder.toString());
                receipt.sendToTarget();


            }

        } catch (MqttException e) {
            System.out.println("MqttException catched!! -- 1");
            myApp.is_connnect_mq = false;
            e.printStackTrace();
            // Reason code 4 is Paho's code for a bad user name or password, so fresh credentials
            // are fetched; a successful fetch leads to reconnect.
            if (e.getReasonCode() == 4) {

                new authfunction().execute();

            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Start entry point used by platforms that call onStart. onStartCommand below is
        // overridden without calling super, so each path runs handleCommand on its own.
        try {
            handleCommand();
        } catch (MqttException e) {

            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            handleCommand();
        } catch (MqttException e) {

            e.printStackTrace();
        }
        // Not sticky: if the system kills the process, the service stays stopped until something
        // starts it again.
        return START_NOT_STICKY;
    }

    // Set handler comes from any on active activity what needs MQTT
    public static void sethandler(Handler handler, String activity_name) {
        // Only one handler is held, so a later call replaces the earlier one; activity_name is not
        // used.
        mHandler = handler;
    }

    // Unset handler
    public static void unsethandler(Handler handler, String activity_name) {
        // Clears the handler whatever argument is passed, even if a different activity has
        // registered since.
        mHandler = null;
    }

    /**
     * Static so activities can call it directly. A null client ends in the NullPointerException
     * branch and is only logged. The client is neither closed nor cleared here, so mqttConnect and
     * reconnect close it themselves.
     */
    public static void disconnect() {
        try {

            MyApplication.mClient.disconnect();


            Log.i("myApp.mClient.disconnect()", "myApp.mClient.disconnect()");
        } catch (MqttException e) {
            if (myApp.debug)
                Log.i("disconnect exception",
                        e.toString());
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.i("NullPointerException",
                    e.toString());
            e.printStackTrace();
        }
        Log.i("myApp.mClient", String.valueOf(MyApplication.mClient));
    }

    private void handleCommand() throws MqttException {
        // Every start or bind rebuilds the connection, then runs the push registration and
        // scheduleKeepAlive, in that order.
        if (myApp.debug) Log.i("smarthome", TOPIC);
        mqttConnect();
        Check_GCM_Reg();
        scheduleKeepAlive();
    }

    public static void publish(Activity act, String topic_name, String content) {
        // The builder holds "<topic>: @publish_fail" and is posted to the handler only when
        // publishing throws MqttException. act is used only to reach MyApplication.
        StringBuilder builder = new StringBuilder();
        builder.append(topic_name);

        builder.append(": @publish_fail");
        MyApplication myApp_temp = (MyApplication) act.getApplication();
        if (myApp_temp.debug)
            Log.i(
                    "MQTT",
                    topic_name);
        try {
            if (myApp_temp.debug)
                Log.i(
                        "MQTT_content",
                        content);
            MqttTopic topic_send = MyApplication.mClient.getTopic(topic_name);
            // Publishes the default-charset bytes of content at QoS 0 without the retain flag. A
            // missing client is printed and otherwise ignored.
            topic_send.publish(content.getBytes(), 0, false);
            if (myApp_temp.debug)
                Log.d(
                        "MOTT-Publish", "ok");

        } catch (MqttException e) {
            System.out.println("MqttException catched!!  -- 2");
            final Message receipt = Message.obtain(mHandler, 0, builder.toString());
            receipt.sendToTarget();

        } catch (NullPointerException e) {
            System.out.println("NullPointerException");
        }
        if (myApp_temp.debug)
            Log.d(
                    "MOTT-Publish", content);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the receiver and alarm set up in onCreate and disconnects. It then clears
        // MyApplication.mClient, so later code finds no shared client.
        unregisterReceiver(mReceiver);
        unscheduleKeepAlive();
        if (MyApplication.mClient != null) {

            try {

                MyApplication.mClient.disconnect();
            } catch (MqttPersistenceException e) {
                e.printStackTrace();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            MyApplication.mClient = null;
        }
    }

    private void scheduleKeepAlive() {
        // Only logs when debug is on; it is called from handleCommand and from the keep-alive
        // receiver.
        if (myApp.debug)
            Log.i("MQTT_Polling ",
                    "scheduleKeepAlive");
    }

    private void unscheduleKeepAlive() {
        // Cancels the alarm PendingIntent built in onCreate.
        mManager.cancel(alarmIntent);
    }

    private void setNotiType(int iconId, String text) {
        // Shows one notification with default sound and the given ticker text; tapping it targets
        // mqttService through an activity PendingIntent. The id is fixed at 0, so each call
        // replaces the previous notification.
        Intent notifyIntent = new Intent(this, mqttService.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent appIntent = PendingIntent.getActivity(this, 0,
                notifyIntent, 0);
        Notification myNoti = new Notification();
        myNoti.icon = iconId;
        myNoti.tickerText = text;
        myNoti.defaults = Notification.DEFAULT_SOUND;
        myNoti.setLatestEventInfo(this, "MQTT收到訊息", text, appIntent);
        gNotMgr.notify(0, myNoti);
    }


    public void connectionLost() throws Exception {

    }

    public void reconnect() {
        // Called by authfunction once new broker details arrive. It closes the old client, builds
        // a new one from the updated MyApplication fields with a clean session, and connects
        // synchronously. subscribeTopic runs even when connect threw, and then only prints its own
        // failure.
        if (myApp.debug) Log.i("myApp.newcliented", myApp.clientid);
        CONNECTION_STRING = "tcp://" + myApp.Brokerip + ":" + myApp.Brokerport;
        if (myApp.debug) Log.i("CONNECTION_STRING", CONNECTION_STRING);
        try {
            // the client being replaced is let go first
            if (MyApplication.mClient != null) {
                disconnect();
                MyApplication.mClient.close();
            }
            MyApplication.mClient = new MqttClient(CONNECTION_STRING, myApp.clientid, new MemoryPersistence());
            conOpt = new MqttConnectOptions();
            conOpt.setCleanSession(true);
            conOpt.setUserName(myApp.mqttusername);
            conOpt.setPassword(myApp.mq_p.toCharArray());
            MyApplication.mClient.setCallback(mqttCallback);
            MyApplication.mClient.connect(conOpt);

        } catch (MqttException e) {
            e.printStackTrace();
        }

        subscribeTopic();
    }


    public void Check_GCM_Reg() {
        // Collects the IMEI, model and OS release for the gateway record and loads the stored push
        // id into MyApplication.GCMID. When no id is stored, it first sends the legacy register
        // intent with this app's PendingIntent and sender id. In both branches MyGcmTask posts the
        // record, with NOREGISTER as the id in the unregistered case.
        TelephonyManager tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        deviceIMEI = tManager.getDeviceId();
        manufacturer = Build.MODEL;
        PhoneOS = Build.VERSION.RELEASE;
        spref = getSharedPreferences(FILENAME, MODE_PRIVATE);
        device_id = spref.getString("device_id", noId);
        myApp.GCMID = device_id;
        if (myApp.debug) Log.i("myApp.GCMID", myApp.GCMID);
        service_id = spref.getString("service_id", noId1);
        Smarthome_Gcm = spref.getBoolean("Smarthome_GCM", false);
        String[] parm = {"post", device_id};
        if (device_id.equals(noId)) {
            final Intent intent = new Intent(gcmRegisterIntent);
            intent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
            intent.putExtra("sender", projectId);
            startService(intent);
            new MyGcmTask().execute(parm);
        } else {
            new MyGcmTask().execute(parm);
        }
    }


    // sub timer task: re-authenticates while the MQTT client stays disconnected
    private class mainTask
            extends TimerTask {
        /**
         * Runs on the Timer thread once per second until messageArrived cancels the timer. Each
         * tick that finds the client down and a successful ping starts a new authfunction; when
         * the client is connected, the tick only sets the flag.
         */
        public void run() {
            Log.i("MMMM", "MMMM");

            if ((MyApplication.mClient.isConnected() == false)) {
                Log.i("MQTT_connectionlost_timer", "not reconnect");
                try {
                    if (haveInternet()) {
                        new authfunction().execute();
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                myApp.is_connnect_mq = true;
            }
        }
    }

    private boolean haveInternet() throws IOException, InterruptedException {
        // Runs the system ping once and blocks the calling thread until it exits; exit status 0
        // counts as reachable.
        Runtime runtime = Runtime.getRuntime();
        Process proc = runtime.exec("ping -c 1 www.google.com");
        int returnVal = proc.waitFor();
        proc.destroy();
        boolean reachable = (returnVal == 0);
        return reachable;
    }


    /**
     * Posts the user name and password as a form to the auth endpoint chosen by myApp.areaNum,
     * which runs from 1 to 4. The request runs on the AsyncTask background thread. onPostExecute,
     * on the main thread, copies broker and service details from a 200 response and calls
     * reconnect.
     */
    private class authfunction extends AsyncTask<String, Void, String> {

        String strResult = null;
        SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        @Override
        protected String doInBackground(String... parms) {


            HttpClient httpclient = new DefaultHttpClient();
            SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
            pref.edit();

            final HttpParams httpParameters = httpclient.getParams();

            // Only a 2000 ms connection timeout is set; reading the response has no timeout here.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 2000);

            try {
                // When MyApplication holds no user name, the credentials come from us1 and ps1 in
                // preferences, or are empty when those keys are absent.
                if (myApp.u1 == null) {
                    Log.e("myApp.u1==null ", "1111");
                    myApp.u1 = pref.getString("us1", "");
                    myApp.p1 = pref.getString("ps1", "");
                }
                HttpPost httppost = null;
                if (myApp.areaNum == 1) {
                    httppost = new HttpPost("https://auth1.iot-service.example/auth/app");
                } else if (myApp.areaNum == 2) {
                    httppost = new HttpPost("https://auth2.iot-service.example/auth/app");
                } else if (myApp.areaNum == 3) {
                    httppost = new HttpPost("https://auth-test.iot-service.example/auth/app");
                } else if (myApp.areaNum == 4) {
                    httppost = new HttpPost("https://auth4.iot-service.example/auth/app");
                }
                List<NameValuePair> urlParameters = new ArrayList<>();
                urlParameters.add(new BasicNameValuePair("username", myApp.u1));
                urlParameters.add(new BasicNameValuePair("password", myApp.p1));
                httppost.setEntity(new UrlEncodedFormEntity(urlParameters));
                HttpResponse response = httpclient.execute(httppost);
                Log.d("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));
                // A 200 keeps the body, and a 401 stores ERROR. Any other status leaves strResult
                // null, which onPostExecute treats as a failure.
                if (response.getStatusLine().getStatusCode() == 200) {
                    strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                } else if (response.getStatusLine().getStatusCode() == 401) {
                    Log.i("op_log", "帳號密碼錯誤");
                    strResult = "ERROR";
                }
            } catch (IllegalStateException e) {
                Log.i("loginexe _ IllegalStateException", e.toString());
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                Log.i("loginexe _ ClientProtocolException", e.toString());
                myApp.is_auth_sucess = false;
                e.printStackTrace();
            } catch (IOException e) {
                // A network failure opens loginUI with the new-task flag, which starting an
                // activity from a service context needs.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), loginUI.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                if (myApp.debug) Log.i("loginexe _ IllegalArgumentException", e.toString());
                myApp.is_auth_sucess = false;

                e.printStackTrace();
            }

            return strResult;

        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Failure covers both null and ERROR. On success, every MqttServer field is copied
            // into MyApplication before reconnect reads them. The password error count and time
            // are reset, and a new logintime is stored so mqttConnect skips re-authentication for
            // the next ten minutes.
            if (strResult == null || strResult.contains("ERROR")) {
                myApp.is_auth_sucess = false;
            } else {
                if (myApp.debug) Log.i("Loginexe ", "認證成功");

                pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
                JSONObject temp;
                try {
                    temp = new JSONObject(strResult);
                    myApp.ServiceID = temp.getString("ServiceId");
                    myApp.Brokerip = temp.getJSONObject("MqttServer").getString("IP");
                    myApp.Brokerport = temp.getJSONObject("MqttServer").getString("Port");
                    myApp.clientid = temp.getJSONObject("MqttServer").getString("ClientId");
                    if (myApp.debug) Log.i("myApp.clientid", myApp.clientid);
                    myApp.mqttusername = temp.getJSONObject("MqttServer").getString("Username");
                    myApp.mq_p = temp.getJSONObject("MqttServer").getString("Password");
                    myApp.is_auth_sucess = true;
                    myApp.login_error_count = 0;
                    editor.putInt("pwderrorcount", 0);
                    editor.putLong("pwderrortime", 0);
                    long logintime = System.currentTimeMillis();
                    editor.putLong("logintime", logintime);
                    editor.commit();
                    reconnect();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    /**
     * params[0] picks the action, post or delete, and params[1] is passed along. Both request
     * bodies use the outer device_id field rather than that argument.
     */
    private class MyGcmTask extends AsyncTask<String, Void, String> {

        StringBuilder builder1 = new StringBuilder();

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            if (params[0].equals("post")) {
                result = postData(params[1]);
            } else if (params[0].equals("delete")) {
                result = deleteData(params[1]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Sends a JSON registration record to the addGCMID path on the gateway address. Status 200
         * and 500 both set Smarthome_GCM in preferences; other statuses return null, and transport
         * errors return the exception name.
         */
        public String postData(String device) {
            Log.i("add GCM", "GCMCCC");
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(myApp.Gatewayip+"/SmartHomeWS/APP/addGCMID");

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("ServiceID", myApp.ServiceID);
                jsonObject.accumulate("GCMID", device_id);
                jsonObject.accumulate("IMEI", deviceIMEI);
                jsonObject.accumulate("AppType", "1");

                jsonObject.accumulate("PhoneModel", manufacturer);
                jsonObject.accumulate("PhoneOS", PhoneOS);
                jsonObject.accumulate("APPVer", myApp.AppVer);
                jsonObject.accumulate("AccessToken", myApp.access_token);

                String json = jsonObject.toString();

                StringEntity se = new StringEntity(json);
                httppost.setEntity(se);

                //Set some headers to inform server about the type of the content
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                if (myApp.debug)
                    Log.d("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));
                Log.i("response.getStatusLine().getStatusCode()", String.valueOf(response.getStatusLine().getStatusCode()));

                if (response.getStatusLine().getStatusCode() == 200) {

                    String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                    SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("Smarthome_GCM", true);
                    Log.e("add GCM", strResult);
                    JSONObject temp = new JSONObject(strResult);
                    String vertemp = temp.getString("OfficalAPPVer");
                    Log.e("version", vertemp);
                    // Compares version tails by position. It takes AppVer up to "(" and drops its
                    // first 2 characters, then drops 4 more from that and from OfficalAPPVer. The
                    // remaining digits are parsed as ints, so tails of 18 from the server and 17
                    // locally mark a newer version.
                    String verdowns1 = myApp.AppVer.split("\\(")[0].substring(2);
                    Log.e("verdowns1", verdowns1);
                    Log.e("1", vertemp.substring(4));
                    Log.e("2", verdowns1.substring(4));
                    if (Integer.parseInt(vertemp.substring(4)) > Integer.parseInt(verdowns1.substring(4))) {
                        Log.i("version", "not same");
                        // AAA or BBB is stored as appversion, and is_show_version tells the
                        // screens whether to announce the newer version.
                        isnewversion = "AAA";
                        builder1.append("Version@AAA");
                        myApp.is_show_version = true;

                    } else {
                        Log.i("version", "same");
                        isnewversion = "BBB";
                        builder1.append("Version@BBB");
                        myApp.is_show_version = false;
                    }
                    editor.putString("appversion", isnewversion);
                    editor.commit();
                    return strResult;

                } else if (response.getStatusLine().getStatusCode() == 500) {
                    String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                    SharedPreferences pref = getApplicationContext().getSharedPreferences(FILENAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("Smarthome_GCM", true);
                    editor.commit();

                    return strResult;

                }

            } catch (ClientProtocolException e) {

                return "ClientProtocolException";
            } catch (IOException e) {
                return "IOException";
            } catch (JSONException e) {
            }
            return null;
        }
    }

    /**
     * Mirrors postData for removal with a smaller body. It returns the response body only on 200
     * and does not touch preferences; transport errors return the exception name, and other
     * outcomes return null.
     */
    public String deleteData(String device) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(myApp.Gatewayip+"/SmartHomeWS/APP/deleteGCMID");
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("ServiceID", myApp.ServiceID);
            jsonObject.accumulate("GCMID", device_id);
            jsonObject.accumulate("IMEI", deviceIMEI);
            jsonObject.accumulate("AccessToken", myApp.access_token);

            String json = jsonObject.toString();
            StringEntity se = new StringEntity(json);
            httppost.setEntity(se);

            //Set some headers to inform server about the type of the content
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            HttpResponse response = httpclient.execute(httppost);
            if (myApp.debug)
                Log.d("response.getStatusLine().getStatusCode()_delete", String.valueOf(response.getStatusLine().getStatusCode()));

            if (response.getStatusLine().getStatusCode() == 200) {
                String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                return strResult;

            }

        } catch (ClientProtocolException e) {

            return "ClientProtocolException";
        } catch (IOException e) {
            return "IOException";
        } catch (JSONException e) {
        }
        return null;
    }
}
