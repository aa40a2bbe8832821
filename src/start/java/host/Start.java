/*
 * Drives one launch from Intro to the main screen by hand. Each round lets loopers and threads
 * run, records the current screen and dialog, and moves on to any activity the app started. A line
 * is printed only when what is shown changes.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.almero.app.skyapplike.Intro;
import com.almero.app.skyapplike.SkyAppCrossActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The start: the store stand-in, then Intro launched as the launcher launches it, on a phone
 * with a device id, a SIM, a number and Wi-Fi. Prints what each screen shows until the main
 * screen loads the web UI. Run it with: mvn -q test -Dtest=Start
 * Robolectric's Conscrypt is left out: the JDK's TLS serves the app and the push server alike.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		System.out.println("store stand-in at " + Host.store().url());
		Host.phone();

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(Intro.class, launcher).setup().get();
		String shown = null;
		// At most 500 rounds, so a screen that never moves on ends the loop instead of hanging the
		// run.
		for (int i = 0; i < 500 && !(screen instanceof SkyAppCrossActivity); i++) {
			// A condition that is already true runs one idle round of the main looper and returns.
			Host.waitFor(() -> true);
			String dialog = Host.dialog(screen);
			String now = screen.getClass().getSimpleName() + (dialog == null ? "" : ", " + dialog);
			if (!now.equals(shown)) {
				System.out.println(now);
				shown = now;
			}
			Activity next = Host.nextActivity();
			// With no new activity, the same screen is checked again in the next round.
			screen = next != null ? next : screen;
			Thread.sleep(20);
		}
		assertTrue("the main screen did not open", screen instanceof SkyAppCrossActivity);
		System.out.println(screen.getClass().getSimpleName() + ", the web view loads "
				+ shadowOf(((SkyAppCrossActivity) screen).appView).getLastLoadedUrl());
	}
}
