// Stand-in for the editor SDK's StorageUtils (the SDK is not served): a new gallery entry for the
// export, in MediaStore under the given folder.
package ly.img.android.pesdk.utils

import android.app.Activity
import android.content.Context
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import ly.img.android.pesdk.backend.model.constant.ExportFormat

object StorageUtils {
    /** The file behind a file URI; other URIs are written through the content resolver. */
    @JvmStatic
    fun determineFilePath(context: Context, uri: Uri): String? = if (uri.scheme == "file") uri.path else null

    @JvmStatic
    fun generateGalleryUri(activity: Activity, format: ExportFormat, folder: String, name: String, callback: (Uri?) -> Unit) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name + format.fileExtension)
            put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + folder)
        }
        val collection = if (format == ExportFormat.VIDEO_MP4) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        callback(activity.contentResolver.insert(collection, values))
    }
}
