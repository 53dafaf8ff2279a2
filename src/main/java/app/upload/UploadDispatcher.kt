package app.upload

import android.content.Context
import app.upload.data.RestSdkWrapper
import app.upload2.ChunkedUploadTask
import com.selrovik.keystone.android.upload.model.UploadTask

/**
 * Runs an upload through the chunked strategy. RestSdkWrapper.upload calls startUpload for a task
 * that needs only a hash upgrade, which has its metadata synchronized, and retryUpload for any
 * other, which is uploaded.
 */
object UploadDispatcher {
    fun startUpload(context: Context, wrapper: RestSdkWrapper, params: UploadTask, callback: UploadCallback) {
        ChunkedUploadTask(context, wrapper, params).synchronize(context, callback)
    }

    fun retryUpload(context: Context, wrapper: RestSdkWrapper, params: UploadTask, callback: UploadCallback) {
        ChunkedUploadTask(context, wrapper, params).upload(context, callback)
    }
}
