/*
 * Single-method callback taking a Context and the UploadItem being reported.
 */
package app.backup.bridge

import android.content.Context
import com.selrovik.keystone.android.upload.model.UploadItem

interface UploadResultCallback {
    fun onUploadResult(context: Context, uploadItem: UploadItem)
}
