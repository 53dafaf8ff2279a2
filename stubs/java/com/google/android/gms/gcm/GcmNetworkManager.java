package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for play-services-gcm's GcmNetworkManager (play-services-gcm is not served). Scheduling
 * starts the task's GcmTaskService at once with the task's tag and extras; cancelling stops it.
 */
public class GcmNetworkManager {
    static final String EXTRA_TAG = "tag";
    static final String EXTRA_EXTRAS = "extras";

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        context.startService(new Intent(context, task.service)
                .putExtra(EXTRA_TAG, task.tag).putExtra(EXTRA_EXTRAS, task.extras));
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
        context.stopService(new Intent(context, service));
    }
}
