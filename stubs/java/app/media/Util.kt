// TEMPORARY, for issue 8 only: app/media/Util.kt (the project's own helper, issue 5) is not in the
// build yet, and the web image code calls two of its members. This file gives those two members
// the same signatures and behaviour, so the web image views build and run in this branch. It is to
// be deleted once app/media/Util.kt is in the build (the two then clash as duplicate classes).
package app.media

import android.content.Context
import com.selrovik.keystone.android.upload.model.CorIdType
import com.selrovik.keystone.android.upload.model.UploadTask
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

object Util {
    fun runBlockingOperation(customMutex: Mutex? = null, callback: () -> Any?): Any? =
        runBlocking { if (customMutex == null) callback() else customMutex.withLock { callback() } }

    fun buildCorrelationId(context: Context, routeTask: UploadTask? = null, corIdType: CorIdType? = CorIdType.CONTENT): String {
        val projectType = context.packageManager.getApplicationInfo(context.packageName, 128).metaData?.getString("PROJECT_TYPE")
        return "ma_${projectType}_${corIdType!!.suffix}:${UUID.randomUUID()}"
    }
}
