package com.almero.app.skyapplike.pushagent;

import android.app.Activity;

public class AgentAlarmManager extends Activity {

}
