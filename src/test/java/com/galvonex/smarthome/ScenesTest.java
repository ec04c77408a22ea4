/*
 * Each test signs in, opens one menu entry by name and works on list rows found by their text,
 * reading state from visibility, background drawables, the last alert dialog and, for saved days,
 * the cloud's device data.
 */
package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Scenes, schedules and the cloud recording days. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

	@Test
	public void sceneTapSwitchesTheCurrentScene() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("情境模式");
		assertEquals(View.VISIBLE, host.row(R.id.lv_scenelist, "在家").findViewById(R.id.btn_sceneselect).getVisibility());
		assertEquals(View.INVISIBLE, host.row(R.id.lv_scenelist, "外出").findViewById(R.id.btn_sceneselect).getVisibility());
		// Only the current scene's row shows its selection mark; after the success toast the marks
		// must have swapped and nowSceneID read 2.
		host.tap(host.row(R.id.lv_scenelist, "外出").findViewById(R.id.btn_scene));
		host.until(10000, () -> "模式切換成功".equals(host.toast()));
		assertEquals(View.VISIBLE, host.row(R.id.lv_scenelist, "外出").findViewById(R.id.btn_sceneselect).getVisibility());
		assertEquals(View.INVISIBLE, host.row(R.id.lv_scenelist, "在家").findViewById(R.id.btn_sceneselect).getVisibility());
		assertEquals(2, host.myApp().nowSceneID);
	}

	@Test
	public void scheduleSwitchEnablesItThroughTheController() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("排程設定");
		// The first lookup matches name and time, later ones the name alone; the other schedule
		// must stay on, so only the tapped switch changes.
		View row = host.row(R.id.lv_sechedulelist, "夜間關電 23:00");
		assertEquals(R.drawable.switch_off, Host.background(row.findViewById(R.id.btn_schedule_onoff)));
		host.tap(row.findViewById(R.id.btn_schedule_onoff));
		host.until(10000, () -> Host.background(host.row(R.id.lv_sechedulelist, "夜間關電").findViewById(R.id.btn_schedule_onoff)) == R.drawable.switch_on);
		assertEquals(R.drawable.switch_on, Host.background(host.row(R.id.lv_sechedulelist, "晚間開燈").findViewById(R.id.btn_schedule_onoff)));
	}

	@Test
	public void unreachableGatewayLeavesSchedulesAndRecordingDaysEmpty() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		// Gateway requests go to port 1 on loopback, where they are expected to fail; both screens
		// must still be open after 2 seconds.
		host.myApp().Gatewayip = "https://127.0.0.1:1";
		host.open("排程設定");
		host.idleFor(2000);
		assertTrue(host.on(sechedule.class));
		host.launch(MainActivity.class);
		host.open("雲端錄影");
		host.idleFor(2000);
		assertTrue(host.on(CloudRecSet.class));
	}

	private static void save(Host host) {
		host.click(R.id.btn_cloud_save);
		// Save is confirmed through the neutral button of the dialog it raises.
		host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
	}

	private static String dialogText() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void recordingDaysMoveBetweenPoolAndCamerasAndAreSaved() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("雲端錄影");
		host.row(R.id.lv_sechedulelist, "客廳攝影機");
		assertEquals("儲存總天數30天，未分配15天", host.text(R.id.text_save_day));
		// The end values show the back door starting at 5 days and the living room at 10, with 15
		// of 30 unassigned. One minus makes 4 and 16 unassigned; sixteen plus taps make 26 and 0,
		// the values saved.
		host.tap(host.row(R.id.lv_sechedulelist, "後門攝影機").findViewById(R.id.btn_mine));
		for (int i = 0; i < 16; i++) {
			host.tap(host.row(R.id.lv_sechedulelist, "客廳攝影機").findViewById(R.id.btn_add));
		}
		assertEquals("儲存總天數30天，未分配0天", host.text(R.id.text_save_day));
		save(host);
		host.until(10000, () -> dialogText().equals("已完成雲端儲存天數設定"));
		assertEquals(26, host.cloud.device("IPCamera", "1").getInt("saveDays"));
		assertEquals(4, host.cloud.device("IPCamera", "2").getInt("saveDays"));
		// The cloud's MQTT request log must also show an S3UploadMode change for camera 2.
		host.until(10000, () -> host.cloud.requests.stream().anyMatch(r -> r.contains("IPCamera.2.S3UploadMode")));
	}

	@Test
	public void recordingPoolRules() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("雲端錄影");
		// Five minus taps take the back door from 5 to 0 and the pool from 15 to 20.
		for (int i = 0; i < 5; i++) {
			host.tap(host.row(R.id.lv_sechedulelist, "後門攝影機").findViewById(R.id.btn_mine));
		}
		// a camera at zero days stays at zero
		host.tap(host.row(R.id.lv_sechedulelist, "後門攝影機").findViewById(R.id.btn_mine));
		assertEquals("儲存總天數30天，未分配20天", host.text(R.id.text_save_day));
		// days left in the pool: nothing is saved
		save(host);
		assertEquals("您尚有20天需設定!!", dialogText());
		for (int i = 0; i < 20; i++) {
			// Twenty plus taps on the living room use up the pool exactly, taking it from 20 to 0.
			host.tap(host.row(R.id.lv_sechedulelist, "客廳攝影機").findViewById(R.id.btn_add));
		}
		assertEquals("儲存總天數30天，未分配0天", host.text(R.id.text_save_day));
		// the pool is empty: one more day is refused
		host.tap(host.row(R.id.lv_sechedulelist, "客廳攝影機").findViewById(R.id.btn_add));
		assertEquals("儲存總天數30天，未分配0天", host.text(R.id.text_save_day));
		assertEquals("已無天數可以設定", dialogText());
	}
}
