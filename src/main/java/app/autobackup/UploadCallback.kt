/*
 * Receives an upload item's outcome; the retryable and notifyUser flags default to false.
 */
package app.autobackup

import com.selrovik.keystone.android.upload.model.UploadItem

/** Interface for upload results. */
interface UploadCallback {
    fun onUploadResult(params: UploadItem, success: Boolean, retryable: Boolean = false, notifyUser: Boolean = false)
}
