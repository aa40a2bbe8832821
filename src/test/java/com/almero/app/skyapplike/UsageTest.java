/*
 * Exercises the service behind ACTION_START_UPDATE_MYAPPLIST, which sends the user's installed
 * apps to the store server that Host runs. install registers a fake package through Host. upload
 * sets the user number, starts that service, requires exactly one service run, and then reads back
 * the list the store keeps for that user number. The tests cover a full first upload, a later run
 * that sends only changes, a failed run that keeps its changes, and updateAllUserAppData resending
 * the whole list.
 */
package com.almero.app.skyapplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;

import com.almero.app.skyapplike.manager.UsageDBManager;
import com.almero.app.skyapplike.manager.UsageManager;

import host.Host;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The upload of the user's app list.
 */
public class UsageTest extends AppTest {

	/**
	 * Gives the package an empty file in the cache folder as its sourceDir, so code that opens the
	 * APK path finds a file. The second test calls this again on an installed package name to
	 * simulate an update.
	 */
	private void install(String packageName, String title, int versionCode, int flags) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = title;
		info.applicationInfo.flags = flags;
		File apk = new File(app.getCacheDir(), packageName + ".apk");
		apk.createNewFile();
		info.applicationInfo.sourceDir = apk.getPath();
		Host.install(info);
	}

	private Map<String, JSONObject> upload(String userNo) throws Exception {
		Prefs.setUserNo(app, userNo);
		app.startService(new Intent("com.almero.app.skyapplike.widget.ACTION_START_UPDATE_MYAPPLIST"));
		// Each upload must make Host.runServices report exactly 1, the one service this intent
		// starts.
		assertEquals(1, Host.runServices());
		return Host.store().appList(userNo);
	}

	/**
	 * The expected title form is URL-encoded as UTF-8, then Base64 with no line breaks. For
	 * example, "My Memo" becomes "My+Memo" before the Base64 step.
	 */
	private static String encoded(String title) throws Exception {
		return Base64.encodeToString(URLEncoder.encode(title, "UTF-8").getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void firstUploadAfterLoginSendsEveryUserApp() throws Exception {
		install("com.sample.memo", "My Memo", 3, 0);
		// A system app that was updated counts as a user app and is sent as "C". The plain system
		// app below is left out.
		install("com.sample.maps", "Maps", 10, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		install("com.sample.system", "System", 1, ApplicationInfo.FLAG_SYSTEM);
		install("com.sample.shape", "Shape", 1, 0);
		// A ColorDrawable icon, not a bitmap, must still give a non-empty file_icon.
		shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon("com.sample.shape", new ColorDrawable(Color.RED));
		Prefs.setUserNo(app, "2001");
		// Opening the main screen with a user number set starts the upload, so the test does not
		// start the service itself.
		mainScreen(new Intent());
		Host.runServices();

		Map<String, JSONObject> apps = Host.store().appList("2001");
		assertEquals(encoded("My Memo"), apps.get("com.sample.memo").getString("title"));
		assertEquals(3, apps.get("com.sample.memo").getInt("version_code"));
		assertTrue(apps.get("com.sample.memo").getString("file_icon").length() > 0);
		assertEquals("C", apps.get("com.sample.maps").getString("cud_flag"));
		assertFalse(apps.containsKey("com.sample.system"));
		assertTrue(apps.get("com.sample.shape").getString("file_icon").length() > 0);
		assertTrue(Prefs.getUpdateDate(app) > 0);
	}

	@Test
	public void nextRunSendsOnlyTheChanges() throws Exception {
		install("com.sample.memo", "Memo", 3, 0);
		install("com.sample.game", "Game", 1, 0);
		install("com.sample.news", "News", 5, 0);
		install("com.sample.same", "Same", 2, 0);
		upload("2002");

		// Compared with the first upload: memo is removed, game has a new version, news has a new
		// title, chat is new and same is unchanged.
		shadowOf(app.getPackageManager()).removePackage("com.sample.memo");
		install("com.sample.game", "Game", 2, 0);
		install("com.sample.news", "Daily News", 5, 0);
		install("com.sample.chat", "Chat", 1, 0);
		Map<String, JSONObject> apps = upload("2002");

		assertFalse(apps.containsKey("com.sample.memo"));
		assertEquals("U", apps.get("com.sample.game").getString("cud_flag"));
		assertEquals(2, apps.get("com.sample.game").getInt("version_code"));
		// A version change sends the icon again; a title-only change does not.
		assertTrue(apps.get("com.sample.game").has("file_icon"));
		assertEquals("U", apps.get("com.sample.news").getString("cud_flag"));
		assertEquals(encoded("Daily News"), apps.get("com.sample.news").getString("title"));
		assertFalse(apps.get("com.sample.news").has("file_icon"));
		assertEquals("C", apps.get("com.sample.chat").getString("cud_flag"));
		// same is not resent, so it keeps the "C" of the first upload.
		assertEquals("C", apps.get("com.sample.same").getString("cud_flag"));
	}

	@Test
	public void failedUploadKeepsItsChangesForTheNextRun() throws Exception {
		install("com.sample.memo", "Memo", 3, 0);
		upload("2004");
		shadowOf(app.getPackageManager()).removePackage("com.sample.memo");

		// With the store down the run fails, and the removal of memo stays as one TYPE_D row for
		// the next run.
		Host.stopStore();
		app.startService(new Intent("com.almero.app.skyapplike.widget.ACTION_START_UPDATE_MYAPPLIST"));
		Host.runServices();
		Cursor removed = UsageDBManager.get(app).lookup(UsageManager.TYPE_D);
		assertEquals(1, removed.getCount());
		removed.close();

		// Once the store is back, a successful upload sends the pending removal and leaves no
		// TYPE_D row.
		Host.store();
		upload("2004");
		removed = UsageDBManager.get(app).lookup(UsageManager.TYPE_D);
		assertEquals(0, removed.getCount());
		removed.close();
	}

	@Test
	public void updateAllSendsTheWholeListAsAFirstUpload() throws Exception {
		install("com.sample.memo", "Memo", 3, 0);
		upload("2003");
		install("com.sample.game", "Game", 1, 0);
		Prefs.setUserNo(app, "2003");
		SkyAppCrossActivity screen = mainScreen(new Intent());
		// Drops the services the screen started, so the next runServices runs only what
		// updateAllUserAppData starts.
		shadowOf(app).clearStartedServices();

		screen.nativeCall.updateAllUserAppData("y");
		Host.runServices();

		Map<String, JSONObject> apps = Host.store().appList("2003");
		assertEquals("C", apps.get("com.sample.memo").getString("cud_flag"));
		assertEquals("C", apps.get("com.sample.game").getString("cud_flag"));
	}
}
