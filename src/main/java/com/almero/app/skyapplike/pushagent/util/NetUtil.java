package com.almero.app.skyapplike.pushagent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetUtil {

    /**
     * 전화기가 Network에 접속되어 있는지 확인
     */
    public static boolean isNetworkConnected(Context context) {

        // With no connectivity service, the device is reported as offline.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }
        // This is null when there is no default network, which also counts as not connected.
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    // Returns true only when airplane mode is on.
    public static boolean isAirplane(Context context) {
        // An absent setting reads as 0, meaning airplane mode is off, so the result is false.
        int airplane = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        boolean result = false;
        if (airplane == 0) {
            result = false;
        } else if (airplane == 1){
            result = true;
        }
        // Any setting value other than 0 or 1 also yields false.
        return result;
    }

}
