/*
 * Launches the main web screen under different intents and device states and checks the URL its
 * web view last loaded, the dialog it shows and the page it was asked to open. Intents from
 * fromWidget carry a page name, a friend number and a request time. The screen holds the requested
 * page until the page reports ready through setInitcomplete("Y"), then opens it with a
 * redirectPges JavaScript call.
 */
package com.almero.app.skyapplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The main web screen.
 */
public class MainScreenTest extends AppTest {

	/**
	 * Builds the intent as the widget would; the time is checked against now, so a stale time
	 * makes the screen drop the request.
	 */
	private Intent fromWidget(String page, long time) {
		return new Intent(app, SkyAppCrossActivity.class)
				.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_PAGE, page)
				.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_FRIEND_UNO, "1002")
				.putExtra(SkyAppCrossActivity.EXTRA_REQUESTED_TIME, time);
	}

	@Test
	public void loadsTheWebUiWithTheBridge() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());

		assertEquals("file:///data/data/com.almero.app.skyapplike/files/start.html", lastUrl(screen));
		// The bridge is registered on the web view under the name "NativeCall".
		assertTrue(shadowOf(screen.appView).getJavascriptInterface("NativeCall") instanceof SkyAppCrossActivity.NativeCall);
		assertNull(Host.dialog(screen));
		assertFalse(screen.nativeCall.isStartFromWidget());
	}

	@Test
	public void withoutResourcesHandsOverToIntro() throws Exception {
		// Built without mainScreen, so neither start.html nor the stored version is in place.
		SkyAppCrossActivity screen = Robolectric.buildActivity(SkyAppCrossActivity.class, new Intent()).setup().get();

		assertEquals(Intro.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void eachMissingPartShowsItsDialog() throws Exception {
		// Each requirement is removed, checked and restored before the next, so only one is
		// missing at a time and each dialog can be told apart.
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals("dialog: Information / " + app.getString(R.string.dlg_usimcard_needed),
				Host.dialog(mainScreen(new Intent())));
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);

		Host.network(ConnectivityManager.TYPE_WIFI, false);
		assertEquals("dialog: Information / " + app.getString(R.string.intro_dlg_alert_net_error),
				Host.dialog(mainScreen(new Intent())));
		Host.network(ConnectivityManager.TYPE_WIFI, true);

		shadowOf(app.getPackageManager()).removePackage("com.almero.app.c2dm");
		assertEquals("dialog: Information / " + app.getString(R.string.dlg_not_install_SKYPush),
				Host.dialog(mainScreen(new Intent())));
		Host.install("com.almero.app.c2dm");

		// With SIM, network and push app back in place, only master sync being off is left to
		// cause its dialog.
		ContentResolver.setMasterSyncAutomatically(false);
		assertEquals("dialog: Information / " + app.getString(R.string.dlg_no_backgournd_data),
				Host.dialog(mainScreen(new Intent())));
	}

	@Test
	public void pageFromTheWidgetIsOpenedOnceThePageIsReady() throws Exception {
		SkyAppCrossActivity screen = mainScreen(fromWidget("conFriendAppList", System.currentTimeMillis()));
		assertTrue(screen.nativeCall.isStartFromWidget());
		assertEquals("conFriendAppList", screen.nativeCall.getStartPageNo());

		// The redirect is loaded only now that the page is ready, with the page name unquoted and
		// the friend number quoted.
		screen.nativeCall.setInitcomplete("Y");

		assertEquals("javascript:redirectPges(conFriendAppList, '1002');", lastUrl(screen));
	}

	@Test
	public void redirectRules() throws Exception {
		// an invalid page name is dropped
		SkyAppCrossActivity screen = mainScreen(fromWidget("conFree);alert(1", System.currentTimeMillis()));
		// The name holds characters a page name may not have, so it falls back to PAGE_UNDEFINED
		// and the web view keeps its file URL.
		screen.nativeCall.setInitcomplete("Y");
		assertEquals("PAGE_UNDEFINED", screen.nativeCall.getStartPageNo());
		assertTrue(lastUrl(screen).startsWith("file:"));

		// a request older than six seconds is dropped
		screen = mainScreen(fromWidget("conFree", System.currentTimeMillis() - 7000));
		// A request time 7000 ms old is past the six-second limit, so this page is dropped as
		// well.
		assertEquals("PAGE_UNDEFINED", screen.nativeCall.getStartPageNo());

		// once the page is ready, a new intent redirects on resume
		controller.pause();
		// The new intent arrives while paused, and the redirect happens on resume.
		screen.onNewIntent(fromWidget("conNoticeList", System.currentTimeMillis()));
		controller.resume();
		assertEquals("javascript:redirectPges(conNoticeList, '1002');", lastUrl(screen));
	}

	@Test
	public void backAndMenuKeysReachThePage() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());

		// Both keys are consumed, returning true, and passed on to the page as JavaScript calls.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals("javascript:onMenuKeyDown()", lastUrl(screen));
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:onBackKeyDown()", lastUrl(screen));
	}
}
