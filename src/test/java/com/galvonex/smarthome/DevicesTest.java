package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Devices with their switches, power and climate readings. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	@Test
	public void outletSwitchGoesThroughTheControllerAndUpdatesItsRow() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("設備控制");
		View row = host.row(R.id.lv_singlelist, "臥室插座");
		assertTrue(Host.shows(row, "關閉電源"));
		assertEquals(R.drawable.switch_off, Host.background(row.findViewById(R.id.btn_onoff)));
		host.tap(row.findViewById(R.id.btn_onoff));
		assertEquals("執行中...請稍後", host.toast());
		host.until(10000, () -> Host.shows(host.row(R.id.lv_singlelist, "臥室插座"), "開啟電源"));
		assertEquals(R.drawable.switch_on, Host.background(host.row(R.id.lv_singlelist, "臥室插座").findViewById(R.id.btn_onoff)));
		assertTrue(host.cloud.device("PowerOutlet", "2").getBoolean("on"));
		// a second switch on the same screen gets its own report
		host.tap(host.row(R.id.lv_singlelist, "客廳插座").findViewById(R.id.btn_onoff));
		host.until(10000, () -> Host.shows(host.row(R.id.lv_singlelist, "客廳插座"), "關閉電源"));
		assertTrue(Host.shows(host.row(R.id.lv_singlelist, "臥室插座"), "開啟電源"));
		assertFalse(host.cloud.device("PowerOutlet", "1").getBoolean("on"));
	}

	@Test
	public void offlineDeviceIconShowsItsCautionMessages() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("設備控制");
		View row = host.row(R.id.lv_singlelist, "走廊動作感測器");
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_lowpower).getVisibility());
		assertEquals(View.INVISIBLE, host.row(R.id.lv_singlelist, "客廳攝影機").findViewById(R.id.iv_lowpower).getVisibility());
		host.tap(row.findViewById(R.id.iv_lowpower));
		host.until(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String shown = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(shown, shown.contains("設備失聯。") && shown.contains("電池電量不足。"));
	}

	@Test
	public void numericStateShowsItsReadingUnderTheUpdateTime() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.myApp().deviceList.put(new JSONObject().put("AccessoryCode", "2").put("AccessoryName", "Sensor").put("AccID", "1")
				.put("AccDesc", "照度計").put("AccMAC", "00:11:22:33:44:55").put("StatusID", "1").put("StatusName", "已連線")
				.put("StateOnOff", "23.46").put("UpdateTime", "2026-12-12 09:00:00"));
		// the gateway is out of reach, so the list is built from the devices above
		host.myApp().Gatewayip = "https://127.0.0.1:1";
		host.open("設備控制");
		host.row(R.id.lv_singlelist, "2026-12-12 09:00:00\n23.5");
	}

	@Test
	public void unreachableGatewayLeavesTheDeviceListAsItWas() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.myApp().Gatewayip = "https://127.0.0.1:1";
		host.open("設備控制");
		View row = host.row(R.id.lv_singlelist, "走廊動作感測器");
		host.tap(row.findViewById(R.id.iv_lowpower));
		host.idleFor(2000);
		assertTrue(Host.shows(host.row(R.id.lv_singlelist, "臥室插座"), "關閉電源"));
	}

	@Test
	public void powerAndClimateFollowTheStatusReports() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("用電與溫溼度");
		assertTrue(Host.shows(host.row(R.id.lv_powerlist, "客廳插座"), "60瓦(W)"));
		assertTrue(Host.shows(host.row(R.id.lv_powerlist, "臥室插座"), "0瓦(W)"));
		assertTrue(Host.shows(host.row(R.id.lv_thermolist, "溫溼度計-溫度"), "24.5°C"));
		assertTrue(Host.shows(host.row(R.id.lv_thermolist, "溫溼度計-濕度"), "61.0%"));
		// the outlet is switched on from another phone; the controller's report refreshes the screen
		mqttService.publish(host.screen, "SH/SH0001/reqTo/sc", "{\"Func\":\"SetParameterValues\",\"Data\":{\"ParameterList\":"
				+ "[{\"Name\":\"Device.X_CHT_COM_Accessories.PowerOutlet.2.CtrlCmd\",\"Value\":1}]}}");
		host.until(10000, () -> Host.shows(host.row(R.id.lv_powerlist, "臥室插座"), "800瓦(W)"));
	}
}
