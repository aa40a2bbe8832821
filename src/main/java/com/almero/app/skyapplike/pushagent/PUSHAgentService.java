/*
 * Runs push checks in the background. Each start request queues one job on a single background
 * thread; the job fetches a key if none is stored, then retrieves one message and stops the
 * service.
 */
package com.almero.app.skyapplike.pushagent;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.almero.app.skyapplike.util.Log;

public final class PUSHAgentService extends Service {
    private static final String tag = "PUSHAgentService";

    private Looper mServiceLooper;
    private Handler mServiceHandler;

    /**
     * The thread is started in the constructor, so all start requests share one looper and their
     * jobs run one at a time, in order.
     */
    public PUSHAgentService() {
    	super();
    	HandlerThread thread = new HandlerThread(tag, Process.THREAD_PRIORITY_BACKGROUND);
    	thread.start();
    	mServiceLooper = thread.getLooper();
    	mServiceHandler = new Handler(mServiceLooper);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any jobs still queued.
        mServiceLooper.quit();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);

		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("====== PUSHAgent check message started ======");

				PUSHAgent agent = null;

				int ret = 0;
				int err = 0;
				
				agent = new PUSHAgent(PUSHAgentService.this);
				// getMsg is skipped when getToken fails, so in that case err stays 0 and the
				// failure appears only as ret.
				if(!agent.isAuthenticated())
				{
					ret = agent.getToken();
					if ( ret >= 0) {
						err = agent.getMsg();
					}
				}
				else {
					err = agent.getMsg();
				}
				if (err != 0) {
					Log.d("stopSelf() Id - " + startId + ", ErrorCode - " + err);
					//exceptional case, ack is not send!
				} else {
					Log.d("stopSelf() Id - " + startId);
				}

                // stopSelf(startId) stops the service only if no newer start request has arrived
                // since.
                stopSelf(startId);

				Log.d("====== PUSHAgent check message finished ======");
			}
		});

		// The service is not recreated if the system kills it.
		return START_NOT_STICKY;
	}
}
