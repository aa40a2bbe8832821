/*
 * Launch screen that shows a splash image, asks a separate push app to register this device, then
 * gates entry to the main activity. After a 100 ms delay it checks the device id and SIM;
 * CheckUpdateTask then posts the screen resolution to the version-check endpoint and compares the
 * returned version with the one stored for that resolution. If the server's is newer, UpdateTask
 * (after a confirmation dialog on mobile data) wipes the resource directory, downloads and unzips
 * the package, records the version and opens the main screen. The fields resolution, res_url and
 * cur_version carry the check's results to UpdateTask, and every error dialog ends the process.
 */
package com.almero.app.skyapplike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.almero.app.skyapplike.util.Log;
import com.almero.app.skyapplike.util.RestClient;
import com.almero.app.skyapplike.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * 인트로
 * 1. 앱 업데이트 체크
 * 2. 필요시 백그라운드 다운로딩 및 압축 해제
 *
 */
public class Intro extends Activity {

	/**
	 * Ids for the managed dialogs built in onCreateDialog. showDialog creates a dialog once and
	 * reuses it until removeDialog is called, which is why the code removes dialogs rather than
	 * dismissing them.
	 */
	private static final int DLG_NET_ERROR = 0;
	private static final int DLG_PROGRESS = 1;
	private static final int DLG_NET_MOBILE = 2;
	private static final int DLG_NO_DEVICE_ID = 3;
	private static final int DLG_NO_SIM_CARD = 4;
	public static final int DLG_NOT_INSTALL_SKYPUSH = 5;
	public static final int DLG_NO_BACKGROUND_DATA = 6;
	
	/**
	 * Read by onCreateDialog for the error and mobile-data dialogs, so it must be set before the
	 * matching showDialog call.
	 */
	private CharSequence mAlertMsg = null;
	/**
	 * Assigned only when the progress dialog is created; UpdateTask uses it after
	 * showDialog(DLG_PROGRESS), which builds it through onCreateDialog on first show.
	 */
	private ProgressDialog mProgress = null;
	
	/**
	 * Written by CheckUpdateTask on its worker thread and read later by UpdateTask. resolution
	 * forms the preference key, res_url is the package to fetch, and cur_version is stored once
	 * the update succeeds.
	 */
	private String resolution = null;
	private String res_url = null;
	private String cur_version = null;
	
	// C2DM
	private SharedPreferences C2DM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// c2dm
		setC2DM();
		// Calls the private no-argument overload below, not the framework's setContentView.
		setContentView();
		// code for testing during hacking
		if (Constant.USE_ASSETS_WWW) {
			startAppCrossActivity();
		} else {
			// Checks run on the main thread 100 ms after onCreate returns. isValidDevice is
			// evaluated before USE_USIM_CARD, so TelephonyHelper.initPhoneInfo runs even when the
			// SIM rule is off.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!hasDeviceId())
						showDialog(DLG_NO_DEVICE_ID);
					else if (!isValidDevice() && Constant.USE_USIM_CARD)
						showDialog(DLG_NO_SIM_CARD);
					else {
						String resolution = getResolution();
						Log.i("resolution : " + resolution);
						new CheckUpdateTask().execute(resolution);
					}
				}
			}, 100);
		}
	}

	private boolean hasDeviceId() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (Constant.FAKE_USER_VO == null && (tm.getDeviceId() == null || tm.getDeviceId().length() == 0)) {// UDID 없음
			Log.e("Exit App Like - getDeviceId : " + tm.getDeviceId());
			return false;
		}

		return true;
	}

	private boolean isValidDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Runs before isLGT, which reads TelephonyHelper's static fields.
		TelephonyHelper.initPhoneInfo(tm);
		if (Constant.FAKE_USER_VO == null) {
			// Two cases fail: a SIM that is not ready, and a ready SIM with a null or empty line-1
			// number. isLGT excuses either case, and a non-null FAKE_USER_VO skips both.
			if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
				if (!isLGT(tm)) { // 심카드 상태 없음
					Log.e("Exit App Like - getSimState : " + tm.getSimState());
					return false;
				}
			}
			// 전화번호 없음
			else if ((tm.getLine1Number() == null || tm.getLine1Number().length() == 0) && !isLGT(tm)) {
				Log.e("Exit App Like - getLine1Number : " + tm.getLine1Number());
				return false;
			}
		}
		return true;
	}
	
	private boolean isLGT(TelephonyManager tm) {
		// && binds tighter than ||. The result is true when the operator equals OPERATOR_LGU_PLUS,
		// or when the provider number is PROVIDER_NUM_LGT and a line-1 number is present.
		return TelephonyHelper.PHONE_OPERATOR.equals(TelephonyHelper.OPERATOR_LGU_PLUS) ||
				TelephonyHelper.PHONE_MODEL_PROVIDER == TelephonyHelper.PROVIDER_NUM_LGT &&  
				tm.getLine1Number() != null;
	}

	private String getResolution() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.d("resolution = " + dm.widthPixels + "X" + dm.heightPixels + "X" + dm.densityDpi);
		// For example, 480 × 800 at 240 dpi gives "480X800X240", used both in the request body and
		// as the prefix of the stored version key.
		return dm.widthPixels + "X" + dm.heightPixels + "X" + dm.densityDpi;
	}

	private void setContentView() {
		ImageView iv = new ImageView(this);
		iv.setBackgroundResource(R.drawable.splash2);
		setContentView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	}

	private void startAppCrossActivity() {
		if(mProgress != null && mProgress.isShowing()) {
            removeDialog(DLG_PROGRESS);
        }
		
		Intent skyAppCrossActivity = new Intent(this, SkyAppCrossActivity.class);
		skyAppCrossActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		skyAppCrossActivity.putExtras(getIntent());
		startActivity(skyAppCrossActivity);

		// Cancels the transition animation for this switch. finish keeps Intro off the back stack,
		// so Back does not return to the splash.
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case DLG_PROGRESS:
			mProgress = new ProgressDialog(this);
			mProgress.setCancelable(false);
            mProgress.setMessage(getString(R.string.intro_dlg_resolution_check_message));
            mProgress.show();
            d = mProgress;
			break;
		case DLG_NET_ERROR:
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.DIALOG_TITLE_INFO);
			alertDialog.setMessage(mAlertMsg);
			// Every error dialog ends the same way: the task is sent back and the process killed,
			// so there is no retry path.
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// client close
                	moveTaskToBack(true);
    				android.os.Process.killProcess(android.os.Process.myPid());
                }});
			
			d = alertDialog;
			break;
		case DLG_NET_MOBILE:
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.DIALOG_TITLE_INFO);
			alertDialog.setMessage(mAlertMsg);
			
			// After consent the update runs. UpdateTask.onPreExecute calls
			// showDialog(DLG_PROGRESS) again, which reuses the dialog shown here.
			alertDialog.setButton(getString(R.string.dlg_submit), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DLG_NET_MOBILE);
                	showDialog(DLG_PROGRESS);
                	new UpdateTask().execute();
                }});
			
			alertDialog.setButton2(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	if(mProgress != null && mProgress.isShowing())
                		removeDialog(DLG_PROGRESS);
                	
                	// client close
                	moveTaskToBack(true);
    				android.os.Process.killProcess(android.os.Process.myPid());
                }});
			
			d = alertDialog;
			break;
            
		case DLG_NO_DEVICE_ID:
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(getString(R.string.dlg_unidentified_device));
			alertDialog.setIcon(R.drawable.icon);
			alertDialog.setTitle(R.string.DIALOG_TITLE_INFO);
			alertDialog.setButton(getString(R.string.dlg_submit), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	if(mProgress != null && mProgress.isShowing())
                		removeDialog(DLG_PROGRESS);
                	
                	// client close
                	moveTaskToBack(true);
    				android.os.Process.killProcess(android.os.Process.myPid());
                }});
			d = alertDialog;
			break;
        case DLG_NO_SIM_CARD:
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getString(R.string.dlg_usimcard_needed));
            alertDialog.setIcon(R.drawable.icon);
            alertDialog.setTitle(R.string.DIALOG_TITLE_INFO);
            alertDialog.setButton(getString(R.string.dlg_submit), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	if(mProgress != null && mProgress.isShowing())
                		removeDialog(DLG_PROGRESS);
                	
                	// client close
                	moveTaskToBack(true);
    				android.os.Process.killProcess(android.os.Process.myPid());
                }});
            d = alertDialog;
            break;
		}
		return d;
	}


	/**
	 * 패키지 버전을 체크하여 앱이 실행가능하도록 리소스를 구성.
	 * 
	 */
	private class CheckUpdateTask extends AsyncTask<String, Void, Integer> {
		
		/**
		 * Outcomes of the version check. onPostExecute maps each one to an error dialog, the
		 * mobile-data prompt, an immediate update or a direct launch.
		 */
		private final int CHECK_UPDATE_NET_ERROR = 0;
		private final int CHECK_UPDATE_NOTI_MOBILE = 1;		// notify mobile only
		private final int CHECK_UPDATE_NEEDED = 2;			// update automatically
		private final int CHECK_UPDATE_NONE_NEED = 3;
		private final int CHECK_UPDATE_DEVICE_NO_SUPPORT = 4;

		@Override
		protected void onPreExecute() {
			showDialog(DLG_PROGRESS);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Kept in the outer field so that needToUpdate and UpdateTask.onPostExecute build the
			// same key.
			resolution = params[0];
			int ret = 0;
			String strData = "{\"resolution\":\"" + resolution + "\"}";
			String url;
			if (Constant.USE_TEST_SERVER) 
				url = Constant.TEST_URL_VERSION_CHK;
			else
				url = Constant.URL_VERSION_CHK;

			try {
				// A null reply, a code other than the string "200", a missing key or any parse
				// failure all become CHECK_UPDATE_NET_ERROR.
				JSONObject mPackageInfo = RestClient.connect(url, strData);
				if(mPackageInfo == null)
					return CHECK_UPDATE_NET_ERROR;
				
				String code = mPackageInfo.getString("code");
				if(!"200".equals(code)) {		// error occurred
					return CHECK_UPDATE_NET_ERROR;
				}

				res_url = mPackageInfo.getString("res_url");
				// Read as an int and turned back into text so needToUpdate and the later save can
				// parse it as a float, e.g. 7 → "7" → 7.0.
				cur_version = Integer.toString(mPackageInfo.getInt("cur_version"));
			} catch (Exception e) {
				e.printStackTrace();
				return CHECK_UPDATE_NET_ERROR;
			}

			// On mobile data the user is asked first; otherwise the download starts without a
			// prompt.
			if (needToUpdate(cur_version))
				ret = (Util.isMobileNetworkConnected(Intro.this)) ? CHECK_UPDATE_NOTI_MOBILE
						: CHECK_UPDATE_NEEDED;
			else
				ret = CHECK_UPDATE_NONE_NEED;
			
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			if(mProgress != null && mProgress.isShowing())
				removeDialog(DLG_PROGRESS);
			
			switch(result) {
			case CHECK_UPDATE_NET_ERROR:
				mAlertMsg = getString(R.string.intro_dlg_alert_http_error);
				showDialog(DLG_NET_ERROR);
				break;
			
			case CHECK_UPDATE_NOTI_MOBILE:
				mAlertMsg = getString(R.string.intro_dlg_alert_noti_mobile);
				showDialog(DLG_NET_MOBILE);
				break;
				
			case CHECK_UPDATE_NEEDED:
				new UpdateTask().execute();
				break;
				
			case CHECK_UPDATE_NONE_NEED:
				startAppCrossActivity();
				break;
				
			case CHECK_UPDATE_DEVICE_NO_SUPPORT:
				mAlertMsg = getString(R.string.intro_dlg_alert_device_no_support);
				showDialog(DLG_NET_ERROR);
				break;
			}
		}

		private boolean needToUpdate(String packageVer) {
			boolean ret = false;
			// A blank version is treated as up to date, so no download happens.
			if (packageVer == null || packageVer.trim().length() == 0)
				Log.i("package version is null");
			else {
				// Compared as floats against the value stored under resolution + "_VER", e.g.
				// "480X800X240_VER". Stored 6.0 against server 7.0 means update; equal values mean
				// none.
				float serverPackageVer = Float.parseFloat(packageVer);
				float clientPackageVer = Prefs.getResolution(Intro.this, resolution + "_VER");
				
				Log.i("server package version: " + serverPackageVer + ", client package version: " + clientPackageVer);

				if (clientPackageVer < serverPackageVer)
					ret = true;
			}

			return ret;
		}

	}

	private class UpdateTask extends AsyncTask<String, Integer, Boolean> {
		private final int STEP_EXTRACTING = 0;
		private final int STEP_DELETE_ZIP = 1;

		@Override
		protected void onPreExecute() {
			showDialog(DLG_PROGRESS);
			// mProgress is set by now, because the first showDialog for an id calls onCreateDialog
			// synchronously.
			mProgress.setMessage(getString(R.string.intro_dlg_download_update));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = true;
			// delete local resources
			Log.i("Deleting local resources...");
			// Old resources are deleted before the download; listFiles returns null for a missing
			// directory, which skips the loop. If the update then fails, the stored version is not
			// advanced, so the next launch tries again.
			File[] files = new File(Constant.PACKAGE_RESOURCE_PATH).listFiles();
			if(files != null) {
				for(File f : files)
					this.deleteFiles(f);
			}

			try {
				Log.i("Downloading & unzip resources...");
				extractByDownload();
				Log.i("Downloading & unzip resources done!!!");
			} catch (NoSuchAlgorithmException e) {
				ret = false;
				Log.i("ERROR#2: " + e.getMessage());
				e.printStackTrace();
			} catch (UnknownHostException e) {
				ret = false;
				Log.i("ERROR#3: " + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				ret = false;
				Log.i("ERROR#4: " + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				ret = false;
				Log.i("ERROR#5: " + e.getMessage());
				e.printStackTrace();
			}
			
			return ret;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread with the step codes published from extractByDownload.
			switch (values[0]) {
			case STEP_EXTRACTING:
				mProgress.setMessage(getString(R.string.intro_dlg_extracting));
				break;

			case STEP_DELETE_ZIP:
				mProgress.setMessage(getString(R.string.intro_dlg_delete_zip));
				break;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(mProgress != null && mProgress.isShowing())
				removeDialog(DLG_PROGRESS);
			
			if(result) {
				// The version is recorded only after download and unzip have both succeeded, keyed
				// per resolution.
				Prefs.setResolution(Intro.this, resolution + "_VER", Float.parseFloat(cur_version));
				startAppCrossActivity();
			} else {
				mAlertMsg = getString(R.string.intro_dlg_alert_net_error);
				showDialog(DLG_NET_ERROR);
			}
		}

		/**
		 * Works depth first: plain files are deleted, subdirectories are recursed into, then the
		 * target itself is deleted, because a directory delete succeeds only once it is empty.
		 * Returns whether the target is gone; the caller ignores the result.
		 */
		public boolean deleteFiles(File target) {
			if (target.isDirectory()) {
				File[] childFile = target.listFiles();
				int size = childFile.length;
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						if (childFile[i].isFile())
							childFile[i].delete();
						else {
							deleteFiles(childFile[i]);
						}
					}
				}
			}
			target.delete();
			return !target.exists();
		}

		/**
		 * The archive name is the text after the last slash of res_url, e.g. ".../res/pack.zip"
		 * gives "pack.zip". The download repeats until that file exists under
		 * PACKAGE_RESOURCE_PATH, and an IOException from downloadPackage leaves the loop.
		 */
		private void extractByDownload() throws Exception, IOException, NoSuchAlgorithmException {
			String zipFileName = null;
			File zipFile = null;
			boolean done = false;
			while (!done) {
				downloadPackage(res_url);			
				zipFileName = res_url.substring(res_url.lastIndexOf("/")+1);
				zipFile = new File(Constant.PACKAGE_RESOURCE_PATH + zipFileName);
				Log.i("ZipFile  : " + zipFile.getAbsolutePath() + zipFile.getName());
				if (zipFile.exists()) {
					Log.i("zipfile exists!!");
					done = true;
				}
			}

			publishProgress(STEP_EXTRACTING);
			// Unpacks into the same directory. The archive is removed only on success, and a
			// failed unzip throws so that doInBackground returns false.
			if (Util.unZipFile(Constant.PACKAGE_RESOURCE_PATH + zipFileName, Constant.PACKAGE_RESOURCE_PATH, null)) {
				publishProgress(STEP_DELETE_ZIP);
				zipFile.delete();
			} else {
				throw new IOException("unzip failed: " + zipFileName);
			}
		}

		private void downloadPackage(String url) throws IOException {
			Log.i("download package...");
			
			HttpURLConnection conn = null;
			InputStream in = null;
			FileOutputStream out = null;
			
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				// A length of -1 means the server sent no Content-Length; that case is refused
				// with an IOException before anything is written.
				int len = conn.getContentLength();
				if (len > -1) {
					in = conn.getInputStream();
					// openFileOutput writes into the app's private files directory under the URL's
					// last path segment, the file extractByDownload then looks for.
					out = openFileOutput(url.substring(url.lastIndexOf("/") + 1), MODE_PRIVATE);

					// fixed size, since available() may report 0 bytes
					byte[] buffer = new byte[8192];
					int size;
					while ((size = in.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
				} else
					throw new IOException();
			} finally {
				// Streams and connection are released whether the copy finished or threw.
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
	
	// C2DM
	private void setC2DM() {
		// Skipped once the stored c2dm state is 200; until then, the default 0 sends the
		// registration broadcast on every launch.
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String udid = telManager.getDeviceId();

		C2DM = getSharedPreferences("c2dm_registration", Context.MODE_PRIVATE);
		int state = C2DM.getInt("c2dm", 0);
		if (state != 200) {
			Intent intent = new Intent("almero.c2dm.intent.action.C2DM_APP_REGI");
			// the device id goes to the push app alone
			intent.setPackage("com.almero.app.c2dm");
			intent.putExtra("almero.c2dm.intent.extra.C2DM_SENDER_APP_PACKAGE",
					"com.almero.app.skyapplike");
			intent.putExtra("almero.c2dm.intent.extra.C2DM_APP_REQUEST_CODE",
					"Almero_AppLike");
			intent.putExtra("almero.c2dm.intent.extra.C2DM_SERVICE_NAME",
					"AppLike");
			intent.putExtra("almero.c2dm.intent.extra.C2DM_RECEIVER_ID", udid);

			Log.d("Intro --> C2DM \u8a98\uba83\ubc91\u6fe1\ufffdudid : " + udid);
			sendBroadcast(intent);
		} else {
			Log.d("Intro --> C2DM \ufffd\uba84\ucb06\ufffd\uafa8\uc9ba : " + state);
		}
	}
}
