/*
 * Makes SmsManager report the default SMS subscription id from ShadowSmsManager as its own
 * subscription.
 */
package host;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's SMS service as SmsManager asks it: its preferred subscription is the default SMS
 * one, which Robolectric's SmsManager leaves to a service it lacks.
 */
@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

	@Implementation
	protected int getSubscriptionId() {
		// SMS calls then run on the default subscription without needing any other service.
		return getDefaultSmsSubscriptionId();
	}
}
