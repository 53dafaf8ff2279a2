/*
 * Runs the auto-backup scan as a WorkManager job in a remote process, on the IO dispatcher. A
 * successful scan finishes the work. A failure is logged and sorted by type, and only errors that
 * are neither a 403 HttpException nor a ConnectionException lead to a retry.
 */
package com.selrovik.keystone.android.upload.upload.workers

import android.content.Context
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import app.media.Util
import app.upload.AutoBackupUploadManager
import app.upload.error.RouteException as HttpException
import app.upload.error.RouteNotFoundException as ConnectionException
import notifications.UploadNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger

class CameraScannerWorker(appContext: Context, workerParams: WorkerParameters) :
        RemoteCoroutineWorker(appContext, workerParams) {

    override suspend fun doRemoteWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                AutoBackupUploadManager.getInstance(applicationContext).runScan()
                Result.success()
            } catch (e: Exception) {
                Logger.d("CameraScannerJob", e.message.toString())

                // A 403 moves the app into its stop state and the work still ends as success, so
                // it is not run again.
                if (e is HttpException && e.code == 403) {
                    Util.handleStopState(applicationContext, true)
                } else if (e is ConnectionException) {
                    AutoBackupUploadManager.getInstance(applicationContext).setAccessDenied(false)
                } else {
                    // Any other error clears the upload notification and unpauses backup before
                    // asking WorkManager to run the job again.
                    UploadNotifier.dismiss(applicationContext)
                    AutoBackupUploadManager.getInstance(applicationContext).setPaused(false)
                    return@withContext Result.retry()
                }
                Result.success()
            }
        }
    }
}
