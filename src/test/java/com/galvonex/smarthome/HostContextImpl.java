package com.galvonex.smarthome;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test host: an implicit service intent is refused only for apps that target Android 5 or later,
 * as Android does (Robolectric refuses it always). The app targets SDK 19 and starts the push
 * registration service by its action.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// Below Lollipop the check is skipped, so the app's implicit intent reaches the service.
		// At 21 or above, Robolectric's own refusal runs as usual.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
