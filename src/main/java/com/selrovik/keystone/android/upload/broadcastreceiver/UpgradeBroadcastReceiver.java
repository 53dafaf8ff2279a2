/*
 * When a broadcast arrives, restarts the automatic backup with the stored backup device id. This
 * happens only on API levels below 31 and only while backup is enabled in the settings.
 */
package com.selrovik.keystone.android.upload.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.media.Util;

import kotlin.jvm.internal.Intrinsics;

import com.selrovik.keystone.android.upload.model.AutoSettingsStore;

public final class UpgradeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        // On API level 31 and above the receiver does nothing, whatever the backup setting.
        if (Build.VERSION.SDK_INT < 31) {
            if (AutoSettingsStore.INSTANCE.getEnableBackup(context)) {
                Util.INSTANCE.restartAutobackup(context, AutoSettingsStore.INSTANCE.getAutobackupDeviceId(context));
            }
        }
    }
}
