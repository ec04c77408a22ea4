/*
 * Each test reaches system settings through settings(), opens a sub-screen by button and checks
 * switches by background drawable, along with toasts and the screen in front; the password tests
 * fill all three fields through change() before pressing the button.
 */
package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** System settings, push on/off, password change and its rules, two-factor on/off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static Host settings() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		host.open("系統設定");
		return host;
	}

	@Test
	public void systemSettingsOpenTheirScreens() throws Exception {
		Host host = settings();
		int[] buttons = { R.id.btn_systeminfoset, R.id.btn_resetpwd, R.id.btn_twofactor };
		Class<?>[] screens = { infosetting.class, password.class, TwoFactorSetting.class };
		for (int i = 0; i < buttons.length; i++) {
			host.click(buttons[i]);
			host.follow();
			assertTrue(screens[i].isInstance(host.screen));
			// Finishing the sub-screen and relaunching settings gives each button press a fresh
			// settings screen.
			host.screen.finish();
			host.launch(systemsetting.class);
		}
	}

	@Test
	public void pushSwitchTurnsPushOff() throws Exception {
		Host host = settings();
		host.click(R.id.btn_systeminfoset);
		host.follow();
		// The switch is read after half a second of idle and is expected on at first.
		host.idleFor(500);
		assertEquals(R.drawable.switch_on, Host.background(host.view(R.id.btn_info_onoff)));
		host.click(R.id.btn_info_onoff);
		host.until(10000, () -> Host.background(host.view(R.id.btn_info_onoff)) == R.drawable.switch_off);
		// Relaunching the info screen and reading the switch again shows the off state was kept,
		// not just drawn.
		host.launch(infosetting.class);
		host.idleFor(1000);
		assertEquals(R.drawable.switch_off, Host.background(host.view(R.id.btn_info_onoff)));
	}

	private static void change(Host host, String old, String next, String again) {
		host.type(R.id.et_pwd_old, old);
		host.type(R.id.et_pwd_new, next);
		host.type(R.id.et_pwd_new2, again);
		host.click(R.id.btn_password);
	}

	@Test
	public void passwordChangeSignsInWithTheNewPassword() throws Exception {
		Host host = settings();
		host.click(R.id.btn_resetpwd);
		host.follow();
		change(host, "alice1234", "newpass99", "newpass99");
		host.follow();
		assertEquals("修改密碼成功，請重新登入", host.toast());
		assertTrue(host.on(loginUI.class));
		// Signing in with the new password afterwards shows the change reached the account.
		host.signIn("alice", "newpass99");
	}

	@Test
	public void passwordRules() throws Exception {
		Host host = settings();
		host.click(R.id.btn_resetpwd);
		host.follow();
		// Each call leaves one rule broken and the others met, so each toast pins down one check.
		change(host, "", "abc12345", "abc12345");
		assertEquals("請輸入舊密碼", host.toast());
		change(host, "alice1234", "", "abc12345");
		assertEquals("請輸入新密碼", host.toast());
		change(host, "alice1234", "abc12345", "");
		assertEquals("請再次輸入新密碼", host.toast());
		change(host, "alice9999", "abc12345", "abc12345");
		assertEquals("原密碼驗證錯誤！", host.toast());
		change(host, "alice1234", "abc12345", "abc12346");
		assertEquals("新密碼輸入不一致！", host.toast());
		String rule = "密碼規則不符，密碼長度應超過(含)8碼，並至少有一個英文跟一個數字！";
		// Letters only, digits only, and seven characters with both each break one part of the
		// rule of at least 8 with a letter and a digit.
		for (String bad : new String[] { "abcdefgh", "12345678", "abc1234" }) {
			change(host, "alice1234", bad, bad);
			assertEquals(bad, rule, host.toast());
		}
		assertTrue(host.on(password.class));
	}

	@Test
	public void twoFactorSwitchTurnsItOnAfterConfirming() throws Exception {
		Host host = settings();
		host.click(R.id.btn_twofactor);
		host.follow();
		assertEquals(R.drawable.switch_off, Host.background(host.view(R.id.btn_twofactor_onoff)));
		host.click(R.id.btn_twofactor_onoff);
		// Turning two-factor on goes through the confirm dialog's neutral button, then up to 10
		// seconds for the switch to show on.
		host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		host.until(10000, () -> Host.background(host.view(R.id.btn_twofactor_onoff)) == R.drawable.switch_on);
		host.click(R.id.btn_twofactorset_logout);
		host.follow();
		// Only the password is typed, so the account name is expected to stay filled after
		// sign-out.
		host.type(R.id.et_pwd, "alice1234");
		host.click(R.id.btn_login);
		host.until(20000, () -> host.on(TwoFactorNotice.class));
	}

	@Test
	public void twoFactorSwitchTappedTwiceTurnsItOffOnce() throws Exception {
		Host host = settings();
		host.click(R.id.btn_twofactor);
		host.follow();
		host.click(R.id.btn_twofactor_onoff);
		host.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		host.until(10000, () -> Host.background(host.view(R.id.btn_twofactor_onoff)) == R.drawable.switch_on);
		// two quick taps before the first reply
		host.view(R.id.btn_twofactor_onoff).performClick();
		host.view(R.id.btn_twofactor_onoff).performClick();
		// Both clicks land with no idle between them, before any reply; after 3 seconds the switch
		// must end off and twoFactorOnOff false, not flipped back on by the second tap.
		host.idleFor(3000);
		assertEquals(R.drawable.switch_off, Host.background(host.view(R.id.btn_twofactor_onoff)));
		assertFalse(host.myApp().twoFactorOnOff);
	}
}
