/*
 * Sends a file in chunks through MultipartUploader and records progress in the UploadTask params.
 * The queue chosen by isAutoUpload is used only for its stateStore, which gives each chunk size
 * and takes response times. upload creates the resumable remote file if needed, sends chunks while
 * advancing cursor and transferredSize, then sends one chunk flagged last. synchronize pushes a
 * fresh metadata header for the stored fileUploadId.
 */
package app.upload2

import app.analytics.UploadAnalytics
import android.content.Context
import android.text.TextUtils
import android.webkit.URLUtil
import app.media.ThumbnailGenerator
import app.media.Util
import app.upload.AutoBackupUploadManager
import app.upload.BaseUploadQueue
import app.upload.ManualUploadManager
import app.upload.UploadCallback
import app.upload.data.MultipartUploader
import app.upload.data.RestSdkWrapper
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.UploadTask
import jobs.UploadJob

//Build multipart upload task.
internal class ChunkedUploadTask(context: Context, private val wrapper: RestSdkWrapper, private val params: UploadTask) : UploadJob {

    private val transport: BaseUploadQueue = when {
        params.isAutoUpload -> AutoBackupUploadManager.getInstance(context)
        else -> ManualUploadManager.getInstance(context)
    }

    private val progress = MultipartUploader(params)

    //(re)upload chunk.
    private fun uploadChunk(context: Context, chunkSize: Int, isLastChunk: Boolean) {
        // set cor id
        this.params.corId = Util.buildCorrelationId(context, params)
        // Elapsed time goes to the state store, and transferredSize grows by the byte count the
        // uploader reports rather than by chunkSize.
        val updateResult = progress.updateResumableFile(context, params, chunkSize, isLastChunk)
        transport.stateStore.addResponseTime(updateResult.elapsedSeconds)
        params.transferredSize = params.transferredSize + updateResult.byteCount
    }

    //common on chunk based to ensure the remote file create.
    private fun ensureRemoteFile(context: Context): Boolean {
        // A stored fileUploadId means the remote file already exists, so creation is skipped and
        // the method returns true.
        if (TextUtils.isEmpty(params.fileUploadId)) {
            val thumbnails = ThumbnailGenerator.INSTANCE.generateThumbnails(context, params)
            var filename = params.name
            if (filename.isEmpty()) {
                filename = URLUtil.guessFileName(params.fileUri, null, null)
            }
            val header = wrapper.buildMetadataHeader(filename, params.targetFolderId, params.fileCreationDate, params.fileModifiedDate, false, params.hash)
            progress.setHeader(header)
            val options = progress.createResumableFile(context, thumbnails)
            // When NEED_UPLOAD is false, nothing is stored and the method returns false, so upload
            // sends no chunks.
            val success = options["NEED_UPLOAD"] as Boolean
            if (success) {
                params.fileUploadId = options["FILE_ID"] as String
                params.transferredSize = params.transferredSize + options["BYTES_SENT"] as Int
                params.thumbnails = thumbnails
                return true
            }
        } else {
            return true
        }
        return false
    }

    override fun synchronize(context: Context, callback: UploadCallback) {
        if (callback.isCancelled) {
            return
        }

        val startTime = System.currentTimeMillis()
        val header = wrapper.buildMetadataHeader(params.name, params.targetFolderId, params.fileCreationDate, params.fileModifiedDate, false, params.hash)
        progress.setHeader(header)
        // set cor id
        this.params.corId = Util.buildCorrelationId(context, params)

        progress.updateFile(params.corId!!, params.fileUploadId)

        UploadAnalytics.logEvent(context, params, UploadEvent(startTime, UploadEvent.EventType.SYNCRONIZED, ""))
    }

    override fun upload(context: Context, callback: UploadCallback) {
        if (callback.isCancelled) {
            return
        }

        // Post-process-only tasks send no file data and only call addFile.
        if (params.isPostProcessOnly) {
            progress.addFile(context)
            UploadAnalytics.logEvent(context, params, UploadEvent(UploadEvent.EventType.PROCESSED))
        } else {
            if (ensureRemoteFile(context)) {

                // uploadedBytes is the end offset of the chunk about to be sent. With cursor 0,
                // fileSize 10 and chunk size 4, chunks end at 4 and 8, and the loop stops at 12,
                // leaving the final chunk.
                var uploadedBytes = params.cursor
                var chunkSize: Int = transport.stateStore.getRate().chunkSize
                uploadedBytes += chunkSize

                while (uploadedBytes < params.fileSize) {
                    if (callback.isCancelled) {
                        return
                    }

                    uploadChunk(context, chunkSize, false)

                    // cursor advances only after uploadChunk returns, and the chunk size is read
                    // again from the state store for each chunk.
                    params.cursor = uploadedBytes
                    chunkSize = transport.stateStore.getRate().chunkSize
                    uploadedBytes += chunkSize
                }

                if (callback.isCancelled) {
                    return
                }

                // This line is also reached when the first chunk already covers the file, so a
                // small file goes up as one last chunk.
                uploadChunk(context, chunkSize, true)
            }
        }
    }
}
