/*
 * Application subclass that, at process start, copies the log switch from preferences into Log
 * and, when the widget preference is set, registers one receiver for screen-off and screen-on
 * broadcasts. Screen off stops the CrossWidget rotate alarm and screen on restarts it from the
 * current time; the screenWatcher field ties each registration to its later removal.
 */
package com.almero.app.skyapplike;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.almero.app.skyapplike.util.Log;
import com.almero.app.skyapplike.widget.CrossWidget;

public class AppCross extends Application {
	private BroadcastReceiver screenWatcher;
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("onCreate Application");
		Log.prefix = "SALike v" + getString(R.string.version_name) + " - ";
		Log.ENABLED = Prefs.getLogEnabled(this);
		
		if(Prefs.getWidgetInstalled(this)) {
			// Dropping an existing receiver first keeps a single registration; overwriting the
			// field would leave the old receiver registered with no handle left to remove it.
			if(screenWatcher != null)
				unregisterScreenWatcher();
			registerScreenWatcher();
		}
	}
	
	@Override
	public void onTerminate() {
		Log.i("onTerminate Application");
		unregisterScreenWatcher();
		super.onTerminate();
	}
	
	public void registerScreenWatcher() {
		Log.i("registerScreenWatcher");
		IntentFilter screenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		IntentFilter screenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenWatcher = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.i("ACTION : " + action);
				if(Intent.ACTION_SCREEN_OFF.equals(action)) {
					CrossWidget.stopRotateAlarm(context);
				} else if(Intent.ACTION_SCREEN_ON.equals(action)) {
					CrossWidget.startRotateAlarm(context, System.currentTimeMillis());
				}
			}
		};
		// One receiver under two filters, so a single unregisterReceiver call removes both
		// registrations.
		registerReceiver(screenWatcher, screenOff);
		registerReceiver(screenWatcher, screenOn);
	}
	
	public void unregisterScreenWatcher() {
		Log.i("unregisterScreenWatcher");
		if(screenWatcher != null) {
			unregisterReceiver(screenWatcher);
			screenWatcher = null;
		}
	}
}
