/*
 * Hosts WorkManager remote workers in a service and, when started with the auto backup start
 * action, starts the shared auto backup controller with the current app data; destroying the
 * service leaves the foreground state and stops that controller.
 */
package com.selrovik.keystone.android.upload.service;

import logging.Logger;

import android.content.Intent;

import androidx.work.multiprocess.RemoteWorkerService;

import com.selrovik.keystone.android.upload.upload.enums.AutoBackupServiceExtra;

import kotlin.jvm.internal.Intrinsics;

import app.data.AppDataHolder;

import le.AutoBackupController;

public final class UploadService extends RemoteWorkerService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(1);
        AutoBackupController.instance.stop(this);
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // Only the auto backup start action launches the upload controller
        if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), AutoBackupServiceExtra.START_AUTOBACKUP.toString())) {
            try {
                AutoBackupController.instance.start(this, AppDataHolder.instance.getAppData());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("Failed to start Upload FS " + e.getMessage());
            }
        }
        return super.onStartCommand(intent, i, i2);
    }
}
