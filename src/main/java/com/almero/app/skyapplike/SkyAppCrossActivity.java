/*
 * Hosts a PhoneGap web UI in a DroidGap activity and hands its JavaScript a NativeCall bridge
 * object registered as "NativeCall". onCreate first requires local web resources, then a passing
 * SIM check, then a live network before loading start.html; each failure shows a dialog, and
 * missing resources hand off to Intro instead. manageIntent turns launch extras into requestedPage
 * and requestedFriendUserNo. The redirect to that page is pushed into JavaScript either by
 * setInitcomplete when the page reports readiness, or by onResume once sComplete is "Y". The
 * static profileImagePath and uninstallReqPkg carry results from other screens back to onResume,
 * which reports them to the page.
 */
package com.almero.app.skyapplike;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almero.app.skyapplike.manager.ContactsManager;
import com.almero.app.skyapplike.push.PushArrivedDialog;
import com.almero.app.skyapplike.pushagent.AgentAlarmManager;
import com.almero.app.skyapplike.pushagent.util.NetUtil;
import com.almero.app.skyapplike.util.BitmapCache;
import com.almero.app.skyapplike.util.Log;
import com.almero.app.skyapplike.util.Util;
import com.almero.app.skyapplike.widget.CrossWidgetService;
import com.almero.app.skyapplike.widget.WidgetDatabase;
import com.phonegap.DroidGap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SkyAppCrossActivity extends DroidGap {
	private static final String tag = "SkyAppCrossActivity";
	
	public static final String EXTRA_REQUESTED_PAGE = "com.almero.app.skyapplike.EXTRA_REQUESTED_PAGE";
	public static final String EXTRA_REQUESTED_FRIEND_UNO = "com.almero.app.skyapplike.EXTRA_REQUESTED_FRIEND_UNO";
	/**
	 * Epoch milliseconds of the request. manageIntent ignores the page extras when the intent is
	 * older than Constant.MAXIMUM_OPENING_TIME. A missing value reads as 0, which makes the age
	 * equal to the whole current clock value.
	 */
	public static final String EXTRA_REQUESTED_TIME = "com.almero.app.skyapplike.EXTRA_REQUESTED_TIME";

	/**
	 * Public and static so another component can set it. onResume forwards any non-null value to
	 * the page's onSkyAppResume and then clears it.
	 */
	public static String profileImagePath = null;
	/**
	 * Set by uninstallPackage before it checks whether the package is installed. onResume reports
	 * the package to the page only if it is gone, then clears the field either way.
	 */
	public static String uninstallReqPkg = null;
	
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DLG_NO_SIM_CARD = 1;
	private static final int DLG_NETWORK_ERROR = 2;
	
	public static final int DLG_NOT_INSTALL_SKYPUSH = 5;
	public static final int DLG_NO_BACKGROUND_DATA = 6;
	
	private ContactsManager contactsManager;
	
	/**
	 * Reset to PAGE_UNDEFINED in onPause, so a redirect runs only on the resume that directly
	 * follows the intent that set it.
	 */
	private String requestedPage = Constant.PAGE_UNDEFINED;
	private String requestedFriendUserNo = null;
	
	/**
	 * True while any dialog built in onCreateDialog is up. Its OK buttons clear it, and a back
	 * press while it is set finishes the activity.
	 */
	static private boolean bShowdialog = false;
	/**
	 * "N" until the page calls setInitcomplete. Because it is static, it keeps its value across
	 * new instances of the activity in the same process.
	 */
	static private String sComplete = "N";

	/**
	 * Every public method here can be called from page JavaScript through addJavascriptInterface.
	 * Those calls arrive off the UI thread, which is why view changes are posted with
	 * runOnUiThread.
	 */
	public class NativeCall {
		private WebView 	mAppView;
		private DroidGap 	mGap;
		private ImageView	image;
		
		/**
		 * Set by setProfilePhoto so repeated taps open only one photo screen. It is cleared again
		 * by setInitcomplete and onResume.
		 */
		private boolean 	blockMultiEvent = false;
		/**
		 * Wall-clock time of the most recent vibrate call, used to throttle haptic feedback.
		 */
		private long 		vibrateSec = 0;
		
		public NativeCall(DroidGap gap, WebView view) {
			mAppView = view;
			// Routes page console output to Log, mapping each console level to the matching log
			// level. Returning true marks the message as handled.
			mAppView.setWebChromeClient(new WebChromeClient(){
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
					switch(level) {
						case DEBUG:
						case TIP:
							Log.d("console", "line : " + consoleMessage.lineNumber() + ", src : " + consoleMessage.sourceId() + ", msg : " + consoleMessage.message());
							break;
						case ERROR:
							Log.e("console", "line : " + consoleMessage.lineNumber() + ", src : " + consoleMessage.sourceId() + ", msg : " + consoleMessage.message());
							break;
						case LOG:
							Log.i("console", "line : " + consoleMessage.lineNumber() + ", src : " + consoleMessage.sourceId() + ", msg : " + consoleMessage.message());
							break;
						case WARNING:
							Log.w("console", "line : " + consoleMessage.lineNumber() + ", src : " + consoleMessage.sourceId() + ", msg : " + consoleMessage.message());
							break;
						default:
							Log.d("console", "line:" + consoleMessage.lineNumber() + ", src : " + consoleMessage.sourceId() + ", msg : " + consoleMessage.message());
							break;
					}
					return true;
				}
			});
			mGap = gap;
			// A full-screen splash image added over the web view. The page removes it through
			// hide() once it has drawn.
			image = new ImageView(gap.getBaseContext());
			image.setBackgroundResource(R.drawable.splash2);
			mGap.addContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

		/**
		 * The argument is in minutes and is stored in milliseconds, e.g. 5 becomes 300000.
		 */
		public void setPushInterval(long min) {
			Prefs.setPushInterval(SkyAppCrossActivity.this, 1000*60*min);
		}

		public long getPushInterval() {
			// Integer division back to minutes truncates, e.g. a stored 90000 ms returns 1.
			return Prefs.getPushInterval(SkyAppCrossActivity.this)/(1000*60);
		}

		public void deletePushNotice(int type) {
			// Notices are stored only in the widget database, so nothing is deleted when no widget
			// is installed.
			if (Prefs.getWidgetInstalled(SkyAppCrossActivity.this)) {
				WidgetDatabase.get(SkyAppCrossActivity.this).deleteNotice(type);
			}
		}
		
		public int getDisplayWidth() {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Log.i("PHONE WIDTH : " + dm.widthPixels);
			return dm.widthPixels;
		}
		
		public boolean isStartFromWidget() {
			// True whenever the launch intent carries a page extra at all, even one that
			// manageIntent rejected as stale or malformed.
			return getIntent().getStringExtra(EXTRA_REQUESTED_PAGE) != null;
		}
		
		public String getImageFileBase64String(String filePath) {
			return BitmapCache.getInstance().getImageFileBase64String(filePath);
		}

		public String getContactThumbnail(String id) {
			return BitmapCache.getInstance().getContactThumbnail(id);
		}

		public String getLastPlayDate() {
			return Prefs.getLastPlayDate(SkyAppCrossActivity.this);
		}

		public String getServerUrl() {
			return Constant.USE_TEST_SERVER ? "http://test.service.example:8080" : "https://service.example";
		}
		
		public void Log(String content) {
			Log.i(content);
		}
		
		public void LogD(String content) {
			Log.d(content);
		}

		public void setLogEnable(boolean enable) {
			Prefs.setLogEnable(SkyAppCrossActivity.this, enable);
			// Saves the setting and also applies it at once through the static Log.ENABLED flag.
			Log.ENABLED = enable;
		}
		
		public String getStartPageNo() {
			// May be null when a fresh intent carried no page extra, because manageIntent copies
			// getStringExtra directly.
			return requestedPage;
		}
		
		public String getRequestedFriendNo() {
			return requestedFriendUserNo;
		}
		
		public void updateAllUserAppData(String yesno) {
				// Acts only on exactly lowercase "y". It asks the widget service to rebuild the
				// app list with all recorded usage removed.
				if("y".equals(yesno)){
					Log.e("updateAllUserAppData YN="+yesno);
					Intent updateAppDataService = new Intent(CrossWidgetService.ACTION_START_UPDATE_MYAPPLIST);
					updateAppDataService.putExtra(CrossWidgetService.EXTRA_REMOVE_ALL_USAGE, true);
					startService(updateAppDataService);
				}
		}
				
		public void setUserNo(String userNo) {
			// The number is stored first, and then the push agent broadcast and the service
			// requests go out. The friends refresh is requested only when a widget is installed.
			Prefs.setUserNo(SkyAppCrossActivity.this, userNo);
			
			Log.i("broadcast for START APPS FRIENDS PUSH AGENT");
			sendBroadcast(new Intent(AgentAlarmManager.ACTION_START_AGENT));

			// update my applist
			startService(new Intent(CrossWidgetService.ACTION_START_UPDATE_MYAPPLIST));

			if (Prefs.getWidgetInstalled(SkyAppCrossActivity.this)) {
				startService(new Intent(CrossWidgetService.ACTION_START_REFRESH_FRIENDS));
			}
		}
		
		public String getUserNo() {
			return Prefs.getUserNo(SkyAppCrossActivity.this);
		}
		
		public void removeUserNo() {
			Prefs.removeUserNo(SkyAppCrossActivity.this);
		}
		
		public String getPhoneNumber() {
			// With a fake user configured, a fixed number is returned. Otherwise MDN comes from
			// TelephonyHelper, which bValidDevice fills through initPhoneInfo.
			if (Constant.FAKE_USER_VO != null) {
				return "01000000000";
			}
			return TelephonyHelper.MDN;
		}
		
		public String getIMEI() {
			String id;
			if (Constant.FAKE_USER_VO != null) {
				id = Constant.FakeUserVo.IMEI;
			} else {
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				id = tm.getDeviceId();
			}
			return id;
		}
		
		public String getUDID() {
			String id;
			if (Constant.FAKE_USER_VO != null) {
				id = Constant.FakeUserVo.IMEI;
			} else {
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				id = tm.getDeviceId();
			}
			return id;
		}
		
		public void finishAppCross() {
			finish();
		}
		
		/**
		 * Returns true only when the package is found among installed packages and the system
		 * delete screen has been started. The uninstall outcome itself is checked later in
		 * onResume through uninstallReqPkg.
		 */
		public boolean uninstallPackage(String packageName) {
		    if (packageName == null || packageName.length() == 0) {
		    	return false;
		    } else {
		    	uninstallReqPkg = packageName;
		    	
				PackageManager pm = getPackageManager();
				List<PackageInfo> installed = pm.getInstalledPackages(0);

				for (PackageInfo info : installed) {
					if (packageName.equals(info.packageName)) {
						Log.i(tag, "uninstallPackage >>" + packageName + "<< EXIST");
				        Intent intent = new Intent(Intent.ACTION_DELETE);
				        intent.setData(Uri.parse("package:"+packageName));
				        // FLAG_ACTIVITY_NO_HISTORY keeps the delete screen out of the back stack
				        // once the user leaves it.
				        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				        startActivity(intent);
				        return true;
					}
				}
				Log.i(tag, "uninstallPackage >>" + packageName + "<< NOT EXIST");
				return false;
		    }
		}
		
		public void setProfilePhoto(String type) {
		    if (!blockMultiEvent) {
		    	blockMultiEvent = true;
		    	
		    	Log.i(tag, "setProfilePhoto - type >>" + type + "<<");
		    	
				Intent intent = new Intent(SkyAppCrossActivity.this, ProfilePhotoActivity.class);
				intent.putExtra(ProfilePhotoActivity.EXTRA_SOURCE_LOCATION, type);
				startActivity(intent);
				
				// Clears any earlier path so that onResume forwards only a path set after this
				// photo request.
				profileImagePath = null;
		    }
		}

		public void sendSMS(String to, String message) {
			SmsManager sms = SmsManager.getDefault();
			// divideMessage splits long text into SMS-sized parts. Each part goes out as its own
			// message with no sent or delivery callbacks. The device's own number is used only in
			// the log line.
			List<String> messages = sms.divideMessage(message);
			String myNumber = "";

			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			myNumber = mTelephonyMgr.getLine1Number();

			for (String msg : messages) {
				Log.i("from:" + myNumber + ", to:" + to + ", message:" + msg);
				sms.sendTextMessage(to, null, msg, null, null);
			}
		}

		public void vibrate(String miliseconds) {
			Log.v("vibrate called :" + vibrateSec);
			// Fires only if more than 100 ms have passed since the previous call. The timestamp is
			// refreshed on every call, so calls 50 ms apart after the first never fire until a gap
			// longer than 100 ms occurs.
			if (vibrateSec + 100 < System.currentTimeMillis()) {
				appView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			vibrateSec = System.currentTimeMillis();
		}

		public String searchLocalContactsList(String user_no, String key, String groupId) {
			Log.i("searchLocalContactsList(" + user_no + ", " + key + ", " + groupId + ")");
			return contactsManager.searchLocalContactsList(user_no, key, groupId);
		}
		
		public String getLocalContactsGroups() {
			String rtn = contactsManager.getLocalContactsGroups();
			Log.i("getLocalContactsGroups() -> " + rtn);
			return rtn;
		}
		
		public String getLocalContactsGroupList(String user_no, String groupId, String amount, int pageSize) {
			Log.i("getLocalContactsGroupList(" + user_no + ", " + groupId + ", " + amount + ")");
			return contactsManager.getLocalContactsGroupList(user_no, groupId, amount, pageSize);
		}
		
		public void startThread() {
			contactsManager.startThread();
			Log.i("Thread.start()");
		}

		public void showKeyBoard() {
			InputMethodManager mgr = (InputMethodManager) mGap.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(mAppView, InputMethodManager.SHOW_IMPLICIT);
			mgr.showSoftInput(mAppView, 0);
		}

		public void hideKeyBoard() {
			InputMethodManager mgr = (InputMethodManager) mGap.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(mAppView.getWindowToken(), 0);
		}
		
		public void show(){
			Log.i("NativeCall","@@@@@@@@@@@@@@ show()");
			setVisible(true);
		}

		public void hide(){
			Log.i("NativeCall","@@@@@@@@@@@@@@ hide()");
			if (image.getVisibility() == View.VISIBLE){
				setVisible(false);
			}
		}

		public void setVisible(final boolean visible){
			mGap.runOnUiThread(new Runnable(){
				public void run(){
					image.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			});
		}

		public void startPackage(String packageName){
			// getLaunchIntentForPackage gives null for a package that is not installed or has no
			// launcher entry, and then nothing is started.
			Intent intent = (mGap.getBaseContext().getPackageManager().getLaunchIntentForPackage(packageName));
			if (intent != null){
				startActivity(intent);
			}
		}

		public String existPackageYn(String packageName){
			// "Y" means the package has a launch intent. An installed package without a launcher
			// entry still reports "N".
			String result = "Y";
			Intent intent = (mGap.getBaseContext().getPackageManager().getLaunchIntentForPackage(packageName));
			if ( intent == null){
				result = "N";
			}
			return result;
		}
		
		/**
		 * The page calls this when it has finished starting. With "Y" and a pending real page, the
		 * redirect runs here, because onResume may already have run before the page was ready.
		 */
		public void setInitcomplete(String complete) {
			Log.i(" sComplete : " + complete);
			
			sComplete = complete;
			
			if (!requestedPage.equals(Constant.PAGE_UNDEFINED) && !requestedPage.equals(Constant.PAGE_MAIN) && sComplete.equals("Y")) {
				Log.i("javascript:redirectPges(" + requestedPage + ", " + requestedFriendUserNo + ");");
				runOnUiThread(new Runnable() {
					public void run() {
						appView.loadUrl("javascript:" + "redirectPges(" + requestedPage + ", '" + escapeJsString(requestedFriendUserNo) + "');");
					}
				});
			}
		    nativeCall.blockMultiEvent = false;
		}
		
		public void setTouchEvent(int startX, int startY, int endX, int endY) {
			try {
				// Injects a synthetic down event at the start point and an up event at the end
				// point, both with the same time. Instrumentation.sendPointerSync may not be
				// called on the main thread, which bridge calls are not on.
				Instrumentation instrumentation = new Instrumentation();
				
				long downTime = SystemClock.uptimeMillis();
				long eventTime = SystemClock.uptimeMillis();
					
				MotionEvent startevent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN , startX ,  startY, 0);
				MotionEvent endevent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP , endX ,  endY, 0);							
				Log.i("startX : " + startevent.getX() + "startY : " + startevent.getY() + "endX : " + endevent.getX() + "endY : " + endevent.getY());					
				instrumentation.sendPointerSync(startevent);
				instrumentation.sendPointerSync(endevent);						
		    } catch (Exception e) {
		    	e.printStackTrace();		    	
		    }			
		}
	
		public void setNewWindow(final String url) {
			Log.i("setNewWindow(" + url.toString() + ")");
			runOnUiThread(new Runnable() {
				public void run() {
					appView.loadUrl(url);
				}
			});
		}		
			
		/**
		 * Reads from assets/www or from the downloaded package path, depending on
		 * Constant.USE_ASSETS_WWW. The buffer is sized from available() and filled by a single
		 * read, then decoded with the platform default charset. Returns null on IOException.
		 */
		public String loadHtml(String sFilename) {
			String shtml = null;
			Log.i("SkyAppLike", "loadHtml(" + sFilename + ")");
			try {
				InputStream stream;
				
				if (Constant.USE_ASSETS_WWW) {
					AssetManager assetManager = getResources().getAssets();
					stream = assetManager.open("www/" + sFilename);
				} else {
					stream = new FileInputStream(Constant.PACKAGE_RESOURCE_PATH + sFilename);
				}
				
				int size = stream.available();
				byte[] buffer = new byte[size];
				
				stream.read(buffer);
				stream.close();
				shtml = new String(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return shtml;
		}

		public int getVersionCode() {
			int code = 0;
			PackageManager packageManager = null;
			PackageInfo infor = null;

			try {
				packageManager = getPackageManager();
				infor = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				// Stays 0 if the app's own package lookup fails.
				code = infor.versionCode;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return code;
		}

		public void goSkystation() {
			// Starts whatever activity answers the configured action in the DEFAULT and
			// ALTERNATIVE categories, then closes this screen.
			Intent intent = new Intent();
			intent.setAction(Constant.SKY_STATION_INTENT_ACTIVITY);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			startActivity(intent);
			finishAppCross();
		};

		public int CompareVersiontoCurrentVersion(String packageName, int versionCode) {
			PackageManager packageManager;
			PackageInfo packageInfo;
			// Returns the installed versionCode of the named package, or -1 when the lookup
			// throws, such as when the package is absent.
			int currentVersionCode = -1;
			packageManager = getPackageManager();
			try {
				packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
				currentVersionCode = packageInfo.versionCode;
			} catch (Exception e) {
			}
			return currentVersionCode;
		}
	}

	/**
	 * Created in onCreate and used directly by onResume to clear blockMultiEvent.
	 */
	NativeCall nativeCall;
	private SkyAppCrossActivity skyappcrossactivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);						

		Log.i("onCreate");
		
		// init creates appView, so setAppViewSize and all later appView calls must come after it.
		// The load timeout is set to 60000 ms.
		super.init();
		super.setIntegerProperty("loadUrlTimeoutValue", 60000);
		setAppViewSize();
		startUpdateMyAppList();
	
		// Hardware volume keys adjust the ringer stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_RING);
		contactsManager = new ContactsManager(this);
		Prefs.setPlayDate(this);

		// The bridge is registered before any page load so that start.html can call NativeCall
		// during startup.
		nativeCall = new NativeCall(this, appView);		
		appView.addJavascriptInterface(nativeCall, "NativeCall");
		appView.clearCache(true);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.getSettings().setBuiltInZoomControls(true);
		
		// Resources count as present when the bundled assets are used, or when a version is
		// recorded for this screen's resolution.
		if ( Constant.USE_ASSETS_WWW || isResourceExist()) {
			// The SIM check is bypassed when Constant.USE_USIM_CARD is false.
			if (bValidDevice() || Constant.USE_USIM_CARD == false) {
				// check network available
				if (NetUtil.isNetworkConnected(this) || Util.isMobileNetworkConnected(this)) {
					// Neither the missing push package dialog nor the sync-off dialog stops the
					// page load that follows. Only one of them is shown, and the sync check runs
					// only when the package exists.
					if (C2DMServiceCheck() ==false) {
						Log.d("Jordan","c2dmservicecheck진입");
						showDialog(DLG_NOT_INSTALL_SKYPUSH);	
					}else {
						if(!ContentResolver.getMasterSyncAutomatically()){
							Log.d("Jordan","동기화 fasle");
							showDialog(DLG_NO_BACKGROUND_DATA);
						}
					}
					Log.i("sComplete : " + sComplete);
					if (Constant.USE_ASSETS_WWW) {
						super.loadUrl("file:///android_asset/www/start.html");
					} else {
						super.loadUrl("file://" + Constant.PACKAGE_RESOURCE_PATH + "start.html");
					}
				} else {
					showDialog(DLG_NETWORK_ERROR);
				}
			} else {
				showDialog(DLG_NO_SIM_CARD);
			}
			
			// Runs whenever resources exist, even if a blocking dialog was just shown.
			removeNotification();
			
			manageIntent(getIntent());
		} else {
			// Without resources, the current extras are forwarded to Intro and this activity
			// finishes.
			Intent intro = new Intent(this, Intro.class);
			intro.putExtras(getIntent());
			startActivity(intro);
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.i("onNewIntent");
		// Re-parses the extras. The redirect itself happens in the onResume that follows.
		manageIntent(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onResume");
		
		// Repeats the SIM check on every resume, so removing the SIM while in the background
		// raises the exit dialog.
		if (bValidDevice() == false && Constant.USE_USIM_CARD) {
			showDialog(DLG_NO_SIM_CARD);
		}
		
		if(profileImagePath != null) {
			Log.i("javascript:setTimeout(\"onSkyAppResume('" + profileImagePath + "')\",10)");
		    // The page handler is called through a 10 ms setTimeout rather than directly.
		    appView.loadUrl("javascript:setTimeout(\"onSkyAppResume('" + profileImagePath + "')\",10)");
		    profileImagePath = null;
		}
		
		if (uninstallReqPkg != null) {
			// A package that is still installed means the uninstall was cancelled, so the page is
			// told nothing.
			if (!isPkgExist(uninstallReqPkg)) {
				Log.i("javascript:serverCall_delete_package('" + uninstallReqPkg + "');");
			    appView.loadUrl("javascript:serverCall_delete_package('" + escapeJsString(uninstallReqPkg) + "');");
			}
			uninstallReqPkg = null;
		}
		
		
		// Handles a redirect when the page had already reported ready before this resume, such as
		// after onNewIntent.
		if (!requestedPage.equals(Constant.PAGE_UNDEFINED) && !requestedPage.equals(Constant.PAGE_MAIN) && sComplete.equals("Y")) {
			Log.i("sComplete : " + sComplete);
			Log.i("javascript:redirectPges(" + requestedPage + ", " + requestedFriendUserNo + ");");
			appView.loadUrl("javascript:" + "redirectPges(" + requestedPage + ", '" + escapeJsString(requestedFriendUserNo) + "');");
		}
		
		nativeCall.blockMultiEvent = false;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i("onCreateDialog");
		// The flag is set for every id. Each case shows its AlertDialog directly and returns the
		// superclass result.
		bShowdialog = true;
		switch(id) {
		case DLG_NO_SIM_CARD:
			new AlertDialog.Builder(this)
				.setTitle(R.string.DIALOG_TITLE_INFO)
				.setMessage(getString(R.string.dlg_usimcard_needed))
				.setIcon(R.drawable.icon)
				.setNeutralButton(getString(R.string.dlg_submit), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						bShowdialog = false;
						// The SIM and network dialogs move the task back and then kill the
						// process, so these two dialogs end the app.
						moveTaskToBack(true);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).show();
			break;
		case DLG_NOT_INSTALL_SKYPUSH: 
			new AlertDialog.Builder(this)
			.setTitle(R.string.DIALOG_TITLE_INFO)
			.setMessage(getString(R.string.dlg_not_install_SKYPush))
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 	{
					bShowdialog = false;
				}
			}).show();
			break;
		case DLG_NO_BACKGROUND_DATA :			
			new AlertDialog.Builder(this)
			.setTitle(R.string.DIALOG_TITLE_INFO)
			.setMessage(getString(R.string.dlg_no_backgournd_data))
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 	{
					bShowdialog = false;
				}
			}).show();
			break;
		case DLG_NETWORK_ERROR:
			new AlertDialog.Builder(this)
			.setTitle(R.string.DIALOG_TITLE_INFO)
			.setMessage(getString(R.string.intro_dlg_alert_net_error))
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 	{
					bShowdialog = false;	
					moveTaskToBack(true);
					android.os.Process.killProcess(android.os.Process.myPid());
			}
			}).show();
			break;
		}

		return super.onCreateDialog(id);
	}	
	
	@Override
    protected void onPause() 
    {
		super.onPause();
		Log.i("onPause native");
		// Drops any pending page so a later resume without a new intent does not redirect again.
		requestedPage = Constant.PAGE_UNDEFINED;
    }
	
	@Override
    protected void onStop() 
    {
		super.onStop();
		Log.i("onStop native");
    }
	
	@Override 
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back is always consumed and forwarded to the page's onBackKeyDown. If a dialog flag
			// is set, the activity also finishes.
			case KeyEvent.KEYCODE_BACK:
				Log.i("javascript:onBackKeyDown()");
				// finish the activity when a dialog is showing
				if(bShowdialog){
					bShowdialog = false;
					Log.e("SAA onBackPressed bShowdialog: "+bShowdialog);
					finish();
				}
				
				appView.loadUrl("javascript:" + "onBackKeyDown()");
				return true;
              
			// Keys other than back and menu fall through to the default DroidGap handling below.
			default:
				break;
			case KeyEvent.KEYCODE_MENU:
				Log.i("javascript:onMenuKeyDown()");
				appView.loadUrl("javascript:" + "onMenuKeyDown()");
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void manageIntent(Intent intent) {
		long time = intent.getLongExtra(EXTRA_REQUESTED_TIME, 0);
		long now = System.currentTimeMillis();
		
		// For example, an intent stamped 2000 ms ago has its extras read if the limit exceeds
		// 2000. Otherwise any pending page is cleared.
		if (now - time < Constant.MAXIMUM_OPENING_TIME) {
			requestedPage = intent.getStringExtra(EXTRA_REQUESTED_PAGE);
			requestedFriendUserNo = intent.getStringExtra(EXTRA_REQUESTED_FRIEND_UNO);
			// Rejects page names that could not go unquoted into the JavaScript redirect. The
			// friend number is kept as given and escaped later.
			if (requestedPage != null && !isPageName(requestedPage)) {
				requestedPage = Constant.PAGE_UNDEFINED;
			}
		} else {
			requestedPage = Constant.PAGE_UNDEFINED;
		}
	}

	/**
	 * Accepts only non-empty strings of ASCII letters, digits, '_', '$' and '.', e.g. "12" or
	 * "main_1", and rejects "a b" or "1)".
	 */
	private static boolean isPageName(String page) {
		if (page.length() == 0) {
			return false;
		}
		for (int i = 0; i < page.length(); i++) {
			char c = page.charAt(i);
			boolean ascii = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
			if (!ascii && c != '_' && c != '$' && c != '.') {
				return false;
			}
		}
		return true;
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	private void startUpdateMyAppList() {
		// Only requests an app-list update once a user number has been stored.
		if (Prefs.getUserNo(this).length() > 0) {
			startService(new Intent(CrossWidgetService.ACTION_START_UPDATE_MYAPPLIST));
		}
	}

	private boolean isPkgExist(String packageName) {
		boolean exist = false;
		PackageManager pm = getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which leaves
			// exist false.
			pm.getPackageInfo(packageName, 0); 
			exist = true;
			Log.i("isPkgExist=" + exist + " packageName=" + packageName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("isPkgExist=" + exist + " packageName=" + packageName);
		}
		
		return exist;
	}
	
	private boolean isResourceExist() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Builds a key such as 720X1280X320_VER. Any stored version above 0 for this exact screen
		// counts as downloaded resources.
		String resolution = dm.widthPixels + "X" + dm.heightPixels + "X" + dm.densityDpi;
		float version = Prefs.getResolution(this, resolution + "_VER");
		
		return version > 0.0;
	}
	
	private void removeNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the new-push notification, since opening this screen covers it.
		notificationManager.cancel(PushArrivedDialog.NOTIFICATION_ID_NEW_PUSH);
	}

	
	private void setAppViewSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Applies only to screens strictly between 480x800 and 720x1280 in both dimensions, e.g.
		// 540x960. The view is then fixed at 480x762 with weight 0. The cast requires appView to
		// sit in a LinearLayout.
		if (dm.widthPixels < 720 && dm.heightPixels < 1280 && dm.widthPixels > 480 && dm.heightPixels > 800) {
			Log.w("force fix APPVIEW SIZE=480*800");
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) appView.getLayoutParams(); 
			lp.height = 762;
			lp.width = 480;
			lp.weight = 0;
		}
	}
	
	private boolean bValidDevice() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// initPhoneInfo must run first because isLGT and getPhoneNumber read the TelephonyHelper
		// fields it fills.
		TelephonyHelper.initPhoneInfo(tm);
		int state = tm.getSimState();
		
		// A SIM that is not ready, or a ready SIM with no line number, marks the device invalid
		// unless isLGT accepts it.
		if (state != TelephonyManager.SIM_STATE_READY) {
			if (isLGT(tm) == false) {
				result = false;
				Log.e("Exit App Like - getSimState : " + tm.getSimState());
			}
		} else {
			if ((tm.getLine1Number() == null || tm.getLine1Number().length() == 0) && isLGT(tm) == false) {
				Log.e("Exit App Like - getLine1Number : " + tm.getLine1Number());
				result = false;
			}
		}
		
		return result;
	}

	private boolean isLGT(TelephonyManager tm) {
		// True when the operator matches OPERATOR_LGU_PLUS, or when the model provider is
		// PROVIDER_NUM_LGT and a line number is available.
		return  TelephonyHelper.PHONE_OPERATOR.equals(TelephonyHelper.OPERATOR_LGU_PLUS) || (TelephonyHelper.PHONE_MODEL_PROVIDER == TelephonyHelper.PROVIDER_NUM_LGT 
				&& tm.getLine1Number() != null);
	}
	
	private boolean C2DMServiceCheck() {

		boolean bFound = false;
		PackageManager pm = getPackageManager();
		try {	
		// Detects whether the push client package is installed; getApplicationInfo throws
		// NameNotFoundException when it is absent.
		pm.getApplicationInfo("com.almero.app.c2dm", 0);
		Log.d(getClass().getName(), toString() + " Almero Sky C2DM is found");
		bFound = true;
		} catch (PackageManager.NameNotFoundException  e) {
		Log.d(getClass().getName(), toString() + " Almero Sky C2DM is not found");
		bFound = false;
				
		}
		return bFound;
		}
	
}
