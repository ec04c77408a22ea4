package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	@Test
	public void launcherShowsSavedAccountAndVersion() {
		android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences("gcm_regsiter_id", 0).edit().putString("us1", "alice").putString("ps1", "pw").commit();
		loginUI a = Robolectric.buildActivity(loginUI.class).setup().get();
		assertEquals("alice", ((EditText) a.findViewById(R.id.et_user)).getText().toString());
		assertEquals("V 1.0.1(1)", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
	}
}
