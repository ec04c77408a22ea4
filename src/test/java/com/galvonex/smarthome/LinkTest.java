package com.galvonex.smarthome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 24 and 25: the live MQTT link, its recovery, and the home key. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	private static void switchOutlet(Host host, String name, String expected) throws Exception {
		View row = host.row(R.id.lv_singlelist, name);
		host.tap(row.findViewById(R.id.btn_onoff));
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
		host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		host.idleFor(300);
		assertFalse(MyApplication.mClient.isConnected());
		assertTrue(host.app.getSharedPreferences("gcm_regsiter_id", 0).getBoolean("home_key", false));
		host.controller.pause().stop().restart().start().resume();
		host.until(10000, () -> MyApplication.mClient.isConnected());
		switchOutlet(host, "臥室插座", "開啟電源");
	}
}
