/*
 * Pushes are simulated by broadcasting intents with the C2DM registration and receive actions,
 * idling the main looper and following any started screen; results are read from toasts, the
 * gcm_regsiter_id preferences and the notification and vibrator shadows.
 */
package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Push registration, push messages, the alert message screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static void push(Host host, Intent intent) {
		host.app.sendBroadcast(intent);
		// Idling runs the receiver's posted work before follow() looks for a started screen.
		shadowOf(Looper.getMainLooper()).idle();
		host.follow();
	}

	@Test
	public void registrationResultIsKeptOrReported() throws Exception {
		Host host = new Host();
		// A registration_id extra must be stored as device_id with the success toast; an error
		// extra instead gives the failure toast.
		push(host, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "push-id-7"));
		assertEquals("推播服務註冊成功!", host.toast());
		assertEquals("push-id-7", host.app.getSharedPreferences("gcm_regsiter_id", 0).getString("device_id", ""));
		push(host, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("推播服務註冊失敗", host.toast());
	}

	private static Intent message(String title, String text) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("mykey1", title).putExtra("mykey2", text);
	}

	@Test
	public void pushMessageOpensTheMessageScreenOrNotifies() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.until(10000, () -> host.app.getSharedPreferences("gcm_regsiter_id", 0).getBoolean("Smarthome_GCM", false));
		push(host, message("智慧家庭通知", "大門磁簧：開門"));
		assertTrue(host.on(message.class));
		assertTrue(Host.shows(host.row(R.id.lv_eventlist, "大門磁簧：開門"), "大門磁簧：開門"));

		// With SmartHome_Active false the same kind of push must post notification 1 instead of
		// opening a screen, its intent carrying next=message and its sound the packaged ring
		// resource.
		host.myApp().SmartHome_Active = false;
		push(host, message("智慧家庭通知", "客廳攝影機：偵測到移動"));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(1);
		assertEquals("客廳攝影機：偵測到移動", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("message", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("next"));
		assertEquals("android.resource://com.galvonex.smarthome/" + R.raw.ring, shown.sound.toString());
		// the same message again is not shown twice
		nm.cancelAll();
		push(host, message("智慧家庭通知", "客廳攝影機：偵測到移動"));
		// Cancelling first means a zero count proves the repeat was dropped, not posted again
		// under the same id.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void messageScreenListsThePushedText() throws Exception {
		Host host = new Host();
		// GCM_msg is written directly, with no push, before the message screen is launched; the
		// screen must list it and vibrate for 1000 ms.
		host.app.getSharedPreferences("gcm_regsiter_id", 0).edit().putString("GCM_msg", "聲光警報器：警報觸發").commit();
		host.launch(message.class);
		assertTrue(Host.shows(host.row(R.id.lv_eventlist, "聲光警報器"), "聲光警報器：警報觸發"));
		assertEquals(1000, shadowOf((android.os.Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}
