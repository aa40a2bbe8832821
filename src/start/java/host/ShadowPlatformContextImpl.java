/*
 * Overrides the service intent check in Robolectric's ContextImpl shadow so that it runs only for
 * targets at or above Lollipop.
 */
package host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Starts services as the platform does for the app's target: an implicit service intent is
 * refused only from a Lollipop target on, where Robolectric refuses it always.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowPlatformContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		// For example, an app targeting API 19 may start a service by implicit intent unchecked,
		// while a target of 21 or higher gets Robolectric's check.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
