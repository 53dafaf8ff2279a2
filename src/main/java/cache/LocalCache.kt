/*
 * For each cacheable thumbnail resolution of a task, fetches the ETag from the upload service and
 * stores it under the upload id plus the resolution string. A task with no thumbnails stores
 * nothing. The concurrent map allows stores from several threads.
 */
package cache

import android.content.Context
import app.upload.UploadService
import com.selrovik.keystone.android.upload.model.UploadTask
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps, for each file uploaded this session, the device's ETag of its cacheable thumbnail, read
 * right after the upload.
 */
class LocalCache {
    private val etags = ConcurrentHashMap<String, String>()

    fun store(context: Context, params: UploadTask, restWrapper: UploadService) {
        params.thumbnails?.keys?.filter { it.isCacheble }?.forEach {
            etags[params.fileUploadId + it.string()] = restWrapper.fetchEtag(context, params, it.string())
        }
    }
}
