package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for play-services-gcm's GcmTaskService (play-services-gcm is not served): a service
 * that runs each task GcmNetworkManager starts it with on a background thread, then stops.
 */
public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    onRunTask(new TaskParams(intent.getStringExtra(GcmNetworkManager.EXTRA_TAG),
                            intent.getBundleExtra(GcmNetworkManager.EXTRA_EXTRAS)));
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
