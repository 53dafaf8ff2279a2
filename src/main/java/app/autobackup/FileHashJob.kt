package app.autobackup

import analytics.AnalyticsReporter
import app.camera.FileHashUtils
import app.logging.Logger
import b2.i_2
import b2.n_2
import b2.p_2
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
) : i_2(
    if (uploadParams.isTrashed) n_2(JobPriority.AUTOBACKUP.priority).a(JobPriority.AUTOBACKUP.name)
    else if (uploadParams.isLocked) n_2(JobPriority.MY_CLOUD_EXTENSION.priority).a(JobPriority.MY_CLOUD_EXTENSION.name)
    else n_2(JobPriority.MANUAL.priority).a(JobPriority.MANUAL.name)
) {

    /**
     * Priority follows the item: trashed items get AUTOBACKUP even if locked, locked ones
     * MY_CLOUD_EXTENSION, all others MANUAL.
     */
    override fun t() {}

    @Throws(IOException::class)
    override fun x() {
        val timestamp = System.currentTimeMillis()
        val context = c()

        // A hash is computed only when no file name is set, so a preset name is kept.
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

    override fun w(cancelReason: Int, t: Throwable?) {
        // Cancellation only logs; the callback is not notified.
        Logger.warn("##### Cancelled FileHashJob for file: ${uploadParams.fileUri}")
    }

    /**
     * Any error reports failure, and AutoBackupService2 then finishes a hashing item without
     * uploading.
     */
    override fun E(throwable: Throwable, runCount: Int, maxRunCount: Int): p_2 {
        resultCallback.onUploadResult(uploadParams, false)
        return p_2.f
    }
}
