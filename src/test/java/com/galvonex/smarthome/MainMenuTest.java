/*
 * Signs in through Host, then reaches screens by menu entry name or footer link id and checks
 * which activity is in front; each loop walks two parallel arrays that must keep the same length
 * and order.
 */
package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu, signing out, the privacy statement. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void menuOpensEachFeatureScreenAndMessageOnRequest() throws Exception {
		Host host = new Host();
		MainActivity menu = host.signIn("alice", "alice1234");
		String[] names = { "設備控制", "情境模式", "攝影機", "事件查詢", "用電與溫溼度", "排程設定", "雲端錄影", "系統設定" };
		Class<?>[] screens = { singleset.class, sceneset.class, camera.class, event.class, electric.class, sechedule.class,
				CloudRecSet.class, systemsetting.class };
		for (int i = 0; i < names.length; i++) {
			// Every entry starts from a newly launched main menu, so no feature screen is opened
			// from another.
			host.launch(new Intent(host.app, MainActivity.class));
			host.open(names[i]);
			assertTrue(names[i], screens[i].isInstance(host.screen));
		}
		// With extra next set to Message, the menu is expected to forward by itself, without a
		// tap.
		host.launch(new Intent(host.app, MainActivity.class).putExtra("next", "Message"));
		host.follow();
		assertTrue(host.on(message.class));
	}

	@Test
	public void signOutDropsTheLinkAndForgetsThePassword() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("設備控制");
		host.click(R.id.btn_single_logout);
		host.follow();
		assertTrue(host.on(loginUI.class));
		// Sign-out must leave the shared client disconnected, not just switch screens.
		assertFalse(MyApplication.mClient.isConnected());
		assertEquals("", host.text(R.id.et_pwd));
		assertEquals("alice", host.text(R.id.et_user));
	}

	@Test
	public void eachFooterLinkShowsThePrivacyStatement() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		int[] links = { R.id.tv_main_annu22, R.id.tv_single_annu22, R.id.tv_scene_annu22, R.id.tv_camera_annu22, R.id.tv_event_annu22,
				R.id.tv_elec_annu22, R.id.tv_sech_annu22, R.id.tv_sech_annu22, R.id.tv_systemset_annu22 };
		// A null name taps the footer link on the main menu itself; otherwise that entry is opened
		// first.
		String[] names = { null, "設備控制", "情境模式", "攝影機", "事件查詢", "用電與溫溼度", "排程設定", "雲端錄影", "系統設定" };
		for (int i = 0; i < links.length; i++) {
			host.launch(new Intent(host.app, MainActivity.class));
			if (names[i] != null) {
				host.open(names[i]);
			}
			host.click(links[i]);
			host.follow();
			assertTrue(host.on(aboutPrivacy.class));
			// The privacy text is read from the last data loaded with a base URL into the WebView.
			assertTrue(shadowOf((WebView) host.view(R.id.mybrowser)).getLastLoadDataWithBaseURL().data.contains("IMEI"));
			host.click(R.id.btn_about_close);
			assertTrue(host.screen.isFinishing());
		}
	}
}
