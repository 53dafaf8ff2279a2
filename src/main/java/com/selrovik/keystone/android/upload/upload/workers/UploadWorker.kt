/*
 * Uploads one file described by the worker's input data and reports the outcome through output
 * data. The task is parsed in init; doRemoteWork skips auto uploads when backup is off or the
 * battery check says so, then runUpload resolves the target, sends the file and caches it.
 * Failures go through shouldRetry, which fills outputBuilder with success and cancel flags, and
 * shouldRetryRun, which caps retries by attempt count.
 */
package com.selrovik.keystone.android.upload.upload.workers

import analytics2.AnalyticsTracker
import app.media.RetryUtils as UploadErrorHandler
import app.media.Util
import app.upload.AutoBackupUploadManager
import app.upload.UploadCallback
import app.upload.UploadService as RestWrapper
import app.upload.error.RouteException as HttpException
import cache.LocalCache
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.UploadTask
import java.util.concurrent.CancellationException as CancelledException
import upload.UploadJob
import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger

class UploadWorker(
        appContext: Context,
        workerParams: WorkerParameters,
        private val autoBackupUploadManager: AutoBackupUploadManager,
        private val restWrapper: RestWrapper,
        private val localCache: LocalCache
) : RemoteCoroutineWorker(appContext, workerParams), UploadCallback {

    /**
     * Exposes WorkManager's stop request to the upload service through the UploadCallback
     * interface.
     */
    override val isCancelled: Boolean
        get() = isStopped

    /**
     * Compared with runAttemptCount, which WorkManager starts at 0: runs 0, 1 and 2 may retry, run
     * 3 gives up.
     */
    private val maxAttempts = 3

    private val params: UploadTask

    /**
     * Collects output keys across finishUpload, shouldRetry and buildResult; it is built into a
     * Data object only when the work returns.
     */
    private val outputBuilder = Data.Builder()

    @Throws(Exception::class)
    private fun runUpload(context: Context) {
        if (params.isAutoUpload) {
            // Throws if the device has no backup folder yet; that exception goes through
            // shouldRetry like any upload failure.
            params.targetFolderId = autoBackupUploadManager.getFolderIdMap()[params.deviceId]!!
        } else {
            Util.fillUploadParams(Util.buildFileInfoFromUrl(context, params.fileUri), params)
        }

        restWrapper.upload(context, params, this)

        // A stopped worker leaves without caching or calling finishUpload, so its output never
        // gets success true.
        if (isStopped) {
            return
        }
        if (!params.isNeedHashUpgrade) {
            localCache.store(context, params, restWrapper)
        }

        finishUpload(context)
    }

    private fun finishUpload(context: Context) {
        if (!params.isAutoUpload && params.isCameraUpload) {
            Util.deleteFile(context, params.name)
        }

        // The video flag is true only for a non-null MIME type starting with video/, so video/mp4
        // counts and image/jpeg or a missing type does not.
        val mimeType = params.fileMimeType
        AnalyticsTracker.recordUploadedFile(
                params.isAutoUpload,
                params.fileSize,
                mimeType != null && mimeType.startsWith("video/"))
        outputBuilder.putBoolean("success", true)
    }

    /**
     * Consulted only for manual uploads in shouldRetry; a response code of 400, 403, 404 or 507
     * ends the task with isCancelAll set to true.
     */
    private fun isNonRetryableStatus(): Boolean {
        val code = params.responseCode
        return code == 400 ||
                code == 403 ||
                code == 404 ||
                code == 507
    }

    // The whole folder is cancelled when the server reports the file in trash or a missing parent
    private fun isCancelFolderError(e: Exception): Boolean {
        if (e !is HttpException) return false
        return (e.code == 400
                && e.message!!.contains("\"key\":\"fileInTrash\"")) ||
                (e.code == 404
                        && e.message!!.contains("\"key\":\"parentNotFound\""))
    }

    private fun shouldRetry(context: Context, e: Exception): Boolean {
        // A cancelled auto upload reports success false but leaves isCancelAll false.
        if (params.isAutoUpload && e is CancelledException) {
            outputBuilder.putBoolean("success", false)
            outputBuilder.putBoolean("isCancelAll", false)
            return false
        }
        // When the error handler returns false nothing is retried; unless the manual-upload status
        // check applies, the task is finished as if uploaded and reports success true.
        if (!UploadErrorHandler.handle(context, e, params, restWrapper)) {
            if (!params.isAutoUpload && isNonRetryableStatus()) {
                outputBuilder.putBoolean("success", false)
                outputBuilder.putBoolean("isCancelAll", true)
                outputBuilder.putBoolean("isCancelFolder", isCancelFolderError(e))
                return false
            }
            finishUpload(context)
            return false
        }

        Logger.e("UploadJob.onRun() " + e.message)

        return shouldRetryRun()
    }

    private fun buildResult(): Data {
        outputBuilder.putBoolean("hasThumbnails", params.thumbnails?.isNotEmpty() == true)
        outputBuilder.putString("fileUploadId", params.fileUploadId)
        outputBuilder.putInt("responseCode", params.responseCode)
        return outputBuilder.build()
    }

    override suspend fun doRemoteWork(): Result {
        val context = applicationContext
        params.setRetryCount(runAttemptCount)

        // A skipped auto upload returns output with no success key and never starts the upload.
        if (params.isAutoUpload
                && (!AutoSettingsStore.getEnableBackup(context) || Util.shouldSkipForBattery(context, false))) {
            return Result.success(outputBuilder.build())
        }

        return withContext(Dispatchers.IO) {
            try {
                runUpload(context)
                return@withContext Result.success(buildResult())
            } catch (e: Exception) {
                // A stop during the upload ends the work without consulting shouldRetry, so no
                // retry is queued.
                if (isStopped || !shouldRetry(context, e)) {
                    return@withContext Result.success(buildResult())
                }
            }
            Result.retry()
        }
    }

    private fun shouldRetryRun(): Boolean {
        // Example: on the fourth run runAttemptCount is 3, so an auto upload is handed to
        // retryUpload and WorkManager is told not to retry.
        if (runAttemptCount == maxAttempts) {
            if (params.isAutoUpload)
                autoBackupUploadManager.retryUpload(params)
            return false
        }
        return true
    }

    init {
        params = UploadJob.parseParams(inputData)
    }
}
