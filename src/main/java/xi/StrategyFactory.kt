/*
 * Turns one UploadItem into requests to the device. UploadStrategy either registers an item that
 * is already synced, or creates the remote file with thumbnails once and then streams the rest in
 * chunks. After every chunk the chunk size is read again from the queue's rate tracker, which is
 * fed each chunk's response time. The item itself holds the progress state (fileId, resumeOffset,
 * bytesUploaded, corId), so a later call resumes where this one stopped.
 */
package xi

import android.content.Context
import android.webkit.URLUtil
import analytics.AnalyticsReporter
import app.autobackup.AutoBackupService2
import app.autobackup.EligibilityCheck
import app.autobackup.ManualUploadManager2
import app.autobackup.UploadQueue
import app.camera.StorageUtils2
import app.camera.ThumbnailUtils
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.UploadItem
import sdk.rest.MultipartUploader
import sdk.rest.RestSdkWrapper

/** Builds the strategy that sends one item to the device. */
object StrategyFactory {
    fun create(context: Context, params: UploadItem, restWrapper: RestSdkWrapper) =
        UploadStrategy(context, restWrapper, params)
}

/**
 * Sends an item in resumable chunks (sized by its queue's network rate), or, for an item whose
 * file is already on the device, updates that file's metadata. Each step stops once the job is
 * cancelled (callback.isEligible).
 */
class UploadStrategy(context: Context, private val wrapper: RestSdkWrapper, private val params: UploadItem) {
    /**
     * Trashed items use AutoBackupService2's queue and all others use ManualUploadManager2's; only
     * the queue's tracker is used here.
     */
    private val queue: UploadQueue =
        if (params.isTrashed) AutoBackupService2.getInstance(context) else ManualUploadManager2.getInstance(context)
    private val uploader = MultipartUploader(params)

    /**
     * An empty displayName falls back to a name that URLUtil guesses from fileUri.
     */
    private fun header() = wrapper.buildCreateFileHeader(
        params.displayName.ifEmpty { URLUtil.guessFileName(params.fileUri, null, null) },
        params.targetFolderId, params.dateAdded, params.lastModified, false, params.fileName
    )

    // one chunk from bytesUploaded; resumeOffset counts the bytes sent
    private fun uploadChunk(context: Context, chunkSize: Int, isLastChunk: Boolean) {
        // Every chunk gets a fresh session id as its corId.
        params.corId = StorageUtils2.generateSessionId(context)
        val meter = uploader.updateResumableFile(context, params, chunkSize, isLastChunk)
        queue.tracker.addResponseTime(meter.elapsedSeconds)
        params.resumeOffset += meter.bytes
    }

    // creates the file on the device unless an earlier attempt did; false when the device needs no content
    private fun ensureRemoteFile(context: Context): Boolean {
        // A non-empty fileId means an earlier call already created the file, so thumbnails and
        // createFile are skipped and the upload resumes.
        if (params.fileId.isNotEmpty()) return true
        val thumbnails = ThumbnailUtils.createThumbnails(context, params)
        uploader.setHeader(header())
        val result = uploader.createFile(context, thumbnails)
        if (result["NEED_UPLOAD"] as Boolean) {
            params.fileId = result["FILE_ID"] as String
            params.resumeOffset += result["BYTES_SENT"] as Int
            params.thumbnails = thumbnails
            return true
        }
        return false
    }

    fun upgrade(context: Context, callback: EligibilityCheck) {
        if (callback.isEligible) return
        val startTime = System.currentTimeMillis()
        uploader.setHeader(header())
        params.corId = StorageUtils2.generateSessionId(context)
        uploader.updateFile(params.corId!!, params.fileId)
        AnalyticsReporter.reportUploadResult(context, params, UploadEvent(startTime, UploadEvent.EventType.SYNCRONIZED, ""))
    }

    fun upload(context: Context, callback: EligibilityCheck) {
        // Like upgrade, this returns before any request while callback.isEligible is true, and the
        // same check guards each chunk below.
        if (callback.isEligible) return
        if (params.isSynced) {
            uploader.addFileToGroup(context)
            AnalyticsReporter.reportUploadResult(context, params, UploadEvent(UploadEvent.EventType.PROCESSED))
            return
        }
        if (!ensureRemoteFile(context)) return
        var chunkSize = queue.tracker.getRate().chunkSize
        // Example: with bytesUploaded 0, chunk size 4 and fileSize 10, chunks go out at end 4 and
        // end 8 and bytesUploaded becomes 8. The loop then ends at end 12, so the final call is
        // flagged isLastChunk. A file that fits in the first chunk goes out in that single last
        // call.
        var end = params.bytesUploaded + chunkSize
        while (end < params.fileSize) {
            if (callback.isEligible) return
            uploadChunk(context, chunkSize, false)
            params.bytesUploaded = end
            chunkSize = queue.tracker.getRate().chunkSize
            end += chunkSize
        }
        if (callback.isEligible) return
        uploadChunk(context, chunkSize, true)
    }
}
