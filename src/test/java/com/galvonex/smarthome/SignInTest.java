package com.galvonex.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Test
	public void signInReachesMainMenuWithLinkUp() throws Exception {
		Host host = new Host();
		host.signIn("alice", "alice1234");
		assertEquals("登入成功", host.toast());
		assertTrue(host.cloud.pushIds.size() > 0);
	}
}
