/*
 * Schedules upload work and checks camera auto backup when the device is plugged into power, but
 * only if backup is enabled in AutoSettingsStore. The scheduling and the scan run on an IO
 * coroutine so onReceive returns at once, and any exception there is logged, not rethrown.
 */
package com.selrovik.keystone.android.upload.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.upload.alarm.UploadAlarmScheduler
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import app.media.CameraBackupScanner

class PowerConnectionReceiver : BroadcastReceiver() {
  override fun onReceive(
    context: Context,
    intent: Intent,
  ) {
    if (!AutoSettingsStore.getEnableBackup(context)) {
      return
    }

    when (intent.action) {
      Intent.ACTION_POWER_CONNECTED -> {
        // If an alarm is already scheduled the broadcast is ignored, so plugging in again while
        // one is pending does nothing.
        if (UploadAlarmScheduler.getInstance(context).isScheduled()) {
          return
        }
        CoroutineScope(Dispatchers.IO).launch {
          try {
            UploadAlarmScheduler.getInstance(context).scheduleWithBatteryLevel()
            CameraBackupScanner.checkAutoBackup(context)
          } catch (e: Exception) {
            Logger.e("getCameraItems failed: ${e.message}")
          }
        }
      }
    }
  }
}
