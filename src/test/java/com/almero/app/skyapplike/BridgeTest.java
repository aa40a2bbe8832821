/*
 * Calls the bridge object, NativeCall, of a launched main screen directly and checks what each
 * call changes: started services, stored preferences, started activities, the last SMS sent and
 * the URL the web view loaded. Packages are installed into the shadow package manager before the
 * screen launches. Services started during the launch are drained first, so later checks see only
 * what a bridge call started.
 */
package com.almero.app.skyapplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.SmsManager;

import com.almero.app.skyapplike.util.BitmapCache;
import com.almero.app.skyapplike.util.Log;

import host.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The bridge's account and settings, apps and device calls.
 */
public class BridgeTest extends AppTest {

	/**
	 * Drains the started-service queue, naming each entry by its component's short class name or,
	 * for an intent with no component, its action; a second call returns only services started
	 * since the first.
	 */
	private List<String> startedServices() {
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction());
		}
		return started;
	}

	/**
	 * Installs packageName with a launcher activity named packageName + ".Main" so that
	 * startPackage can resolve a MAIN/LAUNCHER intent for it.
	 */
	private void installWithLauncher(String packageName, int versionCode) {
		PackageInfo info = Host.install(packageName);
		// The version code CompareVersiontoCurrentVersion reports, 7 in
		// packagesAreStartedCheckedAndCompared.
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void setUserNoStartsTheAgentAndTheUploads() throws Exception {
		Prefs.setWidgetInstalled(app, true);
		SkyAppCrossActivity screen = mainScreen(new Intent());
		// Empties the services started by the launch, so the list below holds only those that
		// setUserNo started.
		startedServices();

		screen.nativeCall.setUserNo("1001");
		Host.waitFor(() -> true);

		assertEquals("1001", screen.nativeCall.getUserNo());
		List<String> started = startedServices();
		assertTrue(started.toString(), started.contains(".pushagent.PUSHAgentService"));
		assertTrue(started.contains("com.almero.app.skyapplike.widget.ACTION_START_UPDATE_MYAPPLIST"));
		assertTrue(started.contains("com.almero.app.skyapplike.widget.ACTION_START_REFRESH_FRIENDS"));

		screen.nativeCall.removeUserNo();
		// Once removed, the user number reads back as an empty string, not null.
		assertEquals("", screen.nativeCall.getUserNo());
	}

	@Test
	public void settingsAndPhoneInfo() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());
		SkyAppCrossActivity.NativeCall bridge = screen.nativeCall;
		// Before any launch date has been recorded, the date is fourteen zeros.
		assertEquals("00000000000000", bridge.getLastPlayDate());

		bridge.setPushInterval(30);
		assertEquals(30, bridge.getPushInterval());
		// The bridge takes minutes and the preference holds milliseconds: 30 becomes 30 * 60 *
		// 1000 = 1,800,000.
		assertEquals(30 * 60 * 1000, Prefs.getPushInterval(app));
		bridge.setLogEnable(true);
		assertTrue(Log.ENABLED && Prefs.getLogEnabled(app));
		// Turned off again because Log.ENABLED is static and would otherwise carry into later
		// tests.
		bridge.setLogEnable(false);

		assertEquals(Host.LINE_NUMBER, bridge.getPhoneNumber());
		assertEquals(Host.DEVICE_ID, bridge.getIMEI());
		assertEquals(Host.DEVICE_ID, bridge.getUDID());
		assertEquals(320, bridge.getDisplayWidth());
		assertEquals(1, bridge.getVersionCode());

		// A second launch reads the date the first one left, a fourteen-character value that is no
		// longer all zeros.
		String lastPlay = mainScreen(new Intent()).nativeCall.getLastPlayDate();
		assertEquals(14, lastPlay.length());
		assertNotEquals("00000000000000", lastPlay);
	}

	@Test
	public void uninstallTellsThePageOnResume() throws Exception {
		Host.install("com.sample.memo");
		SkyAppCrossActivity screen = mainScreen(new Intent());

		// A package that is not installed gives false.
		assertFalse(screen.nativeCall.uninstallPackage("com.sample.none"));
		assertTrue(screen.nativeCall.uninstallPackage("com.sample.memo"));
		Intent delete = nextStarted();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.sample.memo", delete.getDataString());

		// The package is removed between pause and resume, as the system uninstall screen would do
		// while in front; on resume the screen sees it gone and calls serverCall_delete_package on
		// the page.
		controller.pause();
		shadowOf(app.getPackageManager()).removePackage("com.sample.memo");
		controller.resume();
		assertEquals("javascript:serverCall_delete_package('com.sample.memo');", lastUrl(screen));
	}

	@Test
	public void packagesAreStartedCheckedAndCompared() throws Exception {
		installWithLauncher("com.sample.memo", 7);
		SkyAppCrossActivity.NativeCall bridge = mainScreen(new Intent()).nativeCall;

		assertEquals("Y", bridge.existPackageYn("com.sample.memo"));
		assertEquals("N", bridge.existPackageYn("com.sample.none"));
		// For an installed package the installed version code, 7, comes back rather than the 5
		// passed in; an absent package gives -1.
		assertEquals(7, bridge.CompareVersiontoCurrentVersion("com.sample.memo", 5));
		assertEquals(-1, bridge.CompareVersiontoCurrentVersion("com.sample.none", 5));

		bridge.startPackage("com.sample.memo");
		assertEquals("com.sample.memo.Main", nextStarted().getComponent().getClassName());
		bridge.goSkystation();
		assertEquals(Constant.SKY_STATION_INTENT_ACTIVITY, nextStarted().getAction());
	}

	@Test
	public void deviceCalls() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());
		SkyAppCrossActivity.NativeCall bridge = screen.nativeCall;

		bridge.sendSMS("01099998888", "Join me on SkyAppLike");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("01099998888", sms.getDestinationAddress());
		assertEquals("Join me on SkyAppLike", sms.getText());
		// A null service-centre address makes SmsManager use the default one.
		assertNull(sms.getScAddress());

		assertEquals("<html><body>start</body></html>", bridge.loadHtml("start.html"));

		// The bitmap is inserted for that cache file so the path has an image to encode; a path
		// with no file gives an empty string, not null.
		File image = BitmapCache.getInstance().createEmptyFile("http://127.0.0.1/image.png");
		BitmapCache.getInstance().insert(image, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertTrue(bridge.getImageFileBase64String(image.getPath()).length() > 0);
		assertEquals("", bridge.getImageFileBase64String(image.getPath() + ".none"));

		// the page's calls come on the bridge's thread, the web view loads on the main one
		Thread js = new Thread(() -> bridge.setNewWindow("file:///data/data/com.almero.app.skyapplike/files/other.html"));
		js.start();
		js.join();
		// Right after the calling thread ends the URL is still unchanged, so setNewWindow only
		// posted the load; idling the main looper runs it.
		assertNotEquals("file:///data/data/com.almero.app.skyapplike/files/other.html", lastUrl(screen));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///data/data/com.almero.app.skyapplike/files/other.html", lastUrl(screen));
	}
}
