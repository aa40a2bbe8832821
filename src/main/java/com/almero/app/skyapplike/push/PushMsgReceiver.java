/*
 * Routes push broadcasts. Message broadcasts are normalized into type and msg extras and then
 * either refresh the widget's friend list or open PushArrivedDialog. Registration results are
 * recorded in the c2dm_registration preferences.
 */
package com.almero.app.skyapplike.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.almero.app.skyapplike.Prefs;
import com.almero.app.skyapplike.pushagent.util.Const;
import com.almero.app.skyapplike.util.Log;
import com.almero.app.skyapplike.widget.CrossWidgetService;

import org.json.JSONObject;

public class PushMsgReceiver extends BroadcastReceiver {
	
	private final String ACTION_PUSH_RECEIVED = "almero.c2dm.intent.action.C2DM_PUSH_RECEIVED";
	private final String ACTION_RESULT = "almero.c2dm.intent.action.C2DM_RESULT";
		
	private SharedPreferences C2DM;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	// the push agent's message carries type and msg as extras, the rest goes as a C2DM push
    	if(intent.getAction().equals(ACTION_PUSH_RECEIVED) || intent.getAction().equals(Const.INTENT_ACTION_MSGRCV)){
		   	 Log.i("almero.c2dm.intent.action.C2DM_PUSH_RECEIVED");
		        if (intent.getExtras() != null) {
		        	String str_noti = intent.getExtras().getString("noti");
		    		Log.i("noti:=" + str_noti);
		    
		    		int msg_type = -1;
		    		try {
		    			// A "noti" extra holds the whole JSON. Without it, the separate type and
		    			// msg extras, as BootSvc sends them, are wrapped into the same shape.
		    			// Example: noti {"type":"4","msg":"x"} gives msg_type 4.
		    			JSONObject json_root = str_noti != null ? new JSONObject(str_noti)
		    					: new JSONObject().put("type", intent.getStringExtra("type")).put("msg", intent.getStringExtra("msg"));
		    			Log.i("json : "+json_root.toString());
		    			Log.i("type : "+json_root.get("type"));
		    			// type must be a JSON string; a number fails the cast and, like any other
		    			// parse error, leaves msg_type at -1.
		    			msg_type = Integer.parseInt((String)json_root.get("type"));
		    			// Written back onto the received intent so PushArrivedDialog reads type
		    			// and msg the same way for both sources.
		    			intent.putExtra("type", json_root.getString("type"));
		    			intent.putExtra("msg", json_root.getString("msg"));			
		    		} catch (Exception e) {
		    			Log.e("noti to JSON Error ");
		    		}
		    		
					Intent i = new Intent(context, PushArrivedDialog.class);
					// NEW_TASK is required to start an activity from a receiver's context; the
					// whole received intent travels as a Parcelable extra.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					i.putExtra(PushArrivedDialog.PUSH_INTENT, intent);
					
		    		Log.i("PUSH RECEIVE - ACTION" + intent.getAction() + ", type : " + msg_type);
		    		
		    		switch(msg_type) {
		    			case PushType.TYPE_FRIENDS_CHANGED:		    				
		    				if (Prefs.getWidgetInstalled(context)) {
		    					context.startService(new Intent(CrossWidgetService.ACTION_START_REFRESH_FRIENDS));
		    				}
		    				break;
					
						// Includes -1, so an unparsed push still opens the dialog, which parses
						// type again and finishes if the type is unknown.
						default:
		    					context.startActivity(i);
		    		}			
		        	return;
		        } else {
		        	Log.e("noti:=" + intent.getExtras());
		        }   
    	}else if(intent.getAction().equals(ACTION_RESULT)) {
		    C2DM = context.getSharedPreferences("c2dm_registration", Context.MODE_PRIVATE);	
		    Log.i("almero.c2dm.intent.action.C2DM_RESULT");
		        if (intent.getExtras() != null) {
		        	// A missing extra reads as 0 and so counts as success.
		        	int result = intent.getExtras().getInt("almero.c2dm.intent.extra.action.C2DM_RESULT");
		    		Log.i("result:=" + result);	    		
		    		if(result == 1 || result == 0) { //success
		    			Log.d("Robin --> PushMsgReceiver : \ufffd\ub301\uc29c\ufffd\uba2e\ubc91\u6fe1\ufffd\ufffd\uae43\ub0ac : result(\ufffd\uae45\uc909\ufffd\uae43\ub0ac 1, \ufffd\ub300\ufffd\ufffd\uae45\uc909\ufffd\ufffd0 ) = " + result);
		    			SharedPreferences.Editor e = C2DM.edit();
		    			// 200 is stored under "c2dm"; results other than -1, 0 and 1 change
		    			// nothing.
		    			e.putInt("c2dm", 200);
		    			e.commit();
		    		} else if(result == -1) { //fail
		    			Log.d("Robin --> PushMsgReceiver : \ufffd\ub301\uc29c\ufffd\uba2e\ubc91\u6fe1\ufffd\ufffd\u317d\ub663 : result = " + result);
		    			Toast.makeText(context, "C2DM \ufffd\ub301\uc29c\ufffd\ufffd\ufffd\uae45\uc909 \ufffd\u317d\ub663", Toast.LENGTH_SHORT).show();
		    		}   		     			    	
		    	} else {
		    		Log.e("result:=" + intent.getExtras());
		    	}
    	}
	 }	
}
