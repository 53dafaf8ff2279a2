/*
 * Runs auto-backup as an Android service and turns Intent extras into actions on the backup queue.
 * On Oreo and later it shows a foreground notification on create and on each start command. Each
 * intent is handled on an IO coroutine by dispatchIntent, which checks extras in a fixed order and
 * usually ends in scheduleBackup. startScan resets the stored device, clears the scanning flag,
 * passes a callback to the cancel of jobs tagged SCAN, then dismisses the notification. On destroy
 * it flushes analytics if uploads remain, then clears the queue cache through that cancel
 * callback.
 */
package com.selrovik.keystone.android.upload.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import app.autobackup.AutoBackupService2
import app.camera.StorageUtils2
import app.data.AppDataHolder
import upload.UploadJobManager
import logging.Logger
import upload2.UploadRouteManager
import com.birbit.android.jobqueue.CancelResult
import analytics.AnalyticsReporter
import backup.notification.BackupNotifications
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.upload.enums.AutoBackupServiceExtra
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask

class AutoBackupService : Service() {
    /**
     * Delay of 7000 ms before stopServiceDelayed stops the service.
     */
    private val stopDelayMillis = 7000.toLong()
    private val idleTimeoutMillis = 10000.toLong()

    override fun onCreate() {
        super.onCreate()
        // Android O and later require a service started in the foreground to call startForeground
        // quickly, so this is repeated in onStartCommand.
        if (isOreoOrLater()) {
            BackupNotifications.startForegroundNotification(
                this, AppDataHolder.instance.appData
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs in GlobalScope so the work continues after the service object is destroyed.
        GlobalScope.launch(Dispatchers.IO) {
            val backupQueue = AutoBackupService2.getOrCreate(applicationContext)
            if (backupQueue.getUploadCount(
                    AutoSettingsPrefs.getAutobackupDeviceId(applicationContext)
                ) > 0
            ) {
                AnalyticsReporter.flush()
            }
            // clearCache runs only when the SCAN cancel invokes its callback.
            startScan {
                AutoBackupService2.getOrCreate(applicationContext).clearCache()
            }
        }
        if (isOreoOrLater()) {
            stopForeground(true)
        }
    }

    private fun stopServiceDelayed() {
        // The Timer's background thread runs this after 7 seconds; the service stops itself with
        // no further check.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (isOreoOrLater()) {
                    stopForeground(true)
                }
                stopSelf()
            }
        }, stopDelayMillis)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (isOreoOrLater()) {
            BackupNotifications.startForegroundNotification(
                this, AppDataHolder.instance.appData
            )
        }
        Logger.log("onStartCommand ")
        // onStartCommand returns before dispatch finishes; START_STICKY restarts can bring a null
        // intent, which dispatchIntent ignores.
        GlobalScope.launch(Dispatchers.IO) {
            dispatchIntent(intent, this@AutoBackupService)
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // The restart intent carries RESTORE_AUTOBACKUP, which dispatchIntent treats as a no-op,
        // so it only re-creates the service.
        if (!isOreoOrLater()) {
            //Restore service only if backup is enabled
            if (AutoSettingsPrefs.getEnableBackup(this)) {
                val intent = Intent(this, AutoBackupService::class.java)
                intent.putExtra(AutoBackupServiceExtra.RESTORE_AUTOBACKUP.name, true)
                StorageUtils2.startServiceOnMainThread(this, intent)
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The first three extras end handling early: an intent with STOP_AUTOBACKUP and RESET_ROUTES
     * only schedules the stop and leaves routes untouched.
     */
    private fun dispatchIntent(intent: Intent?, context: Context) {
        intent?.let {
            if (it.hasExtra(AutoBackupServiceExtra.GET_CAMERA_ITEMS.name)) {
                stopUploads()
                return
            } else if (it.hasExtra(AutoBackupServiceExtra.STOP_AUTOBACKUP.name)) {
                stopServiceDelayed()
                return
            } else if (it.hasExtra(AutoBackupServiceExtra.RESTORE_AUTOBACKUP.name)) {
                return
            } else if (it.hasExtra(AutoBackupServiceExtra.CANCEL_UPLOADS.name) && it.hasExtra(
                    AutoBackupServiceExtra.CURRENT_DEVICE_ID.name
                )
            ) {
                val backupService = AutoBackupService2.getOrCreate(context)
                // Throws if the device id extra is present but holds no String.
                val deviceID: String = it.getStringExtra(AutoBackupServiceExtra.CURRENT_DEVICE_ID.name)!!
                backupService.resetDevice(deviceID)
                backupService.setAccessDenied(false)
                backupService.setRootNotFound(false)
            }
            if (it.hasExtra(AutoBackupServiceExtra.RESET_ROUTES.name)) {
                UploadRouteManager.getInstance(context).resetRoute(
                    true, true
                )
            }
            // Cancel and route reset fall through to here; RESTART_AUTOBACKUP selects the restart
            // path.
            scheduleBackup(it.hasExtra(AutoBackupServiceExtra.RESTART_AUTOBACKUP.name))
        }
    }

    private fun scheduleBackup(restart: Boolean) {
        // Does nothing while backup is disabled; a restart schedules the scanner job only after
        // the SCAN cancel calls back.
        if (AutoSettingsPrefs.getEnableBackup(this)) {
            if (restart) {
                startScan {
                    stopUploads()
                }
            } else {
                stopUploads()
            }
        }
    }

    private fun stopUploads() {
        AutoBackupService2.getOrCreate(this).scheduleScannerJob()
    }

    private fun startScan(callback: CancelResult.AsyncCancelCallback) {
        val backupService = AutoBackupService2.getOrCreate(this)
        backupService.resetDevice(
            AutoSettingsPrefs.getAutobackupDeviceId(applicationContext)
        )
        backupService.setScanning(false)

        UploadJobManager.getInstance(this).cancelJobWithCallback(
            "SCAN", callback
        )
        // Dismissed right after the cancel is requested, not after its callback.
        BackupNotifications.dismissForegroundNotification(this)
    }

    @SuppressLint("AnnotateVersionCheck")
    private fun isOreoOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
