/*
 * Drives the CrossWidget home-screen widget against the store server that Host runs. placeWidget
 * creates one instance and keeps its id. refresh fires the REFRESH alarm and runs the services it
 * starts. The reader helpers take text, images and visibility from the view Robolectric keeps for
 * that id. Most tests refresh and then fire ACTION_NEXT_ITEM before reading an item.
 */
package com.almero.app.skyapplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.skyapplike.widget.CrossWidget;
import com.almero.app.skyapplike.widget.WidgetDatabase;

import host.Host;

import org.junit.After;
import org.junit.Test;

/**
 * The home-screen widget on the store server's data.
 */
public class WidgetTest extends AppTest {
	private static final String REFRESH = "com.almero.app.skyapplike.widget.ACTION_START_REFRESH";
	/**
	 * Id of the widget that placeWidget created. Every view lookup reads the view Robolectric
	 * keeps for this id, so placeWidget must run first.
	 */
	private int widgetId;

	@After
	public void serverBack() throws Exception {
		Host.store();
		// bannerPosition is static and outlives a test, so it is set back to 0. Host.store()
		// brings the server back for tests that stopped it.
		CrossWidget.bannerPosition = 0;
	}

	private AppWidgetManager widgets() {
		return AppWidgetManager.getInstance(app);
	}

	/** The launcher places the widget, enabling its provider. */
	private void placeWidget() {
		widgetId = shadowOf(widgets()).createWidget(CrossWidget.class, R.layout.cross_widget_main);
		Host.waitFor(() -> true);
	}

	private void refresh() throws Exception {
		// Fails the test when fireAlarm reports no REFRESH alarm to fire, as happens after the
		// widget is disabled.
		assertTrue(Host.fireAlarm(REFRESH));
		Host.runServices();
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		Host.waitFor(() -> true);
	}

	private View view(int id) {
		return shadowOf(widgets()).getViewFor(widgetId).findViewById(id);
	}

	private String text(int id) {
		TextView view = (TextView) view(id);
		// A hidden TextView reads as null, so a test can tell a hidden line from an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private int imageRes(int id) {
		// The resource id the drawable was created from. The banner test expects the downloaded
		// banner not to match R.drawable.banner.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		view(id).performClick();
		Host.waitFor(() -> true);
	}

	@Test
	public void firstUpdateFillsAndShowsTodayFree() throws Exception {
		placeWidget();
		assertTrue(Prefs.getWidgetInstalled(app));
		// Right after placing, before any refresh, line4 shows the loading text.
		assertEquals(app.getString(R.string.widget_loading), text(R.id.line4));

		refresh();
		// A successful refresh schedules the next one more than 23 hours ahead.
		assertTrue(Prefs.getNextRefreshTime(app) - System.currentTimeMillis() > 23 * 3600 * 1000L);
		assertTrue(Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM));

		assertEquals("Star Runner", text(R.id.line1_1));
		assertEquals("2,500", text(R.id.line1_3));
		assertEquals("Games", text(R.id.line2));
		assertEquals("until 01.05", text(R.id.line3_2));
		assertEquals(R.drawable.rating_7, imageRes(R.id.rate));
		assertEquals(3, ((ViewGroup) view(R.id.paging_area)).getChildCount());
		assertEquals(View.VISIBLE, view(R.id.image_thumb).getVisibility());
		assertNotNull(((ImageView) view(R.id.image_thumb)).getDrawable());
		assertEquals(View.GONE, view(android.R.id.progress).getVisibility());
	}

	@Test
	public void tabsPrevNextAndRotation() throws Exception {
		placeWidget();
		refresh();
		Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM);

		// Switching to the hot_ten tab shows its first item and gives the tab the menu2_2_state
		// background.
		click(R.id.hot_ten);
		assertEquals("Subway Map", text(R.id.line1_1));
		assertEquals(R.drawable.rating_8, imageRes(R.id.rate));
		assertEquals(R.drawable.menu2_2_state, shadowOf(view(R.id.hot_ten).getBackground()).getCreatedFromResId());

		// prev from the first item wraps to the last, next from the last to the first
		click(R.id.prev);
		assertEquals("Word Chain", text(R.id.line1_1));
		click(R.id.next);
		assertEquals("Subway Map", text(R.id.line1_1));

		// the rotation advances the selected tab
		Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM);
		// The rotation moves from Subway Map to the next item in this tab, Photo Frame.
		assertEquals("Photo Frame", text(R.id.line1_1));
		assertEquals(3, ((ViewGroup) view(R.id.paging_area)).getChildCount());

		click(R.id.item_body);
		// Tapping the item opens the market details page for that item's package.
		Intent market = nextStarted();
		assertEquals("market://details?id=com.sample.photoframe", market.getDataString());
	}

	@Test
	public void bestFriendsBranches() throws Exception {
		placeWidget();
		refresh();
		Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM);

		click(R.id.best_friend);
		// No user number has been set in this test yet, so the friends tab asks the user to log
		// in.
		assertEquals(app.getString(R.string.widget_login_first), text(R.id.line4));

		Prefs.setUserNo(app, "1003");
		// With a user number but no friend rows, the tab shows the empty-friends message.
		WidgetDatabase.get(app).deleteFriendsInfos();
		click(R.id.best_friend);
		assertEquals(app.getString(R.string.no_data_to_display_friends), text(R.id.line4));

		// The friends refresh service fills the rows that the next tap shows: Joon first, then
		// Mina after next.
		app.startService(new Intent("com.almero.app.skyapplike.widget.ACTION_START_REFRESH_FRIENDS"));
		Host.runServices();
		click(R.id.best_friend);
		assertEquals("Joon", text(R.id.line1_1));
		assertEquals("01033334444", text(R.id.line2));
		assertEquals("1 apps shared", text(R.id.line4));
		click(R.id.next);
		assertEquals("Mina", text(R.id.line1_1));
		assertEquals("0 apps shared", text(R.id.line4));

		// A push row naming Joon makes the tab announce Joon's app change and show push_new.
		WidgetDatabase.get(app).insertPushInfo("3", "Joon", "joon", "Sora", "");
		click(R.id.best_friend);
		assertEquals(app.getString(R.string.widget_app_changed, "Joon"), text(R.id.line4));
		assertEquals(View.VISIBLE, view(R.id.push_new).getVisibility());
	}

	@Test
	public void serverDownShowsDisconnectedAndTapRetries() throws Exception {
		Host.stopStore();
		placeWidget();
		refresh();

		// The failed first refresh shows the disconnected and retry text and sets the next refresh
		// time to 0, which is already past.
		assertEquals(app.getString(R.string.widget_disconnected), text(R.id.line2));
		assertEquals(app.getString(R.string.widget_retry), text(R.id.line3_2));
		assertEquals(0L, (long) Prefs.getNextRefreshTime(app));

		Host.store();
		// Tapping the item while disconnected goes back to loading and schedules a REFRESH alarm
		// again, which refresh() requires.
		click(R.id.item_body);
		assertEquals(app.getString(R.string.widget_loading), text(R.id.line4));
		refresh();
		Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM);
		assertEquals("Star Runner", text(R.id.line1_1));

		// with data, a failed refresh keeps the rows and the rotation
		Host.stopStore();
		refresh();
		assertTrue(Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM));
		// The rows from the last good refresh remain, so the rotation moves on from Star Runner to
		// Pocket Memo.
		assertEquals("Pocket Memo", text(R.id.line1_1));
	}

	@Test
	public void offlineEmptyWidgetShowsDisconnected() throws Exception {
		// Wi-Fi is reported disconnected before the widget is placed, so no data can load.
		Host.network(ConnectivityManager.TYPE_WIFI, false);
		placeWidget();
		assertEquals(app.getString(R.string.widget_loading), text(R.id.line4));

		// Waits until an ACTION_WIDGET_DISCONNECTED alarm can be fired, which turns the empty
		// widget to the disconnected text.
		Host.waitFor(() -> Host.fireAlarm(CrossWidget.ACTION_WIDGET_DISCONNECTED));
		assertEquals(app.getString(R.string.widget_disconnected), text(R.id.line2));
	}

	@Test
	public void refreshOnlyWhenDue() throws Exception {
		placeWidget();
		refresh();
		// Drops earlier broadcasts, so the checks below see only what the following widget updates
		// send.
		shadowOf(app).clearBroadcastIntents();

		// with fresh data an update rotates at once
		shadowOf(widgets()).createWidget(CrossWidget.class, R.layout.cross_widget_main);
		Host.waitFor(() -> true);
		// There is no broadcast at all, so there is no ACTION_WIDGET_PROGRESS and no refresh.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// once the next refresh time has passed, an update refreshes
		Prefs.setNextRefreshTime(app, System.currentTimeMillis());
		shadowOf(widgets()).createWidget(CrossWidget.class, R.layout.cross_widget_main);
		Host.waitFor(() -> true);
		assertEquals(CrossWidget.ACTION_WIDGET_PROGRESS, shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void bannerShowsAndOpensItsLink() throws Exception {
		placeWidget();
		refresh();
		Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM);

		// the downloaded banner in place of the placeholder
		assertNotEquals(R.drawable.banner, imageRes(R.id.banner));
		click(R.id.banner);
		assertEquals("http://127.0.0.1/winter", nextStarted().getDataString());
	}

	@Test
	public void enableWatchesTheScreenAndDisableClearsAll() throws Exception {
		ComponentName provider = new ComponentName(app, CrossWidget.class);
		placeWidget();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(provider));
		refresh();
		Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM);
		Cursor rows = WidgetDatabase.get(app).lookupAll();
		assertTrue(rows.getCount() > 0);
		rows.close();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.waitFor(() -> true);
		// Screen off leaves no rotation alarm to fire; screen on sets it again.
		assertFalse(Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.waitFor(() -> true);
		assertTrue(Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM));

		// Disabling the provider clears the installed flag, cancels both alarms, resets the
		// selected tab to today free and disables the component.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, CrossWidget.class));
		Host.waitFor(() -> true);
		assertFalse(Prefs.getWidgetInstalled(app));
		assertFalse(Host.fireAlarm(CrossWidget.ACTION_NEXT_ITEM));
		assertFalse(Host.fireAlarm(REFRESH));
		assertEquals(CrossWidget.TYPE_TODAY_FREE, Prefs.getSelectedTab(app));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(provider));
	}
}

