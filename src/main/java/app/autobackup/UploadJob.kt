package app.autobackup

import android.content.Context

import app.camera.FileHashUtils
import app.camera.StorageUtils2
import app.camera.UploadErrorHandler
import b2.i_2
import b2.n_2
import b2.p_2
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import fl.Logger
import analytics.AnalyticsReporter
import app.backup.bridge.UploadResultCallback
import oi.ApiException
import oi.UploadAbortedException
import auth.token.TokenStore
import vi.BackupPreferences
import sdk.rest.RestSdkWrapper

/**
 * Trashed items get AUTOBACKUP priority with j(), locked items get MY_CLOUD_EXTENSION, and all
 * others get MANUAL.
 */
class UploadJob(private var params: UploadItem,
                private val callback: UploadCallback,
                private val listener: UploadResultCallback?,) :
        i_2(if (params.isTrashed) n_2(JobPriority.AUTOBACKUP.priority).a(JobPriority.AUTOBACKUP.name).j()
            else if (params.isLocked)
                n_2(JobPriority.MY_CLOUD_EXTENSION.priority).a(JobPriority.MY_CLOUD_EXTENSION.name).i()
            else
                n_2(JobPriority.MANUAL.priority).a(JobPriority.MANUAL.name).i()),
        EligibilityCheck {

    private val restWrapper = RestSdkWrapper()

    private val retryDelay: Long = 60000

    /**
     * params.priority doubles as the retry counter. At MAX_RETRIES (3) the job gives up: trashed
     * items are requeued and failure is reported. Otherwise the counter is bumped and the job
     * reruns after retryDelay (60000 ms).
     */
    override fun E(throwable: Throwable, runCount: Int, maxRunCount: Int): p_2 {
        Logger.error("UploadJob shouldReRunOnThrowable $runCount")
        return if (params.priority == MAX_RETRIES) {
            if (params.isTrashed) {
                AutoBackupService2.ServiceLocator.getOrCreate(c()).requeueItem(params)
            }
            callback.onUploadResult(params, false)
            p_2.f
        } else {
            params.priority++
            p_2.a(runCount, this.retryDelay)
        }
    }

    override fun x() {
        val ctx = c()

        // isRetryableStatus later reads retryCount. It starts each run at 0, which is never a
        // retryable value.
        params.retryCount = 0
        // Trashed items end silently, with no callback, when backup is off or the battery is low.
        if (params.isTrashed && (!AutoSettingsPrefs.getEnableBackup(ctx)
                        || StorageUtils2.stopIfBatteryLow(ctx, false))) {
            return
        }

        try {
            val priority = params.priority

            if (params.isTrashed) {
                val deviceFolders = AutoBackupService2.ServiceLocator.getOrCreate(c()).deviceFolders
                val folderUid = deviceFolders[params.deviceId]
                // A device with no known folder throws here, and the catch below routes that into
                // handleFailure.
                params.targetFolderId = folderUid!!
            } else {
                val fileInfo = StorageUtils2.getFileInfo(ctx, params.fileUri)
                StorageUtils2.fillUploadParams(fileInfo, params)
            }
            params.accessToken = TokenStore.getAccessToken(ctx)

            val bp = BackupPreferences.ConnectionMonitorCompanion.getInstance(ctx)
            bp.register(params)

            if (params.isOffline) {
                UploadActions.upgradeFile(ctx, restWrapper, params, this)
            } else {
                // If the server already has this content hash, the job returns without calling
                // finishUpload, so no result is reported.
                if (FileHashUtils.isDeviceApiVersionSupported(params.deviceApiVersion) && restWrapper.checkContentHashExists(params)) {
                    return
                } else if (priority == 0 || priority > 0 && !StorageUtils2.uploadFile(ctx, restWrapper, params)) {
                    UploadActions.uploadFile(ctx, restWrapper, params, this)

                    // When q() is true, the job returns before the listener or finishUpload runs.
                    if (q()) {
                        return
                    }
                    listener?.onUploadResult(ctx, params)
                }
            }

            finishUpload()

        } catch (e: Exception) {
            // When q() is true, the exception is swallowed and nothing is reported.
            if (q()) return
            if (handleFailure(ctx, e)) throw e
        }
    }

    // Returns true if the exception needs to be rethrown
    private fun handleFailure(ctx: Context, e: Exception): Boolean {
        // An aborted trashed item reports failure with false as the third argument and is never
        // rethrown.
        if (params.isTrashed && e is UploadAbortedException) {
            callback.onUploadResult(params, false, false)
            return false
        }

        if (UploadErrorHandler.handleUploadException(ctx, e, params, restWrapper)) {
            Logger.error("UploadJob.onRun() ${e.message}")
            return true
        }
        // Only non-trashed items whose retryCount is 400, 403, 404 or 507 report failure here.
        // Every other case goes through finishUpload, which reports true.
        if (!params.isTrashed && isRetryableStatus()) {
            callback.onUploadResult(params, false, true, isIgnorableError(e))
        } else {
            finishUpload()
        }
        return false
    }

    private fun finishUpload() {
        // The temp file is removed only for non-trashed items marked deleted.
        if (!params.isTrashed && params.isDeleted) {
            StorageUtils2.deleteTempFile(c(), params.displayName)
        }
        val mimeType = params.mimeType
        // A null mimeType counts as non-video.
        AnalyticsReporter.reportBatchStatus(params.isTrashed, params.resumeOffset, mimeType?.startsWith("video/") ?: false)

        callback.onUploadResult(params, true)
    }

    private fun isIgnorableError(e: Exception): Boolean {
        return (e is ApiException
                && (((e.statusCode == 400) && e.message!!.contains("\"key\":\"fileInTrash\""))
                || ((e.statusCode == 404) && e.message!!.contains("\"key\":\"parentNotFound\""))))
    }

    private fun isRetryableStatus(): Boolean {
        return when (params.retryCount) {
            400, 403, 404, 507 -> true
            else -> false
        }
    }

    override fun isEligible(): Boolean {
        return q()
    }

    override fun t() {}

    override fun w(reason: Int, throwable: Throwable?) {}

    companion object {
        private const val MAX_RETRIES = 3
    }
}
