/*
 * Starts the automatic backup when this receiver gets a broadcast, but only if backup is enabled
 * in the stored settings. The incoming intent is only checked for null and is not otherwise read.
 */
package com.selrovik.keystone.android.upload.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.upload.AutoBackupUploadManager;

import kotlin.jvm.internal.Intrinsics;

import com.selrovik.keystone.android.upload.model.AutoSettingsStore;

public final class StartupBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        // The setting is read again on every broadcast, so turning backup off stops this receiver
        // from starting anything.
        if (AutoSettingsStore.INSTANCE.getEnableBackup(context)) {
            AutoBackupUploadManager.Companion companion = AutoBackupUploadManager.Companion;
            // Starts with an empty intent, the default of startAutobackup.
            companion.getInstance(context).startAutobackup(new Intent());
        }
    }
}
