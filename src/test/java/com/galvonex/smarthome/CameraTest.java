package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** Cameras, live video, events and event videos. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Test
	public void cameraTapOpensLiveVideoForTheChosenProfile() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("攝影機");
		host.tap(host.row(R.id.lv_indoor_cameralist, "後門攝影機").findViewById(R.id.btn_camera));
		host.follow();
		assertTrue(host.on(RTSP_Play.class));
		assertEquals("rtsp://viewer:cam2pass@cam2.home.lan:554/live1", host.screen.getIntent().getStringExtra("url"));
	}

	@Test
	public void liveVideoPlaysTheGivenAddress() throws Exception {
		Host host = new Host();
		host.launch(new Intent(host.app, RTSP_Play.class).putExtra("url", "rtsp://viewer:pw@cam1.home.lan:554/live2")
				.putExtra("title", "客廳攝影機").putExtra("Camera_id", "1").putExtra("Accesscode", "4"));
		ShadowVideoView video = shadowOf((VideoView) host.view(R.id.vw_cameraplay));
		assertEquals("rtsp://viewer:pw@cam1.home.lan:554/live2", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals("客廳攝影機", host.screen.getTitle().toString());
	}

	private static void pick(Host host, int button, int year, int month, int day) {
		host.click(button);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month - 1, day);
		host.tap(dialog.getButton(DatePickerDialog.BUTTON_POSITIVE));
	}

	private static int rows(Host host) {
		ListView list = (ListView) host.view(R.id.lv_eventlist);
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	@Test
	public void eventsOfTodayThenOfAChosenRangeAllOrVideo() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("事件查詢");
		host.until(10000, () -> "查無資料".equals(host.toast()) && rows(host) == 0);
		pick(host, R.id.startdate, 2026, 12, 1);
		pick(host, R.id.enddate, 2026, 12, 3);
		assertEquals("2026-12-1", host.text(R.id.editText1));
		host.click(R.id.btn_allevent);
		host.until(10000, () -> rows(host) == 3);
		assertTrue(Host.shows(host.row(R.id.lv_eventlist, "警報觸發"), "2026-12-03 13:05:00"));
		host.until(10000, () -> ((ListView) host.view(R.id.lv_eventlist)).getChildAt(0).findViewById(R.id.tv_eventtime).getWidth() > 0);
		host.click(R.id.btn_videoevent);
		host.until(10000, () -> rows(host) == 1);
		View video = host.row(R.id.lv_eventlist, "偵測到移動");
		assertEquals(View.VISIBLE, video.findViewById(R.id.iv_isVideo).getVisibility());
		host.tap(video.findViewById(R.id.iv_isVideo));
		host.follow();
		assertTrue(host.on(event_video.class));
		assertEquals("時間:2026-12-01 22:40:00", host.text(R.id.tv_eo_time));
	}

	@Test
	public void eventRangeRules() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("事件查詢");
		pick(host, R.id.startdate, 2026, 12, 1);
		pick(host, R.id.enddate, 2026, 12, 3);
		host.click(R.id.btn_allevent);
		host.until(10000, () -> rows(host) == 3);
		// a range without events empties the list
		pick(host, R.id.startdate, 2026, 11, 20);
		pick(host, R.id.enddate, 2026, 11, 21);
		host.click(R.id.btn_allevent);
		host.until(10000, () -> rows(host) == 0);
		assertEquals("查無資料", host.toast());
		// an end before the start is pointed out
		pick(host, R.id.enddate, 2026, 11, 19);
		assertEquals("結束時間應晚於開始時間喔", host.toast());
		// a refused token
		host.myApp().access_token = "expired";
		host.click(R.id.btn_allevent);
		host.until(10000, () -> "拒絕存取".equals(host.toast()));
	}

	@Test
	public void unreachableGatewayLeavesCamerasEventsAndVideoFilesAsTheyWere() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		String gateway = host.myApp().Gatewayip;
		host.open("攝影機");
		host.row(R.id.lv_indoor_cameralist, "後門攝影機");
		host.myApp().Gatewayip = "https://127.0.0.1:1";
		host.controller.pause().resume();
		host.idleFor(2000);
		host.row(R.id.lv_indoor_cameralist, "後門攝影機");
		host.myApp().Gatewayip = gateway;
		host.launch(MainActivity.class);
		host.open("事件查詢");
		pick(host, R.id.startdate, 2026, 12, 1);
		pick(host, R.id.enddate, 2026, 12, 3);
		host.click(R.id.btn_allevent);
		host.until(10000, () -> rows(host) == 3);
		host.myApp().Gatewayip = "https://127.0.0.1:1";
		host.click(R.id.btn_videoevent);
		host.idleFor(2000);
		assertEquals(3, rows(host));
		host.launch(new Intent(host.app, event_video.class).putExtra("time", "2026-12-01 22:40:00").putExtra("device", "客廳攝影機")
				.putExtra("status", "偵測到移動").putExtra("eventtype", "3").putExtra("AccessoryCode", "4").putExtra("AccID", "1"));
		host.idleFor(2000);
		assertTrue(host.on(event_video.class));
	}

	private static HashMap<String, Object> row(Object... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void longListsBindEveryRow() throws Exception {
		Host host = new Host();
		ListView parent = new ListView(host.app);
		ArrayList<HashMap<String, Object>> cameras = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> files = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();
		for (int i = 1; i <= 1001; i++) {
			cameras.add(row("CameraOnOff", 0, "Button_title", "攝影機" + i, "Acc_id", String.valueOf(i), "AccessoryCode", "4"));
			files.add(row("cameraname", "攝影機" + i, "numfiles", 1));
			events.add(row("EventTime", "2026-12-01 22:40:00", "EventMsg", "偵測到移動", "AccDesc", "攝影機" + i, "ReadFlag", "1",
					"EventLevel", R.drawable.state_01, "isVideo", 0, "EventType", "3", "AccCode_ID", "4,1"));
		}
		View camera = new LV_cameralist_baseadapter(host.app, cameras, R.layout.lv_cameralist,
				new String[] { "CameraOnOff", "Button_title", "Acc_id", "AccessoryCode" }, new int[] { 0, R.id.tv_cameraname1 }).getView(5, null, parent);
		assertTrue(Host.shows(camera, "攝影機6"));
		View file = new LV_eventvideolist_baseadapter(host.app, files, R.layout.lv_eventvidellist,
				new String[] { "cameraname", "numfiles" }, new int[] { R.id.tv_eo_camera, R.id.btn_camera_step1 }).getView(10, null, parent);
		assertTrue(Host.shows(file, "攝影機11"));
		View event = new LV_eventlist_baseadapter(host.app, events, R.layout.lv_eventlist,
				new String[] { "EventTime", "EventMsg", "AccDesc", "ReadFlag", "EventLevel", "isVideo", "EventType", "AccCode_ID" },
				new int[] { R.id.tv_eventtime, R.id.iv_eventstates }).getView(1000, null, parent);
		assertTrue(Host.shows(event, "攝影機1001"));
	}

	@Test
	public void eventVideoPlaysAFileAndThenTheNext() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.launch(new Intent(host.app, event_video.class).putExtra("time", "2026-12-01 22:40:00").putExtra("device", "客廳攝影機")
				.putExtra("status", "偵測到移動").putExtra("eventtype", "3").putExtra("AccessoryCode", "4").putExtra("AccID", "1"));
		View cam1 = host.row(R.id.lv_videolist, "客廳攝影機");
		assertEquals(View.VISIBLE, cam1.findViewById(R.id.btn_camera_step2).getVisibility());
		assertEquals(View.INVISIBLE, cam1.findViewById(R.id.btn_camera_step3).getVisibility());
		host.tap(cam1.findViewById(R.id.btn_camera_step1));
		host.until(10000, () -> host.on(RTSP_Play_Full.class));
		ShadowVideoView video = shadowOf((VideoView) host.view(R.id.vw_cameraplay));
		assertEquals("rtsp://cam1.home.lan:554/playback/20261201/224000.mp4", video.getVideoURIString());
		video.getOnCompletionListener().onCompletion(null);
		RTSP_Play_Full first = (RTSP_Play_Full) host.screen;
		host.until(10000, () -> host.screen != first);
		assertTrue(first.isFinishing());
		assertEquals("rtsp://cam1.home.lan:554/playback/20261201/224100.mp4",
				shadowOf((VideoView) host.view(R.id.vw_cameraplay)).getVideoURIString());
	}
}
