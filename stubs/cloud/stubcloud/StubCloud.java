package stubcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in smart-home cloud (not the real service): the sign-in servers (HTTPS on 127.0.0.1:443),
 * the gateway web service (HTTPS on 127.0.0.1:8284), the MQTT broker (Debian's mosquitto on a
 * free loopback port) and the home's service controller behind it (an MQTT client here). It keeps
 * one home in memory, loaded from stubs/cloud/home.json, and computes every answer from the
 * requests and that home. The app's fixed host names reach it through the hosts file
 * (stubs/hosts.sh); its certificate is target/stub-cloud.p12, made by the build.
 */
public class StubCloud {

	private static StubCloud running;

	private JSONObject home;
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> passCodes = new HashMap<String, String>();
	private final Map<String, Boolean> pushEnable = new HashMap<String, Boolean>();
	/** Push ids the app registered, and every MQTT request the controller received. */
	public final List<String> pushIds = new ArrayList<String>();
	public final List<String> requests = new ArrayList<String>();
	private String pendingSeq;
	private int mqttPort;
	private Process mosquitto;
	private MqttClient controller;

	/** Starts the servers once per JVM, and (re)loads the home from its data file. */
	public static synchronized StubCloud start() throws Exception {
		if (running == null) {
			running = new StubCloud();
			running.serve();
			running.connectController();
		}
		running.load();
		return running;
	}

	private synchronized void load() throws IOException, JSONException {
		home = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/home.json")), StandardCharsets.UTF_8));
		tokens.clear();
		passCodes.clear();
		pushEnable.clear();
		pushIds.clear();
		requests.clear();
		pendingSeq = null;
	}

	private void serve() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/stub-cloud.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		for (int port : new int[] { 443, 8284 }) {
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					answer(ex);
				}
			});
			server.start();
		}
		try (ServerSocket s = new ServerSocket(0)) {
			mqttPort = s.getLocalPort();
		}
		startBroker();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				mosquitto.destroy();
			}
		});
	}

	private void startBroker() throws Exception {
		mosquitto = new ProcessBuilder("mosquitto", "-p", String.valueOf(mqttPort)).redirectErrorStream(true)
				.redirectOutput(new File("target/mosquitto.log")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", mqttPort)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
	}

	/** Connects the service controller to the broker, anew after a broker restart. */
	private void connectController() throws Exception {
		if (controller != null) {
			try {
				controller.disconnectForcibly(100, 100);
			} catch (Exception e) {
				// already down, as after a broker restart
			}
			controller.close(true);
		}
		controller = new MqttClient("tcp://127.0.0.1:" + mqttPort, "service-controller", new MemoryPersistence());
		controller.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
				System.err.println("stand-in controller lost its link: " + cause);
			}

			public void messageArrived(String topic, MqttMessage msg) {
				try {
					control(topic, new String(msg.getPayload(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		controller.connect();
		controller.subscribe("SH/+/reqTo/sc", 1);
	}

	/** Restarts the broker, which drops every client's link; the controller connects again. */
	public void restartBroker() throws Exception {
		mosquitto.destroy();
		mosquitto.waitFor();
		startBroker();
		connectController();
	}

	/** The last two-factor pass code "mailed" to an account. */
	public synchronized String passCode(String user) {
		return passCodes.get(user);
	}

	public synchronized JSONObject device(String name, String id) throws JSONException {
		JSONArray devices = home.getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++) {
			JSONObject d = devices.getJSONObject(i);
			if (d.getString("AccessoryName").equals(name) && d.getString("AccID").equals(id)) {
				return d;
			}
		}
		return null;
	}

	private JSONObject account(String user) throws JSONException {
		JSONArray accounts = home.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("user").equals(user)) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- HTTPS

	private void answer(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			String text = buf.toString("UTF-8");
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (text.startsWith("{")) {
				JSONObject json = new JSONObject(text);
				for (java.util.Iterator<String> it = json.keys(); it.hasNext();) {
					String k = it.next();
					q.put(k, json.get(k).toString());
				}
				q.put("", text);
			} else {
				q.putAll(form(text));
			}
			Object[] reply;
			synchronized (this) {
				reply = route(ex.getRequestURI().getPath(), q);
			}
			status = (Integer) reply[0];
			body = reply[1].toString();
		} catch (Exception e) {
			status = 500;
			body = "{\"Desc\":\"" + e + "\"}";
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return m;
	}

	private static Object[] ok(Object body) {
		return new Object[] { 200, body };
	}

	private Object[] route(String path, Map<String, String> q) throws Exception {
		if (path.equals("/auth/app")) {
			JSONObject acc = account(q.get("username"));
			if (q.get("username") == null || q.get("username").isEmpty() || q.get("password") == null || q.get("password").isEmpty()) {
				return new Object[] { 400, "{}" };
			}
			if (acc == null || !acc.getString("password").equals(q.get("password"))) {
				return new Object[] { 401, "{}" };
			}
			return ok(new JSONObject().put("ServiceId", acc.getString("ServiceId")).put("MqttServer", new JSONObject()
					.put("IP", "127.0.0.1").put("Port", String.valueOf(mqttPort)).put("ClientId", "app-" + acc.getString("user"))
					.put("Username", acc.getString("user")).put("Password", UUID.randomUUID().toString())));
		}
		if (path.equals("/SmartHomeWS/oauth/access_token")) {
			JSONObject acc = account(q.get("x_auth_username"));
			if (acc == null || !acc.getString("password").equals(q.get("x_auth_password"))) {
				return new Object[] { 401, "" };
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, acc.getString("user"));
			return ok("oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", ""));
		}
		if (path.equals("/SmartHomeWS/oauth/verify_credentials")) {
			JSONObject acc = account(q.get("x_auth_username"));
			if (acc == null) {
				return new Object[] { 404, "{}" };
			}
			if (acc.optBoolean("locked")) {
				return ok(new JSONObject().put("isLocked", true).put("msgContent", acc.getString("lockMessage")));
			}
			boolean valid = acc.getString("user").equals(tokens.get(q.get("oauth_token")));
			return ok(new JSONObject().put("isLocked", false).put("msgContent", valid ? "驗證成功" : "登入失敗，帳號或密碼錯誤"));
		}
		String api = path.substring(path.lastIndexOf('/') + 1);
		String user = tokens.get(q.get("AccessToken"));
		if (!path.startsWith("/SmartHomeWS/APP/") || user == null) {
			return ok("{\"Result\":1006}");
		}
		JSONObject acc = account(user);
		JSONArray devices = home.getJSONArray("devices");
		if (api.equals("logAppOP")) {
			return ok("{\"Desc\":\"成功\"}");
		} else if (api.equals("addGCMID")) {
			pushIds.add(q.get("GCMID"));
			return ok("{\"OfficalAPPVer\":\"1.0.1\",\"Desc\":\"成功\"}");
		} else if (api.equals("getAllDevicesList")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < devices.length(); i++) {
				list.put(deviceRow(devices.getJSONObject(i)));
			}
			return ok(new JSONObject().put("Devices", list));
		} else if (api.equals("getDeviceCautionMessage")) {
			JSONArray msgs = new JSONArray();
			for (int i = 0; i < devices.length(); i++) {
				JSONObject d = devices.getJSONObject(i);
				if (d.getString("AccessoryCode").equals(q.get("AccessoryCode")) && d.getString("AccID").equals(q.get("AccID")) && d.has("cautions")) {
					for (int j = 0; j < d.getJSONArray("cautions").length(); j++) {
						msgs.put(new JSONObject().put("CautionContent", d.getJSONArray("cautions").getString(j)));
					}
				}
			}
			return new Object[] { msgs.length() > 0 ? 200 : 404, new JSONObject().put("CautionMsg", msgs) };
		} else if (api.equals("getTwoFactorAuthSettings")) {
			return ok(new JSONObject().put("enable", acc.optBoolean("twoFactor")));
		} else if (api.equals("setTwoFactorAuthSettings")) {
			acc.put("twoFactor", Boolean.parseBoolean(q.get("enable")));
			return ok("{\"Desc\":\"成功\"}");
		} else if (api.equals("sendTwoFactorAuthMessage")) {
			passCodes.put(user, String.format("%06d", new Random().nextInt(1000000)));
			return ok("{\"Desc\":\"成功\"}");
		} else if (api.equals("verifyTwoFactorAuth")) {
			boolean match = q.get("passCode") != null && q.get("passCode").equals(passCodes.get(user));
			return ok(new JSONObject().put("Desc", match ? "成功" : "驗證碼錯誤，請重新登入"));
		} else if (api.equals("getAPPPushParm")) {
			Boolean on = pushEnable.get(user);
			return ok(new JSONObject().put("PushEnable", on == null || on));
		} else if (api.equals("setAPPPushParm")) {
			pushEnable.put(user, Boolean.parseBoolean(q.get("PushEnable")));
			return ok("{\"Desc\":\"成功\"}");
		} else if (api.equals("modifyPassword")) {
			if (!acc.getString("password").equals(q.get("OldPassword"))) {
				return new Object[] { 400, "{\"Desc\":\"原密碼錯誤\"}" };
			}
			acc.put("password", q.get("NewPassword"));
			return ok("{\"Desc\":\"成功\"}");
		} else if (api.equals("getIPCamList") || api.equals("getIPCamSaveDays")) {
			JSONArray cams = new JSONArray();
			for (int i = 0; i < devices.length(); i++) {
				JSONObject d = devices.getJSONObject(i);
				if (d.getString("AccessoryCode").equals("4")) {
					cams.put(new JSONObject().put("AccDesc", d.getString("AccDesc")).put("AccID", d.getString("AccID"))
							.put("AccessoryCode", "4").put("SaveDays", d.getInt("saveDays")).put("S3UploadMode", d.getInt("uploadMode")));
				}
			}
			return ok(new JSONObject().put("IPCams", cams).put("CloudStorage", home.getInt("cloudStorage")));
		} else if (api.equals("setIPCamSaveDays")) {
			if (pendingSeq != null) {
				return ok(new JSONObject().put("isSetup", true).put("Seq", pendingSeq));
			}
			JSONArray cams = new JSONObject(q.get("")).getJSONArray("IPCams");
			int sum = 0;
			for (int i = 0; i < cams.length(); i++) {
				sum += cams.getJSONObject(i).getInt("SaveDays");
			}
			if (sum > home.getInt("cloudStorage")) {
				return new Object[] { 400, "{\"Desc\":\"超過儲存總天數\"}" };
			}
			for (int i = 0; i < cams.length(); i++) {
				device("IPCamera", cams.getJSONObject(i).getString("AccID")).put("saveDays", cams.getJSONObject(i).getInt("SaveDays"));
			}
			pendingSeq = String.valueOf(System.currentTimeMillis());
			return ok(new JSONObject().put("isSetup", false).put("Seq", pendingSeq));
		} else if (api.equals("getIPCamLiveURL")) {
			JSONObject d = device("IPCamera", q.get("AccID"));
			return ok(new JSONObject().put("Url", d.getString("live")).put("Username", d.getString("camUser")).put("Password", d.getString("camPassword")));
		} else if (api.equals("getEvents") || api.equals("getVideoEvents")) {
			String begin = day(q.get("BeginTime")) + q.get("BeginTime").substring(q.get("BeginTime").indexOf(' '));
			String end = day(q.get("EndTime")) + q.get("EndTime").substring(q.get("EndTime").indexOf(' '));
			JSONArray found = new JSONArray();
			JSONArray events = home.getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				String t = e.getString("EventTime");
				if (t.compareTo(begin) >= 0 && t.compareTo(end) <= 0 && (api.equals("getEvents") || e.getBoolean("isVideo"))) {
					found.put(e);
				}
			}
			return ok(found.length() == 0 ? new JSONObject().put("Result", 1001) : new JSONObject().put("Events", found));
		} else if (api.equals("getHistVideoListV2")) {
			JSONArray cams = new JSONArray();
			JSONArray recordings = home.getJSONArray("recordings");
			for (int i = 0; i < recordings.length(); i++) {
				JSONObject r = recordings.getJSONObject(i);
				if (r.getString("EventTime").equals(q.get("EventTime"))) {
					JSONArray files = new JSONArray();
					for (int j = 0; j < r.getJSONArray("files").length(); j++) {
						JSONArray f = r.getJSONArray("files").getJSONArray(j);
						files.put(new JSONObject().put("FilePath", "IPCamera." + r.getString("AccID") + "/" + f.getString(0)).put("FileName", f.getString(1)));
					}
					cams.put(new JSONObject().put("AccDesc", device("IPCamera", r.getString("AccID")).getString("AccDesc")).put("Files", files));
				}
			}
			return ok(new JSONObject().put("IPCams", cams));
		} else if (api.equals("getHistVideoURL")) {
			String[] path2 = q.get("FilePath").split("/", 2);
			JSONObject d = device("IPCamera", path2[0].substring("IPCamera.".length()));
			return ok(new JSONObject().put("URL", d.getString("history") + path2[1] + "/" + q.get("FileName")));
		} else if (api.equals("getPowerAndThermoHygrometerValues")) {
			JSONArray power = new JSONArray();
			JSONArray thermo = new JSONArray();
			for (int i = 0; i < devices.length(); i++) {
				JSONObject d = devices.getJSONObject(i);
				if (d.getString("AccessoryCode").equals("6")) {
					power.put(new JSONObject().put("AccDesc", d.getString("AccDesc")).put("AccID", d.getString("AccID"))
							.put("StatePower", d.getBoolean("on") ? d.getInt("watts") : 0));
				} else if (d.getString("AccessoryCode").equals("9")) {
					thermo.put(new JSONObject().put("AccDesc", d.getString("AccDesc")).put("AccID", d.getString("AccID"))
							.put("StateTemperature", d.getDouble("temperature")).put("StateHumidity", d.getDouble("humidity")));
				}
			}
			return ok(new JSONObject().put("PowerOutlets", power).put("ThermoHygrometers", thermo));
		} else if (api.equals("getAllSchedules")) {
			JSONArray list = new JSONArray();
			JSONArray schedules = home.getJSONArray("schedules");
			for (int i = 0; i < schedules.length(); i++) {
				JSONObject s = schedules.getJSONObject(i);
				JSONArray desc = new JSONArray();
				for (int j = 0; j < s.getJSONArray("targets").length(); j++) {
					String[] t = s.getJSONArray("targets").getString(j).split("\\.");
					desc.put(device(t[0], t[1]).getString("AccDesc"));
				}
				list.put(new JSONObject().put("CtlID", s.getInt("CtlID")).put("CtlName", s.getString("CtlName")).put("Enable", s.getBoolean("Enable"))
						.put("ScheduleTime", s.getString("ScheduleTime")).put("CtlTargets", s.getJSONArray("targets"))
						.put("CtlCmds", s.getJSONArray("cmds")).put("CtlTargetDesc", desc));
			}
			return ok(new JSONObject().put("Schedules", list));
		} else if (api.equals("getAllScenarios")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < home.getJSONArray("scenes").length(); i++) {
				list.put(new JSONObject().put("CtlID", i + 1).put("CtlName", home.getJSONArray("scenes").getString(i)));
			}
			return ok(new JSONObject().put("NowCtlID", home.getInt("currentScene")).put("Scenarios", list));
		}
		return new Object[] { 404, "{}" };
	}

	/** "2026-12-1 00:00:00" and "2026-12-01 00:00:00" both give "2026-12-01". */
	private static String day(String time) {
		String[] d = time.substring(0, time.indexOf(' ')).split("-");
		return String.format("%s-%02d-%02d", d[0], Integer.parseInt(d[1]), Integer.parseInt(d[2]));
	}

	private JSONObject deviceRow(JSONObject d) throws JSONException {
		String code = d.getString("AccessoryCode");
		String state = "已連線";
		if (code.equals("1")) {
			state = d.getBoolean("on") ? "警示中" : "待命中";
		} else if (code.equals("6")) {
			state = d.getBoolean("on") ? "開啟電源" : "關閉電源";
		} else if (code.equals("9")) {
			state = d.getDouble("temperature") + "°C;" + d.getInt("humidity") + "%";
		} else if (code.equals("3")) {
			state = d.getString("state");
		} else if (code.equals("5")) {
			state = "感測中";
		}
		return new JSONObject().put("AccessoryCode", code).put("AccessoryName", d.getString("AccessoryName")).put("AccID", d.getString("AccID"))
				.put("AccDesc", d.getString("AccDesc")).put("AccMAC", d.getString("AccMAC")).put("StatusID", d.getBoolean("online") ? "1" : "-1")
				.put("StatusName", d.getBoolean("online") ? "已連線" : "未連線").put("StateOnOff", state)
				.put("UpdateTime", d.optString("updated", "2026-12-12 09:00:00"));
	}

	// ---------------------------------------------------------------- service controller over MQTT

	private void control(String topic, String payload) throws Exception {
		JSONObject req = new JSONObject(payload);
		JSONArray changed = new JSONArray();
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (this) {
			requests.add(payload);
			if (!req.optString("Func").equals("SetParameterValues")) {
				return;
			}
			JSONArray params = req.getJSONObject("Data").getJSONArray("ParameterList");
			for (int i = 0; i < params.length(); i++) {
				JSONObject p = params.getJSONObject(i);
				String[] n = p.getString("Name").split("\\.");
				if (n.length == 5 && n[1].equals("X_CHT_COM_Accessories") && n[4].equals("CtrlCmd")) {
					JSONObject d = device(n[2], n[3]);
					d.put("on", p.getInt("Value") == 1).put("updated", now);
					String base = "Device.X_CHT_COM_Accessories." + n[2] + "." + n[3];
					changed.put(new JSONObject().put("Name", base + ".LastActivityTime").put("Value", now));
					changed.put(new JSONObject().put("Name", base + ".StateOnOff").put("Value", d.getBoolean("on")));
				} else if (n.length == 5 && n[4].equals("S3UploadMode")) {
					device(n[2], n[3]).put("uploadMode", p.getInt("Value"));
					pendingSeq = null;
					String base = "Device.X_CHT_COM_Accessories." + n[2] + "." + n[3];
					changed.put(new JSONObject().put("Name", base + ".LastActivityTime").put("Value", now));
					changed.put(new JSONObject().put("Name", base + ".S3UploadMode").put("Value", p.getInt("Value")));
				} else if (p.getString("Name").equals("Device.Services.X_CHT_COM_Scene.CtrlSceneNumber")) {
					home.put("currentScene", p.getInt("Value"));
					changed.put(new JSONObject().put("Name", p.getString("Name")).put("Value", p.getInt("Value")));
				} else if (n.length == 5 && n[2].equals("X_CHT_COM_Schedule") && n[4].equals("Enable")) {
					JSONArray schedules = home.getJSONArray("schedules");
					for (int j = 0; j < schedules.length(); j++) {
						if (String.valueOf(schedules.getJSONObject(j).getInt("CtlID")).equals(n[3])) {
							schedules.getJSONObject(j).put("Enable", p.getBoolean("Value"));
						}
					}
					changed.put(new JSONObject().put("Name", p.getString("Name")).put("Value", p.getBoolean("Value")));
				}
			}
		}
		if (changed.length() > 0) {
			JSONObject inform = new JSONObject().put("Func", "Inform").put("Time", now).put("Data",
					new JSONObject().put("Event", new JSONObject().put("EventCode", "4 VALUE CHANGE")).put("ParameterList", changed));
			// the topic's publish does not wait: a wait here would block the callback thread it runs on
			controller.getTopic("SH/" + topic.split("/")[1] + "/sc/status").publish(inform.toString().getBytes(StandardCharsets.UTF_8), 0, false);
		}
	}
}
