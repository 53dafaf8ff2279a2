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
 * Woken by the auto-backup alarm (UploadAlarmScheduler): looks for new camera-roll items. The
 * broadcast is held (goAsync) until the check ends, so the process is kept alive meanwhile.
 */
class GetCameraItemsBroadCastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                CameraBackupScanner.checkAutoBackup(context)
            } catch (e: Exception) {
                Logger.e("getCameraItems failed: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }
}
