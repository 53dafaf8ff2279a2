package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Stand-in for play-services-gcm's Task (play-services-gcm is not served): a task that
 * GcmNetworkManager hands to its GcmTaskService. Holds only what OneoffTask.Builder sets and the
 * manager reads.
 */
public abstract class Task {
    final Class<?> service;
    final String tag;
    final Bundle extras;

    Task(Class<?> service, String tag, Bundle extras) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
    }
}
