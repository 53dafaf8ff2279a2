package com.selrovik.keystone.android.upload.upload.workers

import android.content.Context
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import backup.AutoBackupUploadManager
import errors.ConnectionException
import errors.HttpException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import notifications.UploadNotifier
import utils.UploadFolders

class CameraScannerWorker(appContext: Context, workerParams: WorkerParameters) :
        RemoteCoroutineWorker(appContext, workerParams) {

    override suspend fun doRemoteWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                AutoBackupUploadManager.getInstance(applicationContext).syncNow()
                Result.success()
            } catch (e: Exception) {
                Logger.d("CameraScannerJob", e.message.toString())

                // A 403 marks upload folders cancelled and ends without retry; a connection
                // failure clears that cancel state and also ends.
                if (e is HttpException && e.statusCode == 403) {
                    UploadFolders.setCancelled(applicationContext, true)
                } else if (e is ConnectionException) {
                    UploadFolders.resetCancel(applicationContext)
                } else {
                    UploadNotifier.dismiss(applicationContext)
                    AutoBackupUploadManager.getInstance(applicationContext).isPaused = false
                    return@withContext Result.retry()
                }
                Result.success()
            }
        }
    }
}
