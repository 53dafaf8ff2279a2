package com.selrovik.keystone.android.upload.upload.workers

import analytics.AnalyticsTracker
import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteCoroutineWorker
import backup.AutoBackupUploadManager
import backup.RestWrapper
import backup.UploadCallback
import cache.LocalCache
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.model.UploadPolicy
import errors.CancelledException
import errors.HttpException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import utils.UploadErrorHandler
import utils.UploadFolders
import workdata.InputParser

class UploadWorker(
        appContext: Context,
        workerParams: WorkerParameters,
        private val autoBackupUploadManager: AutoBackupUploadManager,
        private val restWrapper: RestWrapper,
        private val localCache: LocalCache
) : RemoteCoroutineWorker(appContext, workerParams), UploadCallback {

    /**
     * Exposes the worker's stopped state to code holding this as an UploadCallback.
     */
    override val isCancelled: Boolean
        get() = isStopped

    private val maxAttempts = 3

    private val params: UploadParams

    private val outputBuilder = Data.Builder()

    @Throws(Exception::class)
    private fun runUpload(context: Context) {
        if (params.isAutoBackup) {
            // Throws if localId has no pending entry; that exception goes through shouldRetry like
            // any upload failure.
            params.remoteId = autoBackupUploadManager.pendingUploads()[params.localId()]!!
        } else {
            UploadFolders.moveTo(UploadFolders.resolvePath(context, params.remotePath()), params)
        }

        restWrapper.upload(context, params, this)

        // A stopped worker skips caching and finishUpload, so its output lacks "success".
        if (isStopped) {
            return
        }
        if (!params.skipsCache()) {
            localCache.store(context, params, restWrapper)
        }

        finishUpload(context)
    }

    private fun finishUpload(context: Context) {
        // Only manual uploads that ask for cleanup delete the local file.
        if (!params.isAutoBackup && params.needsCleanup()) {
            UploadFolders.removeFile(context, params.localPath())
        }

        val mimeType = params.mimeType()
        AnalyticsTracker.trackUpload(
                params.isAutoBackup,
                params.isDirect,
                mimeType != null && mimeType.startsWith("video/"))
        outputBuilder.putBoolean("success", true)
    }

    private fun isNonRetryableStatus(): Boolean {
        val code = params.responseCode()
        return code == 400 ||
                code == 403 ||
                code == 404 ||
                code == 507
    }

    // The whole folder is cancelled when the server reports the file in trash or a missing parent
    private fun isCancelFolderError(e: Exception): Boolean {
        if (e !is HttpException) return false
        return (e.statusCode == 400
                && e.message!!.contains("\"key\":\"fileInTrash\"")) ||
                (e.statusCode == 404
                        && e.message!!.contains("\"key\":\"parentNotFound\""))
    }

    private fun shouldRetry(context: Context, e: Exception): Boolean {
        if (params.isAutoBackup && e is CancelledException) {
            outputBuilder.putBoolean("success", false)
            outputBuilder.putBoolean("isCancelAll", false)
            return false
        }
        // When the handler declines the error, manual uploads with a non-retryable status cancel
        // everything; other cases are recorded as a finished upload.
        if (!UploadErrorHandler.handle(context, e, params, restWrapper)) {
            if (!params.isAutoBackup && isNonRetryableStatus()) {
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
        outputBuilder.putBoolean("hasThumbnails", params.thumbnails()?.isNotEmpty() == true)
        outputBuilder.putString("fileUploadId", params.fileUploadId())
        outputBuilder.putInt("responseCode", params.responseCode())
        return outputBuilder.build()
    }

    override suspend fun doRemoteWork(): Result {
        val context = applicationContext
        // Retry count is reset on every run, while the run attempt comes from WorkManager.
        params.setRetryCount(0)
        params.setRunAttempt(runAttemptCount)

        // Auto-backup that is not blocked, or whose folders should be skipped, ends at once with
        // empty output.
        if (params.isAutoBackup
                && (!UploadPolicy.isBlocked(context) || UploadFolders.shouldSkip(context, false))) {
            return Result.success(outputBuilder.build())
        }

        return withContext(Dispatchers.IO) {
            try {
                runUpload(context)
                return@withContext Result.success(buildResult())
            } catch (e: Exception) {
                // A stopped worker returns success instead of retrying, even when the error would
                // allow a retry.
                if (isStopped || !shouldRetry(context, e)) {
                    return@withContext Result.success(buildResult())
                }
            }
            Result.retry()
        }
    }

    private fun shouldRetryRun(): Boolean {
        // runAttemptCount starts at 0, so runs 0 to 2 may retry and the fourth run (count 3) gives
        // up.
        if (runAttemptCount == maxAttempts) {
            if (params.isAutoBackup)
                autoBackupUploadManager.markFailed(params)
            return false
        }
        return true
    }

    /**
     * Runs after the property initializers above, so outputBuilder already exists; params is
     * parsed once per worker instance.
     */
    init {
        params = InputParser.parse(inputData)
    }
}
