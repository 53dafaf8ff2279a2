/*
 * Runs as a queued job that stores a computed file hash in the upload item's fileName when that is
 * null or empty, reports a hashed event, and then hands the item back to the callback as a
 * success. Its queue priority and tag come from the item's flags: trashed items get AUTOBACKUP,
 * locked ones MY_CLOUD_EXTENSION, and all others MANUAL.
 */
package app.autobackup

import analytics.AnalyticsReporter
import app.camera.FileHashUtils
import logging.Logger
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import java.io.IOException

/**
 * Job that computes a file hash asynchronously.
 */
class FileHashJob(
    private val uploadParams: UploadItem,
    private val resultCallback: UploadCallback
) : Job(
    if (uploadParams.isTrashed) Params(JobPriority.AUTOBACKUP.priority).addTags(JobPriority.AUTOBACKUP.name)
    else if (uploadParams.isLocked) Params(JobPriority.MY_CLOUD_EXTENSION.priority).addTags(JobPriority.MY_CLOUD_EXTENSION.name)
    else Params(JobPriority.MANUAL.priority).addTags(JobPriority.MANUAL.name)
) {

    override fun onAdded() {}

    @Throws(IOException::class)
    override fun onRun() {
        // Taken before hashing so the reported event carries the job's start time.
        val timestamp = System.currentTimeMillis()
        val context = applicationContext

        // A non-empty fileName is kept as it is, so the hash is computed only once per item.
        if (uploadParams.fileName.isNullOrEmpty()) {
            val computedHash = FileHashUtils.computeFileHash(context, uploadParams.fileUri)
            uploadParams.fileName = computedHash
        }

        // Log hashing event
        AnalyticsReporter.reportUploadResult(
            context, uploadParams,
            UploadEvent(timestamp, UploadEvent.EventType.HASHED, "")
        )

        // Report the hash result
        resultCallback.onUploadResult(uploadParams, true)
    }

    override fun onCancel(cancelReason: Int, t: Throwable?) {
        Logger.warn("##### Cancelled FileHashJob for file: ${uploadParams.fileUri}")
    }

    /**
     * Any exception reports failure to the callback and cancels the job, so it is never retried.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        resultCallback.onUploadResult(uploadParams, false)
        return RetryConstraint.CANCEL
    }
}
