/*
 * Each test signs in through Host, then disturbs the MQTT link one way: a broker restart, the home
 * key then an activity restart, a backdated sign-in time, or a lost-connection call without cause.
 * Three of them end by switching an outlet.
 */
package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live MQTT link, its recovery, and the home key. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	private static void switchOutlet(Host host, String name, String expected) throws Exception {
		View row = host.row(R.id.lv_singlelist, name);
		host.tap(row.findViewById(R.id.btn_onoff));
		// Each poll looks the row up again instead of reusing the tapped view, for up to 10
		// seconds.
		host.until(10000, () -> Host.shows(host.row(R.id.lv_singlelist, name), expected));
	}

	@Test
	public void droppedLinkIsSignedInAndSubscribedAgain() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("設備控制");
		switchOutlet(host, "臥室插座", "開啟電源");
		host.cloud.restartBroker();
		host.idleFor(3000);
		// The wait allows 30 seconds and needs both the client and the application's
		// is_connnect_mq flag up.
		host.until(30000, () -> MyApplication.mClient.isConnected() && host.myApp().is_connnect_mq);
		host.launch(new Intent(host.app, MainActivity.class));
		host.open("設備控制");
		switchOutlet(host, "臥室插座", "關閉電源");
	}

	@Test
	public void homeKeyDropsTheLinkAndTheScreenRestoresIt() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("設備控制");
		// A system-dialogs broadcast with reason homekey is how Android reports the home key; the
		// client must then be down and home_key set.
		host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		host.idleFor(300);
		assertFalse(MyApplication.mClient.isConnected());
		assertTrue(host.app.getSharedPreferences("gcm_regsiter_id", 0).getBoolean("home_key", false));
		// This chain replays the activity coming back to the front, which must bring the client up
		// within 10 seconds.
		host.controller.pause().stop().restart().start().resume();
		host.until(10000, () -> MyApplication.mClient.isConnected());
		switchOutlet(host, "臥室插座", "開啟電源");
	}

	/**
	 * Splitting with limit -1 keeps trailing empty pieces, so n matches give n+1 pieces: a log
	 * with two matches splits into 3.
	 */
	private static int brokerDroppedOpenLinks() throws Exception {
		return new String(Files.readAllBytes(Paths.get("target/mosquitto.log"))).split("already connected", -1).length - 1;
	}

	@Test
	public void returnAfterTenMinutesSignsInAgainAndLetsTheOldLinkGo() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("設備控制");
		host.app.getSharedPreferences("gcm_regsiter_id", 0).edit().putLong("logintime", System.currentTimeMillis() - 11 * 60000).commit();
		int dropped = brokerDroppedOpenLinks();
		host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		host.idleFor(300);
		host.controller.pause().stop().restart().start().resume();
		host.until(10000, () -> host.app.getSharedPreferences("gcm_regsiter_id", 0).getLong("logintime", 0) > System.currentTimeMillis() - 60000);
		host.until(10000, () -> MyApplication.mClient.isConnected());
		// An unchanged count means the broker logged no already-connected takeover, so the new
		// link did not displace a still-open one.
		assertEquals(dropped, brokerDroppedOpenLinks());
		switchOutlet(host, "臥室插座", "開啟電源");
	}

	@Test
	public void linkLossWithoutCauseKeepsTheServiceAndItsStopDisconnects() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		// Reflection reaches the private callback so connectionLost gets a bare CONNECTION_LOST
		// exception while the real link stays up.
		Field callback = mqttService.class.getDeclaredField("mqttCallback");
		callback.setAccessible(true);
		((MqttCallback) callback.get(host.service.get())).connectionLost(new MqttException(MqttException.REASON_CODE_CONNECTION_LOST));
		assertTrue(MyApplication.mClient.isConnected());
		// stopped, as the sign-in screen stops it when it closes
		MqttClient link = MyApplication.mClient;
		host.service.destroy();
		assertNull(MyApplication.mClient);
		assertFalse(link.isConnected());
	}
}
