/*
 * Each test gets a freshly set-up phone from Host with the widget and usage tables emptied and the
 * main screen's static fields put back to their starting values. mainScreen then makes the main
 * screen's resources look current before launching it, and the small helpers read back what that
 * screen and the application recorded. controller stays null until mainScreen runs, so a subclass
 * must call mainScreen before it pauses or resumes a screen.
 */
package com.almero.app.skyapplike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.almero.app.skyapplike.manager.UsageDBManager;
import com.almero.app.skyapplike.widget.WidgetDatabase;

import host.Host;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The phone and the stand-ins for every test, as the start sets them up, on the JDK's TLS.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Prefix of the resolution version key: mainScreen stores 3 under RESOLUTION + "_VER", and
	 * IntroTest reads the same key to see whether an update was taken.
	 */
	protected static final String RESOLUTION = "320X470X160";
	protected Application app;
	/**
	 * Set only by mainScreen, and replaced on each call; tests use it to pause and resume the last
	 * screen launched.
	 */
	protected ActivityController<SkyAppCrossActivity> controller;

	@Before
	public void setUpPhone() throws Exception {
		Host.store();
		app = Host.phone();
		// the widget's and the usage tables live on between tests
		WidgetDatabase.get(app).deleteAppInfos();
		WidgetDatabase.get(app).deleteNotice(2);
		WidgetDatabase.get(app).deleteNotice(3);
		UsageDBManager.get(app).deleteAllUsage();
		// the main screen's statics live on as in one process
		java.lang.reflect.Field complete = SkyAppCrossActivity.class.getDeclaredField("sComplete");
		// sComplete is private and static, so only reflection can put it back to "N" before the
		// next screen is built.
		complete.setAccessible(true);
		complete.set(null, "N");
		SkyAppCrossActivity.profileImagePath = null;
		SkyAppCrossActivity.uninstallReqPkg = null;
	}

	/**
	 * The main screen with the web UI in place, launched by intent.
	 */
	protected SkyAppCrossActivity mainScreen(Intent intent) throws Exception {
		// Storing version 3 and writing start.html lets the screen find its web UI; without them
		// it hands over to Intro and finishes, as MainScreenTest.withoutResourcesHandsOverToIntro
		// shows.
		Prefs.setResolution(app, RESOLUTION + "_VER", 3f);
		FileWriter page = new FileWriter(new File(app.getFilesDir(), "start.html"));
		page.write("<html><body>start</body></html>");
		page.close();
		// setup() runs create, start and resume, so the web view has been given its first URL when
		// this returns.
		controller = Robolectric.buildActivity(SkyAppCrossActivity.class, intent).setup();
		Host.waitFor(() -> true);
		return controller.get();
	}

	protected String lastUrl(SkyAppCrossActivity screen) {
		return shadowOf(screen.appView).getLastLoadedUrl();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String name(Activity activity) {
		return activity == null ? null : activity.getClass().getSimpleName();
	}

	protected Application context() {
		return RuntimeEnvironment.getApplication();
	}
}
