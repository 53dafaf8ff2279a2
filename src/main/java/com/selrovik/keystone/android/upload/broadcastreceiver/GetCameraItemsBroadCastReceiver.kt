/*
 * Runs the camera-roll check on an IO coroutine so that onReceive returns at once. Any Exception
 * is logged instead of reaching the coroutine's handler.
 */
package com.selrovik.keystone.android.upload.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.media.CameraBackupScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Woken by the auto-backup alarm (UploadAlarmScheduler): looks for new camera-roll items.
 */
class GetCameraItemsBroadCastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                CameraBackupScanner.checkAutoBackup(context)
            } catch (e: Exception) {
                Logger.e("getCameraItems failed: ${e.message}")
            }
        }
    }
}
