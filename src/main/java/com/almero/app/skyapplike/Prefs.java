/*
 * Stores small app and widget settings in the application's default SharedPreferences. Every
 * method is static and takes a Context, so all callers share one store. Each setter or remover
 * opens an editor, changes one key and commits synchronously, so a read right after it sees the
 * new value. Each getter returns a fixed fallback for an absent key instead of failing. The only
 * derived value is the play-date pair: setPlayDate moves the current stamp into the last stamp
 * before recording now, and getLastPlayDate formats that last stamp.
 */
package com.almero.app.skyapplike;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Prefs {

	/**
	 * Key strings are the stored identity of each value, so renaming one leaves values already
	 * saved on a device under the old key, unread.
	 */
	private static final String PREFS_WIDGET_INSTALLED = "APPLIKE_WIDGET_WIDGET_INSTALLED";
	
	
	private static final String PREFS_NEXT_REFRESH_TIME = "APPLIKE_WIDGET_NEXT_REFRESH_TIME";
	private static final String PREFS_APPLIKE_USERNO = "APPLIKE_USERNO";
	private static final String PREFS_SELECTED_TAB = "APPLIKE_WIDGET_SELECTED_TAB";
	
	private static final String PREFS_CURRENT_FIRST_TAB = "APPLIKE_WIDGET_CURRENT_FIRST_TAB";
	private static final String PREFS_CURRENT_SECOND_TAB = "APPLIKE_WIDGET_CURRENT_SECOND_TAB";
	private static final String PREFS_CURRENT_THIRD_TAB = "APPLIKE_WIDGET_CURRENT_THIRD_TAB";
	private static final String PREFS_LAST_PLAY_DATE = "APPLIKE_LAST_PLAY_DATE";
	private static final String PREFS_THIS_PLAY_DATE = "APPLIKE_THIS_PLAY_DATE";
	private static final String PREFS_PUSH_INTERVAL = "APPLIKE_PUSH_INTERVAL";
	private static final String PREFS_LOG_ENABLED = "APPLIKE_LOG_ENABLED";
	
	private final static String PREFS_UPDATE_DATE = "APPLIKE_UPDATE_DATE";
	
	/**
	 * The interval is in milliseconds; until it is set, the getter returns
	 * Constant.DEFAULT_PUSH_INTERVAL.
	 */
	public static void setPushInterval(Context c, long milli) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putLong(PREFS_PUSH_INTERVAL, milli);
		editor.commit();
	}
	public static long getPushInterval(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		return shprefs.getLong(PREFS_PUSH_INTERVAL, Constant.DEFAULT_PUSH_INTERVAL);
	}
	
	public static void setNextRefreshTime (Context c, long time) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putLong(PREFS_NEXT_REFRESH_TIME, time);
		editor.commit();
	}
	
	public static void removeNextRefreshTime(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.remove(PREFS_NEXT_REFRESH_TIME);
		editor.commit();
	}
	
	/**
	 * The boxed Long is never null here: an absent key, including after removeNextRefreshTime,
	 * yields 0, which cannot be told apart from a stored 0.
	 */
	public static Long getNextRefreshTime(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		return shprefs.getLong(PREFS_NEXT_REFRESH_TIME, 0l);
	}
	
	public static void setUserNo (Context c, String loginno) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putString(PREFS_APPLIKE_USERNO, loginno);
		editor.commit();
	}
	
	public static void removeUserNo (Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.remove(PREFS_APPLIKE_USERNO);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when no user number was stored or after removeUserNo;
	 * ProfilePhotoActivity passes this value on to name the profile image file.
	 */
	public static String getUserNo (Context c){
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		return shprefs.getString(PREFS_APPLIKE_USERNO, "");
	}
	
	public static void setSelectedTab (Context c, int tab) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putInt(PREFS_SELECTED_TAB, tab);
		editor.commit();
	}
	
	public static void removeSelectedTab (Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.remove(PREFS_SELECTED_TAB);
		editor.commit();
	}
	
	/**
	 * Falls back to 100 when no tab was stored or after removeSelectedTab.
	 */
	public static int getSelectedTab(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		return shprefs.getInt(PREFS_SELECTED_TAB, 100);
	}
	
	public static void setCurrentFirstTab(Context c, int id) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putInt(PREFS_CURRENT_FIRST_TAB, id);
		editor.commit();
	}
	
	/**
	 * Integer.MAX_VALUE marks "no id stored"; the second and third tab getters use the same
	 * sentinel.
	 */
	public static int getCurrentFirstTab(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		return shprefs.getInt(PREFS_CURRENT_FIRST_TAB, Integer.MAX_VALUE);
	}
	
	public static void setCurrentSecondTab(Context c, int id) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putInt(PREFS_CURRENT_SECOND_TAB, id);
		editor.commit();
	}
	
	public static int getCurrentSecondTab(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		return shprefs.getInt(PREFS_CURRENT_SECOND_TAB, Integer.MAX_VALUE);
	}
	
	public static void setCurrentThirdTab(Context c, int id) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putInt(PREFS_CURRENT_THIRD_TAB, id);
		editor.commit();
	}
	
	public static int getCurrentThirdTab(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		return shprefs.getInt(PREFS_CURRENT_THIRD_TAB, Integer.MAX_VALUE);
	}
	
	/**
	 * Rotates the two stamps in one commit. The first call stores this = T1 and leaves last unset,
	 * because a stored this of 0 or less is not copied. A second call at T2 sets last = T1 and
	 * this = T2.
	 */
	public static void setPlayDate(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		long thisdate = shprefs.getLong(PREFS_THIS_PLAY_DATE, 0);
		if(thisdate > 0) editor.putLong(PREFS_LAST_PLAY_DATE, thisdate);
		editor.putLong(PREFS_THIS_PLAY_DATE, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Formats the previous play stamp as 14 digits, year through second, in the device's default
	 * locale and time zone; before two setPlayDate calls it returns fourteen zeros.
	 */
	public static String getLastPlayDate(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		long lastmilli = shprefs.getLong(PREFS_LAST_PLAY_DATE, 0);
		String s;
		if(lastmilli > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			s = sdf.format(new Date(lastmilli));
		} else {
			s = "00000000000000";
		}
		return s;
	}
	
	/**
	 * The key is supplied by the caller rather than fixed here; an absent key reads as 0f.
	 */
	public static float getResolution(Context c, String key) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		return shprefs.getFloat(key, 0);
	}
	
	/**
	 * val is a boxed Float and is unboxed by putFloat, so a null val throws NullPointerException
	 * before anything is committed.
	 */
	public static void setResolution(Context c, String key, Float val) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putFloat(key, val);
		editor.commit();
	}
	/**
	 * Returns -1, not 0, when the date was never set or was removed.
	 */
	public static long getUpdateDate(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getLong(PREFS_UPDATE_DATE, -1);
	}
	
	public static void removeUpdateDate(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.remove(PREFS_UPDATE_DATE);
		editor.commit();
	}
	
	public static void setUpdateDate(Context c, long val) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putLong(PREFS_UPDATE_DATE, val);
		editor.commit();
	}
	
	public static void setWidgetInstalled(Context c, boolean set) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putBoolean(PREFS_WIDGET_INSTALLED, set);
		editor.commit();
	}
	
	/**
	 * Reads false until setWidgetInstalled(c, true) has been committed.
	 */
	public static boolean getWidgetInstalled(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(PREFS_WIDGET_INSTALLED, false);
	}
	
	public static void setLogEnable(Context c, boolean set) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		Editor editor = shprefs.edit();
		editor.putBoolean(PREFS_LOG_ENABLED, set);
		editor.commit();
	}
	
	/**
	 * Falls back to Constant.PRINT_LOG, so once setLogEnable has stored a value it overrides that
	 * default.
	 */
	public static boolean getLogEnabled(Context c) {
		SharedPreferences shprefs = PreferenceManager.getDefaultSharedPreferences(c);
		return shprefs.getBoolean(PREFS_LOG_ENABLED, Constant.PRINT_LOG);
	}
	
}
