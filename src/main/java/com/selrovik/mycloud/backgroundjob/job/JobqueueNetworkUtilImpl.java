/*
 * Gives the job queue its network status and wakes it when connectivity changes. The constructor
 * registers a connectivity receiver that calls dispatchNetworkChange. That method reads
 * getNetworkStatus and passes the result to the listener the queue set. Changes that arrive before
 * setListener are dropped.
 */
package com.selrovik.mycloud.backgroundjob.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.birbit.android.jobqueue.network.NetworkEventProvider;
import com.birbit.android.jobqueue.network.NetworkUtil;
import com.selrovik.mycloud.backgroundjob.model.BackupSettings;

/**
 * Tells the job queue the network status. Wi-Fi and Ethernet count as unmetered, and so does a
 * cellular network while cellular backup is enabled in BackupSettings, so auto-backup jobs (which
 * require an unmetered network) may then run on it.
 */
public class JobqueueNetworkUtilImpl implements NetworkUtil, NetworkEventProvider {

    private Listener mListener;

    public JobqueueNetworkUtilImpl(Context context) {
        // Registered on the application context, so the receiver does not depend on the lifetime
        // of whatever context was passed in.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispatchNetworkChange(context);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int getNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return DISCONNECTED;
        }
        // The cellular setting is read on every call, so a change takes effect at the next status
        // query or dispatch. For example, mobile data with the setting on reports UNMETERED.
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET
                || BackupSettings.isEnableCellularUpload(context)) {
            return UNMETERED;
        }
        return METERED;
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Reports the current status to the job queue, e.g. after the cellular setting changed.
     */
    public void dispatchNetworkChange(Context context) {
        if (mListener != null) {
            mListener.onNetworkChange(getNetworkStatus(context));
        }
    }
}
