/*
 * Runs one upload item as a queued job whose priority, tag and network requirement come from
 * whether the item is trashed or locked. onRun fills in the target folder or file info and the
 * access token, schedules a route update, then upgrades, skips because the content hash already
 * exists, or uploads; the paths that succeed end in finishUpload, which reports success to the
 * callback. A thrown error goes through handleFailure, which reports failure, finishes, or
 * rethrows so that shouldReRunOnThrowable can retry. The job is its own EligibilityCheck.
 */
package app.autobackup

import android.content.Context

import app.camera.FileHashUtils
import app.camera.StorageUtils2
import app.camera.UploadErrorHandler
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import logging.Logger
import analytics.AnalyticsReporter
import app.backup.bridge.UploadResultCallback
import errors.ApiException
import errors.UploadAbortedException
import auth.token.TokenStore
import upload2.UploadRouteManager
import upload2.scheduleRouteUpdate
import sdk.rest.RestSdkWrapper

class UploadJob(private var params: UploadItem,
                private val callback: UploadCallback,
                private val listener: UploadResultCallback?,) :
        Job(if (params.isTrashed) Params(JobPriority.AUTOBACKUP.priority).addTags(JobPriority.AUTOBACKUP.name).requireUnmeteredNetwork()
            else if (params.isLocked)
                Params(JobPriority.MY_CLOUD_EXTENSION.priority).addTags(JobPriority.MY_CLOUD_EXTENSION.name).requireNetwork()
            else
                Params(JobPriority.MANUAL.priority).addTags(JobPriority.MANUAL.name).requireNetwork()),
        EligibilityCheck {

    private val restWrapper = RestSdkWrapper()

    private val retryDelay: Long = 60000

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        Logger.error("UploadJob shouldReRunOnThrowable $runCount")
        // params.priority also counts retries: from 0, the first three rethrown failures each add
        // one and back off exponentially from a 60000 ms base, and the fourth reports failure and
        // cancels the job.
        return if (params.priority == MAX_RETRIES) {
            if (params.isTrashed) {
                // Trashed items are handed back to AutoBackupService2 to be queued again.
                AutoBackupService2.getOrCreate(applicationContext).requeueItem(params)
            }
            callback.onUploadResult(params, false)
            RetryConstraint.CANCEL
        } else {
            params.priority++
            RetryConstraint.createExponentialBackoff(runCount, this.retryDelay)
        }
    }

    override fun onRun() {
        val ctx = applicationContext

        // isRetryableStatus reads this field, so handleFailure sees only a value set after this
        // reset.
        params.retryCount = 0
        // Trashed items are dropped without any callback when backup is disabled or the battery is
        // critical.
        if (params.isTrashed && (!AutoSettingsPrefs.getEnableBackup(ctx)
                        || StorageUtils2.isBatteryCritical(ctx, false))) {
            return
        }

        try {
            // Captured here for the branch below: at 0 the item goes straight to UploadActions,
            // and above 0 StorageUtils2.uploadFile is tried first, with UploadActions used only
            // when it returns false.
            val priority = params.priority

            if (params.isTrashed) {
                val deviceFolders = AutoBackupService2.getOrCreate(applicationContext).deviceFolders
                val folderUid = deviceFolders[params.deviceId]
                // With no folder mapped for the device, this throws and handleFailure receives the
                // exception.
                params.targetFolderId = folderUid!!
            } else {
                val fileInfo = StorageUtils2.getFileInfo(ctx, params.fileUri)
                StorageUtils2.fillUploadParams(fileInfo, params)
            }
            params.accessToken = TokenStore.getAccessToken(ctx)

            UploadRouteManager.getInstance(ctx).scheduleRouteUpdate(params)

            if (params.isOffline) {
                UploadActions.upgradeFile(ctx, restWrapper, params, this)
            } else {
                // If the server already has this content hash, the job calls finishUpload and
                // returns.
                if (FileHashUtils.isDeviceApiVersionSupported(params.deviceApiVersion) && restWrapper.checkContentHashExists(params)) {
                    finishUpload()
                    return
                } else if (priority == 0 || priority > 0 && !StorageUtils2.uploadFile(ctx, restWrapper, params)) {
                    UploadActions.uploadFile(ctx, restWrapper, params, this)

                    // When isCancelled is true, the job returns before the listener or finishUpload runs.
                    if (isCancelled) {
                        return
                    }
                    // The listener hears only about items sent through UploadActions, not hash
                    // matches or StorageUtils2 uploads.
                    listener?.onUploadResult(ctx, params)
                }
            }

            finishUpload()

        } catch (e: Exception) {
            // When isCancelled is true, the exception is swallowed and nothing is reported.
            if (isCancelled) return
            // A rethrow hands the exception to the job queue, which calls shouldReRunOnThrowable.
            if (handleFailure(ctx, e)) throw e
        }
    }

    // Returns true if the exception needs to be rethrown
    private fun handleFailure(ctx: Context, e: Exception): Boolean {
        if (params.isTrashed && e is UploadAbortedException) {
            callback.onUploadResult(params, false, false)
            return false
        }

        if (UploadErrorHandler.handleUploadException(ctx, e, params, restWrapper)) {
            Logger.error("UploadJob.onRun() ${e.message}")
            return true
        }
        // Non-trashed items with a retryable status report failure, flagged as ignorable or not;
        // all others finish and are reported as successful.
        if (!params.isTrashed && isRetryableStatus()) {
            callback.onUploadResult(params, false, true, isIgnorableError(e))
        } else {
            finishUpload()
        }
        return false
    }

    private fun finishUpload() {
        if (!params.isTrashed && params.isDeleted) {
            StorageUtils2.deleteTempFile(applicationContext, params.displayName)
        }
        val mimeType = params.mimeType
        // The video flag comes from the MIME type prefix and is false when the MIME type is null.
        AnalyticsReporter.reportBatchStatus(params.isTrashed, params.resumeOffset, mimeType?.startsWith("video/") ?: false)

        callback.onUploadResult(params, true)
    }

    private fun isIgnorableError(e: Exception): Boolean {
        // Ignorable means a 400 whose message carries the fileInTrash key or a 404 carrying
        // parentNotFound; a null message throws here.
        return (e is ApiException
                && (((e.code == 400) && e.message!!.contains("\"key\":\"fileInTrash\""))
                || ((e.code == 404) && e.message!!.contains("\"key\":\"parentNotFound\""))))
    }

    private fun isRetryableStatus(): Boolean {
        return when (params.retryCount) {
            400, 403, 404, 507 -> true
            else -> false
        }
    }

    /**
     * Eligible exactly when the job has been cancelled.
     */
    override val isEligible: Boolean
        get() = isCancelled

    override fun onAdded() {}

    override fun onCancel(reason: Int, throwable: Throwable?) {}

    companion object {
        private const val MAX_RETRIES = 3
    }
}
