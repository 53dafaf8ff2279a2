/*
 * Implemented by RestSdkWrapper, which the dependency graph provides. RetryUtils calls
 * isAlreadyUploaded after a 409, and LocalCache calls fetchEtag once per cacheable thumbnail
 * resolution.
 */
package app.upload

import android.content.Context
import com.selrovik.keystone.android.upload.model.ScanInfo
import com.selrovik.keystone.android.upload.model.UploadTask

/**
 * The device's upload service as the upload queues and workers use it.
 */
interface UploadService {
    fun isAlreadyUploaded(context: Context, params: UploadTask): Boolean

    fun upload(context: Context, params: UploadTask, callback: UploadCallback)

    fun fetchEtag(context: Context, params: UploadTask, resolution: String): String

    fun searchUploadFiles(context: Context, params: UploadTask): ScanInfo
}
