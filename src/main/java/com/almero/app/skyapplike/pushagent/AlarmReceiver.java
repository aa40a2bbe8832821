/*
 * Runs one poll of the push agent each time the repeating alarm fires, and skips it when the
 * device is offline or in airplane mode.
 */
package com.almero.app.skyapplike.pushagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.almero.app.skyapplike.pushagent.util.Const;
import com.almero.app.skyapplike.pushagent.util.NetUtil;
import com.almero.app.skyapplike.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	private Handler handler;
	private Context context;
	
	/**
	 * Works synchronously on the receiver's thread. A missing token is fetched first, and getMsg
	 * runs only after getToken returns zero or more; a failed token is left to the next alarm.
	 */
	@Override
	public void onReceive(final Context ctx, final Intent intent) {

		Log.d("alarm event received");
		// Stored for the Runnable fields below, which build their own PUSHAgent from it.
		context = ctx;
		
		if(!NetUtil.isNetworkConnected(ctx)){
			Log.d("network is not enabled. by-pass polling");			
			return;
		}else if(NetUtil.isAirplane(ctx)){
			Log.d("device is currently airplane mode. by-pass polling");
			return;
		}
		// network enabled from here
		PUSHAgent pa = new PUSHAgent(ctx);
		
		if(!pa.isAuthenticated()){
			// should authenticated firstly,
			
			int ret = pa.getToken();
			if(ret< 0 ){
				// get token is failed. by-pass and retry later
				return;
			}
			// if success, to getMsg again
			pa.getMsg();
		}else{
			// process direct pull getMsg
			pa.getMsg();
		}
	}

	private Runnable getTokenHandler = new Runnable(){

		@Override
		public void run() {
			PUSHAgent pa = new PUSHAgent(context);

			int err = pa.getToken();
			if(err >= 0){
				handler.postDelayed(checkMessageHandler, 500);
				Log.d("getToken:success!!!");
			}else{
				handler.postDelayed(getTokenHandler, 500);
				Log.d("getToken:fail retry!!!");
			}
		}	
	};
	private Runnable checkMessageHandler = new Runnable(){
		@Override
		public void run() {
			PUSHAgent pa = new PUSHAgent(context);
			int err = pa.getMsg();
			if(err<0){
				// need retry
				handler.postDelayed(checkMessageHandler, Const.POLLING_RETRY_INTERVAL);
			}
			
		}

	};

}
