package com.almero.app.skyapplike.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.almero.app.skyapplike.Constant;
import com.almero.app.skyapplike.Prefs;
import com.almero.app.skyapplike.util.Log;
import com.almero.app.skyapplike.util.RestClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diffs installed apps against stored rows, marks each row C, U or D, uploads each group, then
 * resets the marks.
 */
public class UsageManager {
	public static final String TYPE_C = "C";
	public static final String TYPE_D = "D";
	public static final String TYPE_U = "U";
	
	/**
	 * Matches lines like "  com.example.app: 12 times, 3400 ms". Split on space and colon, that
	 * gives five tokens: the package, 12, "times,", 3400 and ms.
	 */
	private static final Pattern targetPattern = Pattern.compile("^[ ]+.+:[ ]+[0-9]+[ ]+times,[ ]+[0-9]+[ ]+ms$");
	
	public static class UsageState {
		public UsageState(String name, int version_code, String title, String install_dt, Integer run_cnt, String file_icon){
			packagename = name;
			this.version_code = version_code;
			this.title = title;
			this.install_dt = install_dt;
			// A package missing from the usage stats gets a run count of 0.
			if (run_cnt == null)
				this.run_cnt = 0;
			else 
				this.run_cnt = run_cnt;
			this.file_icon = file_icon;
		}
		@Override
		public String toString() {
			return "packagename: " + packagename + ", version_code: " + version_code + ", title: " + title
					+ ", install_dt: " + install_dt + ", run_cnt: " + run_cnt;
		}
		public String packagename;
		public int version_code;
		public String title;
		public String install_dt;
		public int run_cnt;
		public String file_icon;
	};
	
	/**
	 * The order matters: updateDB sets the marks, proceedUpdate reads them, and only then are D
	 * rows deleted and marks cleared. When updateTypeU is false, every stored row becomes D and
	 * every installed app is inserted again as C. Returns whether the server took every upload;
	 * when it didn't, the rows keep their marks for the next run.
	 */
	public boolean updateUserAppData(Context context, boolean updateTypeU){
		PackageManager pm = context.getPackageManager();

		Map<String, UsageState> downLoad = getDownloadedAppList(pm);
		updateDB(context, downLoad, updateTypeU);
		if (!proceedUpdate(context, updateTypeU)) {
			return false;
		}
		
    	// 의미 없는 데이터 삭제	
        UsageDBManager.get(context).deleteUsage(TYPE_D);
    	// type 컬럼 정보 삭제
        UsageDBManager.get(context).clearType();
        return true;
	}

	private boolean isSent(JSONObject reply) {
		return reply != null && "200".equals(reply.optString("code"));
	}

	private boolean proceedUpdate(Context context, boolean updateTypeU){
        String url = "";
        if(Constant.USE_TEST_SERVER)
        {
            url = Constant.TEST_URL_MYAPP_CUD;
        }else{
            url = Constant.URL_MYAPP_CUD;
        }

		// initial upload flag
		String first_upload = "";
		// A stored update date of -1 makes first_upload "true".
		if (Prefs.getUpdateDate(context) == -1L) {
			first_upload = "true";
		} else {
			first_upload = "false";
		}
		String userNo = Prefs.getUserNo(context);
		boolean sent = true;
		JSONArray jpkgs = null; 
		JSONObject json = null;
		
		jpkgs = getPkgArrayTypeC(context);
		// On a first upload the C request is sent even with an empty array.
		if(jpkgs.length() > 0 || first_upload.equals("true")){
			json = getRootJSON(userNo, TYPE_C, first_upload);
			try {
				json.put("appInstalledDTO", jpkgs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sent &= isSent(RestClient.connect(url, json.toString()));
		}
		
		jpkgs = getPkgArrayTypeD(context);
		if(jpkgs.length() > 0){
			json = getRootJSON(userNo, TYPE_D, first_upload);
			try {
				json.put("appInstalledDTO", jpkgs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sent &= isSent(RestClient.connect(url, json.toString()));
		}
		
		// Without updateTypeU, updateDB marks no row U, so nothing would be sent here anyway.
		if(updateTypeU){
			jpkgs = getPkgArrayTypeU(context);
			if(jpkgs.length() > 0){
				json = getRootJSON(userNo, TYPE_U, first_upload);
				try {
					json.put("appInstalledDTO", jpkgs);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sent &= isSent(RestClient.connect(url, json.toString()));
			}
		}
		return sent;
	}

	/**
	 * first_upload goes out as the string "true" or "false", not as a JSON boolean.
	 */
	private JSONObject getRootJSON(String userNo, String cud_flag, String first_upload) {
		JSONObject json = new JSONObject();
		try {
			json.put("user_no", userNo);
			json.put("cud_flag", cud_flag);
			json.put("first_upload", first_upload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private JSONArray getPkgArrayTypeU(Context context){
		JSONArray jpkgs = new JSONArray();
		Cursor cursor = UsageDBManager.get(context).lookup(TYPE_U);
		while (cursor.moveToNext()) {
			String packagename = cursor.getString(UsageDBManager.INDEX_PKG_NAME);
			int version_code = cursor.getInt(UsageDBManager.INDEX_VERSION_CODE);
			String title = cursor.getString(UsageDBManager.INDEX_TITLE);
			String install_dt = cursor.getString(UsageDBManager.INDEX_INSTALL_DT);
			int run_cnt = cursor.getInt(UsageDBManager.INDEX_RUN_CNT);
			String file_icon = cursor.getString(UsageDBManager.INDEX_FILE_ICON);
			
			JSONObject jpkg = new JSONObject();
			try {
				jpkg.put("packagename", packagename);
				jpkg.put("version_code", version_code);
				// The title is URL-encoded as UTF-8, then Base64-encoded, with the line breaks
				// that Base64.DEFAULT inserts removed. "My App" becomes "My+App", then "TXkrQXBw".
				jpkg.put("title", Base64.encodeToString(URLEncoder.encode(title, "UTF-8").getBytes(), Base64.DEFAULT).replaceAll("\n", ""));
				jpkg.put("install_dt", install_dt);
				jpkg.put("run_cnt", run_cnt);
				// icon is only sent when it was changed
				if(file_icon.length() > 0)
					jpkg.put("file_icon", file_icon);
					
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jpkgs.put(jpkg);
		}
		cursor.close();
		return jpkgs;
	}

	/**
	 * D entries never carry an icon.
	 */
	private JSONArray getPkgArrayTypeD(Context context){
		JSONArray jpkgs = new JSONArray();
		Cursor cursor = UsageDBManager.get(context).lookup(TYPE_D);
		while (cursor.moveToNext()) {
			String packagename = cursor.getString(UsageDBManager.INDEX_PKG_NAME);
			int version_code = cursor.getInt(UsageDBManager.INDEX_VERSION_CODE);
			String title = cursor.getString(UsageDBManager.INDEX_TITLE);
			String install_dt = cursor.getString(UsageDBManager.INDEX_INSTALL_DT);
			int run_cnt = cursor.getInt(UsageDBManager.INDEX_RUN_CNT);
			
			JSONObject jpkg = new JSONObject();
			try {
				jpkg.put("packagename", packagename);
				jpkg.put("version_code", version_code);
				jpkg.put("title", Base64.encodeToString(URLEncoder.encode(title, "UTF-8").getBytes(), Base64.DEFAULT).replaceAll("\n", ""));
				jpkg.put("install_dt", install_dt);
				jpkg.put("run_cnt", run_cnt);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jpkgs.put(jpkg);
		}
		cursor.close();
		return jpkgs;
	}

	/**
	 * C entries always carry the icon.
	 */
	private JSONArray getPkgArrayTypeC(Context context){
		JSONArray jpkgs = new JSONArray();
		Cursor cursor = UsageDBManager.get(context).lookup(TYPE_C);
		while (cursor.moveToNext()) {
			json_put_pkgs(jpkgs, cursor);
		}
		cursor.close();
		return jpkgs;
	}

	private void json_put_pkgs(JSONArray jpkgs, Cursor cursor) {
		String packagename = cursor.getString(UsageDBManager.INDEX_PKG_NAME);
		int version_code = cursor.getInt(UsageDBManager.INDEX_VERSION_CODE);
		String title = cursor.getString(UsageDBManager.INDEX_TITLE);
		String install_dt = cursor.getString(UsageDBManager.INDEX_INSTALL_DT);
		int run_cnt = cursor.getInt(UsageDBManager.INDEX_RUN_CNT);
		String file_icon = cursor.getString(UsageDBManager.INDEX_FILE_ICON);
		
		JSONObject jpkg = new JSONObject();
		try {
			jpkg.put("packagename", packagename);
			jpkg.put("version_code", version_code);
			jpkg.put("title", Base64.encodeToString(URLEncoder.encode(title, "UTF-8").getBytes(), Base64.DEFAULT).replaceAll("\n", ""));
			jpkg.put("install_dt", install_dt);
			jpkg.put("run_cnt", run_cnt);
			jpkg.put("file_icon", file_icon);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jpkgs.put(jpkg);
	}

	private void updateDB(Context context, Map<String, UsageState> downLoad, boolean updateTypeU){
		Cursor cursor = UsageDBManager.get(context).lookupAll();
		while (cursor.moveToNext()) {
			long _id = cursor.getLong(0);
			
			// 실제 app list에 포함된 경우만 업데이트 수행
			String packagename = cursor.getString(1);
			// A stored row is refreshed only when U updates are requested and the app is still
			// installed; every other row becomes D.
			if(updateTypeU && downLoad.containsKey(packagename)){
				UsageState us = downLoad.get(packagename);
				int version_code = cursor.getInt(2);
				String title = cursor.getString(3);
				int run_cnt = cursor.getInt(5);
				
				// A change in version, title or run count triggers an update; install_dt is not
				// compared. A null stored title counts as matching.
				if(version_code != us.version_code || ! (title == null ? true : title.equals(us.title)) || run_cnt != us.run_cnt){
					if(version_code == us.version_code)
						us.file_icon = "";
					// update target
					Log.i("BEFORE : " + "packagename: " + packagename + ", version_code: " + version_code + ", title: " + title + ", install_dt: 00000000"  + ", run_cnt: " + run_cnt);
					Log.i("AFTER  : " + us);
					UsageDBManager.get(context).updateUsage(_id, us, TYPE_U);
				}
				// Matched packages are removed so that only apps with no stored row are left for
				// the insert below.
				downLoad.remove(packagename);
			}else{
				// 신규 업데이트가 아닌 의미 없는 데이터 - type D 설정
				UsageDBManager.get(context).updateUsage(_id, null, TYPE_D);
			}
		}
		cursor.close();
		
		// 나머지 download list 처리 - Insert 처리
		if(!downLoad.isEmpty()){
			Object[] pkgs = downLoad.keySet().toArray();
			// insert target
			for (Object pkgName:pkgs) {
				UsageState us = downLoad.get(pkgName.toString());
				Log.i("INSERT PKG ->" + us);
				UsageDBManager.get(context).insertUsage(us, TYPE_C);
			}
		}
	}

	private Map<String, UsageState> getDownloadedAppList(PackageManager pm){
		List<PackageInfo> pkgInfoList = pm.getInstalledPackages(0);

		Map<String, UsageState> downLoad = new HashMap<String, UsageState>();
		HashMap<String, Integer> runCMap = getRunCountMap();
		
		for(PackageInfo pkgInfo : pkgInfoList){

			final ApplicationInfo appInfo = pkgInfo.applicationInfo;
			// Skips preinstalled system apps unless they were updated. Because the flag is a
			// single positive bit, "<= 0" means the bit is unset.
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) <= 0) {
				continue;
			}
			
			final String packagename = appInfo.packageName;
			final int version_code = pkgInfo.versionCode;
			final String title = appInfo.loadLabel(pm).toString();
			final String install_dt = getApkInstalledTime(appInfo.sourceDir);
			final Integer run_cnt = runCMap.get(packagename); 
			final Drawable icon = appInfo.loadIcon(pm);
			Bitmap iconBitmap;
			if (icon instanceof BitmapDrawable) {
				iconBitmap = ((BitmapDrawable) icon).getBitmap();
			} else {
				// adaptive and vector icons are drawn into a bitmap of their own
				iconBitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
				icon.setBounds(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
				icon.draw(new Canvas(iconBitmap));
			}
			final String file_icon = getImageFileBase64String(iconBitmap);
			
			UsageState us = new UsageState(packagename, version_code, title, install_dt, run_cnt, file_icon);
			// parameter
			// packagename, version_code, title, install_dt, run_cnt, file_icon
			
			downLoad.put(packagename, us);
		}
		return downLoad;
	}
	
	/**
	 * Sums the counts across every matching line for the same package. Lines of any other shape
	 * are ignored. On IOException it returns whatever was parsed before the failure.
	 */
	private HashMap<String, Integer> getRunCountMap(){
		HashMap<String, Integer> runCountMap = new HashMap<String, Integer>();
		String pkgName;
		int runCount, baseCount;
		
		try {
			Process process = Runtime.getRuntime().exec("dumpsys usagestats");
			InputStream inputStream = process.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			BufferedReader bis = new BufferedReader(inputStreamReader);
			
			String line = null;
			for(line = bis.readLine(); line != null; line = bis.readLine()){
				Matcher m = targetPattern.matcher(line);
				if(m.matches()){
					StringTokenizer st = new StringTokenizer(line, " :");
					// Anything other than five tokens, such as a package name containing a space,
					// is skipped.
					if(st.countTokens() == 5){
						pkgName = st.nextToken();
						runCount = Integer.parseInt(st.nextToken());
						if(runCountMap.containsKey(pkgName)){
							baseCount = runCountMap.get(pkgName);
							runCountMap.put(pkgName, baseCount + runCount);
						}else{
							runCountMap.put(pkgName, runCount);
						}
					}else{
						continue;
					}
				}
			}
			bis.close();
			inputStreamReader.close();
			process.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return runCountMap;
	}
	
	/**
	 * The install date is taken from the APK file's modification time and formatted as eight
	 * digits, yyyyMMdd, in the default time zone. A missing file gives 0, which formats as the
	 * epoch's day.
	 */
	private String getApkInstalledTime(String filePath)
	{
	    File apkFile = new File(filePath);

	    // last modify time
	    long installedTime = apkFile.lastModified();
	    
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
	    return formatter.format(new Date(installedTime));
	}
	
	@SuppressWarnings("deprecation")
	public String getImageFileBase64String(Bitmap bit) {
	    ByteArrayOutputStream bytearray = new ByteArrayOutputStream();
	    bit.compress(Bitmap.CompressFormat.PNG, 30, bytearray);

	    return Base64.encodeToString(bytearray.toByteArray(), Base64.DEFAULT).replaceAll("\n", "");
	}

}
