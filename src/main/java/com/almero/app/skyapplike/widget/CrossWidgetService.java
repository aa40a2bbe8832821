/*
 * Runs widget jobs that arrive as start intents, one at a time on a background thread. Each job
 * fetches lists from the store server through RestClient, rewrites rows in WidgetDatabase, caches
 * images and schedules the widget's alarms, then stops its own start. The full refresh replaces
 * stored lists only when every fetch succeeded, so a partial failure leaves the old rows showing.
 * An image download follows each list refresh so that new rows get their pictures.
 */
package com.almero.app.skyapplike.widget;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.almero.app.skyapplike.Constant;
import com.almero.app.skyapplike.Prefs;
import com.almero.app.skyapplike.manager.UsageDBManager;
import com.almero.app.skyapplike.manager.UsageManager;
import com.almero.app.skyapplike.util.BitmapCache;
import com.almero.app.skyapplike.util.Log;
import com.almero.app.skyapplike.util.RestClient;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does the widget's network work off the main thread: the refresh of the lists from the store
 * server, the friends refresh, the image download, and the upload of the user's app list.
 */
public class CrossWidgetService extends Service {
	private static final String tag = "CrossWidgetService";

	public static final String ACTION_START_REFRESH = "com.almero.app.skyapplike.widget.ACTION_START_REFRESH";
	public static final String ACTION_START_REFRESH_FRIENDS = "com.almero.app.skyapplike.widget.ACTION_START_REFRESH_FRIENDS";
	public static final String ACTION_START_IMAGE_DOWNLOAD = "com.almero.app.skyapplike.widget.ACTION_START_IMAGE_DOWNLOAD";
	public static final String ACTION_START_UPDATE_MYAPPLIST = "com.almero.app.skyapplike.widget.ACTION_START_UPDATE_MYAPPLIST";
	public static final String EXTRA_REMOVE_ALL_USAGE = "com.almero.app.skyapplike.EXTRA_REMOVE_ALL_USAGE";

	/**
	 * The looper and handler of the worker thread made in onCreate. Every job is posted to it, so
	 * jobs run one at a time in the order they arrived.
	 */
	private Looper mServiceLooper;
	private Handler mServiceHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread(tag, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new Handler(mServiceLooper);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mServiceLooper.quit();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		// A null intent or an unknown action runs no job but still stops this start.
		final String action = intent == null ? null : intent.getAction();
		Log.i(tag + " " + action);

		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ACTION_START_REFRESH.equals(action)) {
					refresh();
					downloadImages();
				} else if (ACTION_START_REFRESH_FRIENDS.equals(action)) {
					refreshFriends();
					downloadImages();
				} else if (ACTION_START_IMAGE_DOWNLOAD.equals(action)) {
					downloadImages();
				} else if (ACTION_START_UPDATE_MYAPPLIST.equals(action)) {
					updateMyAppList(intent.getBooleanExtra(EXTRA_REMOVE_ALL_USAGE, false));
				}
				// stopSelf(startId) stops the service only when no later start has arrived, so a
				// newer queued job is not cut off.
				stopSelf(startId);
			}
		});
		// Not sticky: if the process is killed, the system does not restart the service to finish
		// queued jobs.
		return START_NOT_STICKY;
	}

	/**
	 * Fetches today-free, hot-ten, the banners and, with a user number, the best friends. Only
	 * when every list came, the old rows give way to them.
	 */
	private void refresh() {
		String userNo = Prefs.getUserNo(this);
		int width = getResources().getDisplayMetrics().widthPixels;
		JSONArray todayFree = fetch(Constant.USE_TEST_SERVER ? Constant.TEST_URL_TODAY_FREE : Constant.URL_TODAY_FREE,
				Constant.REQ_DATA_TODAY_FREE, "appList");
		JSONArray hotTen = fetch(Constant.USE_TEST_SERVER ? Constant.TEST_URL_HOT_TEN : Constant.URL_HOT_TEN,
				Constant.REQ_DATA_HOT_TEN, "appList");
		JSONArray banners = fetch(Constant.USE_TEST_SERVER ? Constant.TEST_URL_BANNER : Constant.URL_BANNER,
				String.format(Constant.REQ_DATA_BANNER, width), "bannerList");
		// With no user number, friends is an empty list rather than null, so it does not keep the
		// other lists from being stored.
		JSONArray friends = userNo.length() == 0 ? new JSONArray() : fetchFriends(userNo);

		long now = System.currentTimeMillis();
		// All or nothing: a single null list, for example hot-ten failing with code 500, keeps
		// every old row and takes the failure path below.
		if (todayFree != null && hotTen != null && banners != null && friends != null) {
			WidgetDatabase db = WidgetDatabase.get(this);
			db.deleteAppInfos();
			for (int i = 0; i < todayFree.length(); i++) {
				JSONObject app = todayFree.optJSONObject(i);
				// Each row gets its index as seq and its list's length as total. For today-free,
				// info1 to info7 hold the title, price, category, seller, free end date, rating
				// and an empty string.
				db.insertInformations(new WidgetInfo(i, CrossWidget.TYPE_TODAY_FREE, todayFree.length(),
						app.optString("app_id"), app.optString("title"), app.optString("price"),
						app.optString("category"), app.optString("seller"), app.optString("free_end_dt"),
						app.optString("rating"), "", app.optString("icon_url")));
			}
			for (int i = 0; i < hotTen.length(); i++) {
				JSONObject app = hotTen.optJSONObject(i);
				// Hot-ten rows leave info4 empty and put the package name in info5, where
				// today-free keeps its free end date.
				db.insertInformations(new WidgetInfo(i, CrossWidget.TYPE_HOT_TEN, hotTen.length(),
						app.optString("app_id"), app.optString("title"), app.optString("price"),
						app.optString("category"), "", app.optString("package_name"),
						app.optString("rating"), "", app.optString("icon_url")));
			}
			for (int i = 0; i < banners.length(); i++) {
				JSONObject banner = banners.optJSONObject(i);
				// Banner rows carry only the id, the title, the link URL in info2 and the image
				// URL; every other slot is empty.
				db.insertInformations(new WidgetInfo(i, CrossWidget.TYPE_BANNER, banners.length(),
						banner.optString("banner_id"), banner.optString("title"), banner.optString("link_url"),
						"", "", "", "", "", banner.optString("img_url")));
			}
			insertFriends(db, friends);

			// On success the next refresh is set one WIDGET_REFRESH_SUCCEED_INTERVAL ahead, both
			// in Prefs and as an alarm, and rotation starts now.
			Prefs.setNextRefreshTime(this, now + CrossWidget.WIDGET_REFRESH_SUCCEED_INTERVAL);
			CrossWidget.startRefreshAlarm(this, now + CrossWidget.WIDGET_REFRESH_SUCCEED_INTERVAL);
			CrossWidget.startRotateAlarm(this, now);
		} else {
			Log.w(tag + " refresh failed, the old rows stay");
			// On failure the stored next refresh time is cleared. If rows remain, the widget keeps
			// rotating them; if none remain, a broadcast tells it that it is disconnected.
			Prefs.removeNextRefreshTime(this);
			if (CrossWidget.hasData(this)) {
				CrossWidget.startRotateAlarm(this, now);
			} else {
				sendBroadcast(new Intent(CrossWidget.ACTION_WIDGET_DISCONNECTED));
			}
		}
	}

	/**
	 * Refreshes only the friends rows. With no user number, or when the fetch fails, the existing
	 * friends rows stay untouched.
	 */
	private void refreshFriends() {
		String userNo = Prefs.getUserNo(this);
		JSONArray friends = userNo.length() == 0 ? null : fetchFriends(userNo);
		if (friends != null) {
			insertFriends(WidgetDatabase.get(this), friends);
		}
	}

	private JSONArray fetchFriends(String userNo) {
		return fetch(Constant.USE_TEST_SERVER ? Constant.TEST_URL_BEST_FRIENDS : Constant.URL_BEST_FRIENDS,
				String.format(Constant.REQ_DATA_BEST_FRIENDS, userNo), "friendList");
	}

	private void insertFriends(WidgetDatabase db, JSONArray friends) {
		// Clears every friends row first, so an empty list leaves no friends at all.
		db.deleteFriendsInfos();
		for (int i = 0; i < friends.length(); i++) {
			JSONObject friend = friends.optJSONObject(i);
			// Friend rows keep the nick name, phone and share count in info1 to info3, and the
			// user image as the image URL.
			db.insertInformations(new WidgetInfo(i, CrossWidget.TYPE_BEST_FRIENDS, friends.length(),
					friend.optString("user_no"), friend.optString("nick_name"), friend.optString("phone"),
					friend.optString("share_cnt"), "", "", "", "", friend.optString("usr_img")));
		}
	}

	/**
	 * The list under name in the server's reply, or null when the reply is missing or not 200.
	 */
	private JSONArray fetch(String url, String body, String name) {
		JSONObject reply = RestClient.connect(url, body);
		// The server's own status is the string field code. Any value other than "200", for
		// example "500", counts as a failure, just like no reply.
		if (reply == null || !"200".equals(reply.optString("code"))) {
			return null;
		}
		JSONArray list = reply.optJSONArray(name);
		// A 200 reply that lacks the named list gives an empty list, so the refresh goes ahead and
		// clears that list's rows.
		return list == null ? new JSONArray() : list;
	}

	/**
	 * Fetches every row's image that the cache lacks, then draws the widget again.
	 */
	private void downloadImages() {
		BitmapCache cache = BitmapCache.getInstance();
		Cursor cursor = WidgetDatabase.get(this).lookupAll();
		while (cursor.moveToNext()) {
			String url = cursor.getString(WidgetDatabase.INDEX_IMAGE_URL);
			// Rows with no image URL, and URLs already cached, are skipped, so each pass downloads
			// only new images.
			if (url.length() == 0 || cache.isFileExist(url)) {
				continue;
			}
			// The cache file is made before the download. If the download fails, that empty file
			// is deleted so none is left behind.
			File file = cache.createEmptyFile(url);
			Bitmap bitmap = download(url);
			if (file != null && bitmap != null) {
				cache.insert(file, bitmap);
			} else if (file != null) {
				file.delete();
			}
		}
		cursor.close();
		CrossWidget.startRotateAlarm(this, System.currentTimeMillis());
	}

	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Constant.CONNECTION_TIME_OUT);
			conn.setReadTimeout(Constant.CONNECTION_TIME_OUT);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Log.e(tag + " image " + url + " : " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Uploads the user's app list. Removing all usage first sends the whole list again as a first
	 * upload; U rows go up once the last upload is USAGE_TYPE_U_UPDATE_INTERVAL old.
	 */
	private void updateMyAppList(boolean removeAllUsage) {
		// Removing all usage also clears the stored update date, so the upload below counts as a
		// first one.
		if (removeAllUsage) {
			UsageDBManager.get(this).deleteAllUsage();
			Prefs.removeUpdateDate(this);
		}
		long updateDate = Prefs.getUpdateDate(this);
		long now = System.currentTimeMillis();
		// U rows go up only when an earlier upload is recorded (not -1) and is at least the
		// interval old. A first upload, or one soon after the last, passes false.
		boolean updateTypeU = updateDate != -1L && now - updateDate >= Constant.USAGE_TYPE_U_UPDATE_INTERVAL;
		new UsageManager().updateUserAppData(this, updateTypeU);
		// The update date is reset to now after every call, whichever type went up.
		Prefs.setUpdateDate(this, now);
	}
}
