/*
 * Launches Intro as the launcher would and follows what it makes of the store's version answer:
 * download and unzip a newer web package and open the main screen, go straight on when the stored
 * version is current, or stop with a dialog. Each case waits until Intro has started an activity
 * or shows a dialog other than the progress one, then checks the stored resolution version, the
 * files on disk and the message shown. brokenPackageIsNotTakenForTheUpdate stops Host's store and
 * runs its own HTTP server on the same port for its duration.
 */
package com.almero.app.skyapplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import host.Host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launch and the update of the web UI.
 */
public class IntroTest extends AppTest {

	/**
	 * Runs Intro through setup, so onCreate to onResume have run before any check.
	 */
	private Intro launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Intro.class, launcher).setup().get();
	}

	/**
	 * Waits until Intro has started an activity, then takes that intent off the queue.
	 */
	private Intent waitForMainScreen() {
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return nextStarted();
	}

	@Test
	public void newerVersionIsDownloadedUnzippedAndOpened() throws Exception {
		Intro intro = launch();
		Intent started = waitForMainScreen();

		assertEquals(SkyAppCrossActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(intro.isFinishing());
		assertTrue(new File("/data/data/com.almero.app.skyapplike/files/start.html").isFile());
		assertFalse(new File(app.getFilesDir(), "www.zip").exists());
		assertEquals(3f, Prefs.getResolution(app, RESOLUTION + "_VER"), 0f);

		// Launching the started intent shows the unzipped page was what the main screen loaded.
		SkyAppCrossActivity screen = Host.launch(started);
		assertEquals("file:///data/data/com.almero.app.skyapplike/files/start.html", lastUrl(screen));
	}

	@Test
	public void upToDateGoesStraightOn() throws Exception {
		// With version 3 already stored nothing is downloaded, so start.html is never written.
		Prefs.setResolution(app, RESOLUTION + "_VER", 3f);
		launch();
		Intent started = waitForMainScreen();

		assertEquals(SkyAppCrossActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(new File(app.getFilesDir(), "start.html").exists());
		// the registration with the device id goes to the push app alone
		Intent register = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "almero.c2dm.intent.action.C2DM_APP_REGI".equals(i.getAction())).findFirst().get();
		// The package set on the broadcast limits its delivery to the c2dm app.
		assertEquals("com.almero.app.c2dm", register.getPackage());
	}

	@Test
	public void brokenPackageIsNotTakenForTheUpdate() throws Exception {
		// a store whose package is cut off halfway
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// 4000 bytes from a seeded Random barely compress, so the entry keeps roughly that size
		// and cutting the zip at half its length drops its end, central directory included.
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("start.html"));
		Random random = new Random(1);
		for (int i = 0; i < 4000; i++) {
			out.write(random.nextInt(256));
		}
		out.close();
		byte[] cut = Arrays.copyOf(zip.toByteArray(), zip.size() / 2);
		// The port is the text after the URL's last colon, since the greedy ".*:" removes
		// everything up to it: a URL ending ":8080" gives 8080, so this server listens where the
		// app already sends its requests.
		String url = System.getProperty("skyapplike.store.url");
		Host.stopStore();
		HttpServer store = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(url.replaceAll(".*:", ""))), 0);
		store.createContext("/", exchange -> {
			// A path ending in .zip gets the cut package; any other path gets a version answer
			// with code 200, version 3 and a res_url pointing back at this server.
			byte[] body = exchange.getRequestURI().getPath().endsWith(".zip") ? cut
					: ("{\"code\":\"200\",\"cur_version\":3,\"res_url\":\"" + url + "/res/www.zip\"}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		store.start();
		try {
			Intro intro = launch();
			Host.waitFor(() -> Host.dialog(intro) != null && !Host.dialog(intro).startsWith("progress"));

			// A package that will not unzip is reported with the network error message, nothing is
			// started and the stored version stays at 0.
			assertEquals("dialog: Information / " + app.getString(R.string.intro_dlg_alert_net_error), Host.dialog(intro));
			assertNull(nextStarted());
			assertEquals(0f, Prefs.getResolution(app, RESOLUTION + "_VER"), 0f);
		} finally {
			store.stop(0);
		}
	}

	@Test
	@Config(qualifiers = "w400dp-h600dp")
	public void resolutionWithoutPackageShowsHttpError() throws Exception {
		// Under these qualifiers the store answers without a package, and Intro shows the HTTP
		// error instead of starting anything.
		Intro intro = launch();
		Host.waitFor(() -> Host.dialog(intro) != null && !Host.dialog(intro).startsWith("progress"));

		assertEquals("dialog: Information / " + app.getString(R.string.intro_dlg_alert_http_error), Host.dialog(intro));
		assertNull(nextStarted());
	}

	@Test
	public void noDeviceIdShowsItsDialog() throws Exception {
		// A null device id alone is enough to stop the launch with its dialog.
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId(null);
		Intro intro = launch();
		Host.waitFor(() -> Host.dialog(intro) != null);

		assertEquals("dialog: Information / " + app.getString(R.string.dlg_unidentified_device), Host.dialog(intro));
	}

	@Test
	public void noSimShowsItsDialog() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Intro intro = launch();
		Host.waitFor(() -> Host.dialog(intro) != null);

		assertEquals("dialog: Information / " + app.getString(R.string.dlg_usimcard_needed), Host.dialog(intro));
	}

	@Test
	public void mobileNetworkAsksBeforeTheUpdate() throws Exception {
		// On a connected mobile network Intro asks before downloading, and nothing is started
		// until the positive button is pressed.
		Host.network(ConnectivityManager.TYPE_MOBILE, true);
		Intro intro = launch();
		Host.waitFor(() -> Host.dialog(intro) != null && !Host.dialog(intro).startsWith("progress"));
		assertEquals("dialog: Information / " + app.getString(R.string.intro_dlg_alert_noti_mobile), Host.dialog(intro));
		assertNull(shadowOf(app).peekNextStartedActivity());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button the update runs as on Wi-Fi and writes start.html.
		Intent started = waitForMainScreen();

		assertEquals(SkyAppCrossActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(new File(app.getFilesDir(), "start.html").isFile());
	}
}
