/*
 * Starts push polling when the app sends START_AGENT or when the device finishes booting; each
 * path hands the real work to a service or to AlarmReceiver.
 */
package com.almero.app.skyapplike.pushagent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almero.app.skyapplike.Prefs;
import com.almero.app.skyapplike.util.Log;

/**
 * Starts the push agent: on START_AGENT a check now and a repeating alarm at the push interval
 * that fires AlarmReceiver; at boot, BootSvc.
 */
public class AgentAlarmManager extends BroadcastReceiver {
	public static final String ACTION_START_AGENT = "com.almero.app.skyapplike.START_AGENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("AgentAlarmManager : " + action);
		if (ACTION_START_AGENT.equals(action)) {
			context.startService(new Intent(context, PUSHAgentService.class));

			long interval = Prefs.getPushInterval(context);
			// The same request code and intent are used each time, so setRepeating replaces the
			// earlier alarm instead of adding another.
			PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// First fires one interval from now and then every interval after that, waking the
			// device; for example, 600000 ms polls every ten minutes.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, alarm);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			context.startService(new Intent(context, BootSvc.class));
		}
	}
}
