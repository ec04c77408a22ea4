/*
 * Sign-in attempts go through tryWith, which relaunches the sign-in screen, types account and
 * password and presses log in; outcomes are read from toasts, the pwderrorcount and pwderrortime
 * preferences, the pass code the cloud recorded and the screen in front.
 */
package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher, sign-in and its mistakes, the lock, two-factor sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void launcherShowsSavedAccountPasswordAndVersion() throws Exception {
		Host host = new Host();
		// us1 and ps1 seeded before the launch are what the screen is expected to read into its
		// two fields.
		host.app.getSharedPreferences("gcm_regsiter_id", 0).edit().putString("us1", "alice").putString("ps1", "alice1234").commit();
		host.launch(loginUI.class);
		assertEquals("alice", host.text(R.id.et_user));
		assertEquals("alice1234", host.text(R.id.et_pwd));
		assertEquals("V 1.0.1(1)", host.text(R.id.tv_version));
	}

	@Test
	public void signInReachesMainMenuWithLinkUpAndPushIdSent() throws Exception {
		Host host = new Host();
		// A device_id stored beforehand must reach the cloud's pushIds list within 10 seconds of
		// signing in.
		host.app.getSharedPreferences("gcm_regsiter_id", 0).edit().putString("device_id", "push-id-1").commit();
		host.signIn("alice", "alice1234");
		assertEquals("登入成功", host.toast());
		host.until(10000, () -> host.cloud.pushIds.contains("push-id-1"));
		assertEquals("alice1234", host.app.getSharedPreferences("gcm_regsiter_id", 0).getString("ps1", ""));
	}

	private static void tryWith(Host host, String user, String password) throws Exception {
		host.launch(loginUI.class);
		host.type(R.id.et_user, user);
		host.type(R.id.et_pwd, password);
		host.click(R.id.btn_login);
	}

	@Test
	public void signInMistakesReturnToSignInScreen() throws Exception {
		Host host = new Host();
		tryWith(host, "alice", "wrong-pass");
		host.until(15000, () -> "登入失敗，請確認帳號密碼！".equals(host.toast()) && host.on(loginUI.class));
		assertEquals(1, host.app.getSharedPreferences("gcm_regsiter_id", 0).getInt("pwderrorcount", 0));

		tryWith(host, "nobody", "whatever1");
		host.until(15000, () -> "查無此帳號".equals(host.toast()) && host.on(loginUI.class));

		// This account is expected to be locked: the lock message shows and the main menu is never
		// reached.
		tryWith(host, "carol", "carol1234");
		host.until(15000, () -> "帳號已被鎖定，請聯絡客服人員".equals(host.toast()) && host.on(loginUI.class));
		assertFalse(host.on(MainActivity.class));

		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the refusal comes at once; the toast is read right after the
		// click, without waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		tryWith(host, "alice", "alice1234");
		assertEquals("請確認是否有網路連線！", host.toast());
		assertTrue(host.on(loginUI.class));
	}

	@Test
	public void tenWrongPasswordsLockTheSignInForFifteenMinutes() throws Exception {
		Host host = new Host();
		for (int i = 0; i < 10; i++) {
			tryWith(host, "alice", "wrong-pass");
			final int count = i + 1;
			// Each round waits for the count to reach i+1 and the screen history to exceed
			// 2*(i+1), e.g. more than 6 screens on the 3rd, so each attempt has finished before
			// the next.
			host.until(15000, () -> host.app.getSharedPreferences("gcm_regsiter_id", 0).getInt("pwderrorcount", 0) == count
					&& host.on(loginUI.class) && host.screens.size() > 2 * count);
		}
		tryWith(host, "alice", "alice1234");
		// After ten failures a correct password must start no screen over 1.5 seconds and show the
		// limit dialog instead.
		int shown = host.screens.size();
		host.idleFor(1500);
		assertEquals("no sign-in goes out", shown, host.screens.size());
		TextView tv = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dialog);
		assertTrue(tv.getText().toString().contains("登入錯誤次數已達上限，請稍後再試"));
		// (?s) lets .* cross line breaks; 1[45] accepts 14 or 15 minutes since some seconds may
		// already have run.
		assertTrue(tv.getText().toString().matches("(?s).*1[45]分：\\d+秒.*"));
		assertTrue(host.on(loginUI.class));

		// Moving pwderrortime 16 minutes back puts the 15-minute lock in the past, so a normal
		// sign-in must succeed.
		host.app.getSharedPreferences("gcm_regsiter_id", 0).edit().putLong("pwderrortime", System.currentTimeMillis() - 16 * 60 * 1000).commit();
		host.signIn("alice", "alice1234");
	}

	@Test
	public void twoFactorSignInChecksTheMailedCode() throws Exception {
		Host host = new Host();
		tryWith(host, "bob", "bob12345");
		// Waiting for both the notice and a recorded pass code makes sure there is a code to type.
		host.until(20000, () -> host.on(TwoFactorNotice.class) && host.cloud.passCode("bob") != null);

		host.click(R.id.btn_twofactor_login);
		assertEquals("請輸入驗證碼！", host.toast());

		host.type(R.id.et_twofactor_code, host.cloud.passCode("bob"));
		host.click(R.id.btn_twofactor_login);
		host.until(15000, () -> host.on(MainActivity.class));
		assertEquals("登入成功", host.toast());
	}

	@Test
	public void twoFactorWrongCodeAndBackKeyReturnToSignIn() throws Exception {
		Host host = new Host();
		tryWith(host, "bob", "bob12345");
		host.until(20000, () -> host.on(TwoFactorNotice.class) && host.cloud.passCode("bob") != null);
		host.type(R.id.et_twofactor_code, "not-the-code");
		host.click(R.id.btn_twofactor_login);
		host.until(15000, () -> host.on(loginUI.class));
		assertEquals("驗證碼錯誤，請重新登入", host.toast());

		tryWith(host, "bob", "bob12345");
		host.until(20000, () -> host.on(TwoFactorNotice.class));
		host.screen.onBackPressed();
		host.follow();
		assertTrue(host.on(loginUI.class));
	}
}
