/*
 * Wraps android.util.Log so every message gets the prefix and nothing is logged unless the public
 * ENABLED flag is true, which it is not by default. The one-argument forms use the fixed LOG_TAG;
 * the two-argument forms take the caller's tag. ENABLED and prefix are mutable statics, so
 * changing either affects every later call.
 */
package com.almero.app.skyapplike.util;

public class Log {
    public static final String LOG_TAG = "SkyAppLike"; 
    public static String prefix = "SALike - "; 
    /** TRUE일시 로그 출력 */
    public static boolean ENABLED = false;
    
    /**
     * The prefix is joined only when logging is on; a disabled call costs just the flag test.
     */
    public static void v(String message) {
        if (ENABLED) {
            android.util.Log.v(LOG_TAG, prefix + message);
        }
    }

    public static void d(String message) {
        if (ENABLED) {
            android.util.Log.d(LOG_TAG, prefix + message);
        }
    }

    public static void i(String message) {
        if (ENABLED) {
            android.util.Log.i(LOG_TAG, prefix + message);
        }
    }

    public static void w(String message) {
        if (ENABLED) {
            android.util.Log.w(LOG_TAG, prefix + message);
        }
    }

    public static void e(String message) {
        if (ENABLED) {
            android.util.Log.e(LOG_TAG, prefix + message);
        }
    }

    /**
     * Same as the one-argument forms, but logs under the given tag instead of LOG_TAG.
     */
    public static void v(String tag, String message) {
        if (ENABLED) {
            android.util.Log.v(tag, prefix + message);
        }
    }

    public static void d(String tag, String message) {
        if (ENABLED) {
            android.util.Log.d(tag, prefix + message);
        }
    }

    public static void i(String tag, String message) {
        if (ENABLED) {
            android.util.Log.i(tag, prefix + message);
        }
    }

    public static void w(String tag, String message) {
        if (ENABLED) {
            android.util.Log.w(tag, prefix + message);
        }
    }

    public static void e(String tag, String message) {
        if (ENABLED) {
            android.util.Log.e(tag, prefix + message);
        }
    }
}
