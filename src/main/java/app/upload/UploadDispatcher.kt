/*
 * Both entry points wrap the task in a new ChunkedUploadTask. startUpload then calls its
 * synchronize method, and retryUpload calls its upload method.
 */
package app.upload

import android.content.Context
import app.upload.data.RestSdkWrapper
import app.upload2.ChunkedUploadTask
import com.selrovik.keystone.android.upload.model.UploadTask

/**
 * Runs an upload through the chunked strategy: a task that needs only a hash upgrade has its
 * metadata synchronized, any other is uploaded.
 */
object UploadDispatcher {
    fun startUpload(context: Context, wrapper: RestSdkWrapper, params: UploadTask, callback: UploadCallback) {
        ChunkedUploadTask(context, wrapper, params).synchronize(context, callback)
    }

    /**
     * Goes straight to upload and skips the synchronize step that startUpload takes.
     */
    fun retryUpload(context: Context, wrapper: RestSdkWrapper, params: UploadTask, callback: UploadCallback) {
        ChunkedUploadTask(context, wrapper, params).upload(context, callback)
    }
}
