/*
 * Saves and reads one string under one key in a private preferences file. Both methods open the
 * file by the same name, so getKey returns whatever save last stored.
 */
package com.almero.app.skyapplike.pushagent;

import android.content.Context;
import android.content.SharedPreferences;

import com.almero.app.skyapplike.pushagent.util.Const;

/**
 * Keeps the push server's auth key in the SharedPreferences named Const.AUTH_KEY_STORAGE.
 */
public class AuthKeyStorage {
	private static final String KEY = "key";

	/**
	 * null when no key is saved.
	 */
	public static String getKey(Context context) {
		return context.getSharedPreferences(Const.AUTH_KEY_STORAGE, Context.MODE_PRIVATE).getString(KEY, null);
	}

	public static void save(Context context, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences(Const.AUTH_KEY_STORAGE, Context.MODE_PRIVATE).edit();
		editor.putString(KEY, key);
		// commit writes to storage before save returns, so the key is stored when the call ends.
		editor.commit();
	}
}
