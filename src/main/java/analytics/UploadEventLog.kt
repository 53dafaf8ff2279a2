/*
 * Keeps the ordered event history of one upload task and renders it, together with fields of the
 * task's UploadItem, as a JSON summary for analytics. addEvent appends events but folds repeated
 * RESUMED events into the first one. Transferred size and duration are computed from that list
 * each time they are read. toJson takes its formatted dates and hashed name from
 * AnalyticsReporter, so the name it writes depends on the salt that AnalyticsReporter reads.
 */
package analytics

import android.content.Context
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.UploadItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedList
import java.util.Locale

/**
 * Utility class for storing history of events happened for file upload task
 */
class UploadEventLog(private val uploadParams: UploadItem) {
    private val events: LinkedList<UploadEvent> = LinkedList<UploadEvent>()
    private var similarErrorCount: Int = 0

    private fun toEventsJson(context: Context?): JSONArray {
        val array = JSONArray()
        for (event in events) array.put(event.toJson(context))

        return array
    }


    val isAndroidUpload: Boolean
        get() {
            return uploadParams.isTrashed
        }

    private val totalSizeMb: String
        get() {
            var total: Long = 0
            for (event in events) {
                total += event.size
            }

            // Sums the sizes of all recorded events and divides by 1048576 bytes per megabyte: a
            // total of 3145728 gives "3.00".
            return String.format(Locale.US, "%.2f", (total / 1048576.0f))
        }

    fun addEvent(uploadEvent: UploadEvent) {
        // A RESUMED event is merged into the first RESUMED entry already present, so the list
        // holds at most one; every other type is appended in arrival order.
        if (uploadEvent.type === UploadEvent.EventType.RESUMED) {
            val matches =
                events.filter { it.type == UploadEvent.EventType.RESUMED }
            if (matches.isNotEmpty()) {
                matches[0].merge(uploadEvent)
                return
            }
        }

        events.add(uploadEvent)
    }

    fun errorTypes(): Set<UploadEvent.EventType> {
        val types: MutableSet<UploadEvent.EventType> = HashSet()
        for (event in events) if (event.type.name.contains("ERROR")) types.add(event.type)

        return types
    }

    val isVideo: Boolean
        get() = uploadParams.mimeType?.contains("video") == true

    fun toJson(context: Context, full: Boolean): JSONObject {
        val json = JSONObject()

        try {
            json.put("cTime", AnalyticsReporter.formatDate(uploadParams.dateAdded))
            json.put("type", uploadParams.mimeType)
            json.put("remoteFileId", uploadParams.fileId)
            json.put("transferredSize", totalSizeMb)
            json.put("folder", uploadParams.targetFolderId)
            json.put("size", uploadParams.fileSize)
            json.put("name", AnalyticsReporter.anonymizeName(context, uploadParams.displayName))
            // The prefix depends on isAndroidUpload, which reads the item's isTrashed flag.
            json.put("uploadType", if (isAndroidUpload) "ANDROID_A: " else "ANDROID_M: ")
            json.put("id", uploadParams.taskId)
            json.put("mTime", AnalyticsReporter.formatDate(uploadParams.lastModified))
            json.put("hash", uploadParams.fileName)
            json.put("sessionId", uploadParams.sessionId)
            if (uploadParams.priority > 0) {
                json.put("retries", uploadParams.priority)
            }
            json.put("uploadTime", String.format(Locale.US, "%.2f", durationSeconds))
            if (full) json.put("events", toEventsJson(context))
            if (similarErrorCount > 0) json.put("similarErrors", similarErrorCount)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    private val durationSeconds: Float
        get() {
            // The millisecond gap between the first and last event is divided as a Long before
            // conversion, so only whole seconds remain: 2500 ms gives 2, written as "2.00".
            return ((events.last.timestamp - events.first.timestamp) / 1000).toFloat()
        }

    fun getEvents(): List<UploadEvent> {
        // Returns the live list itself, so later addEvent calls show through to the caller.
        return events
    }

    fun getSize(): Long {
        return uploadParams.fileSize
    }

    val uploadId: String
        get() {
            return uploadParams.taskId
        }

    fun setSimilarErrorCount(similarErrorCount: Int) {
        this.similarErrorCount = similarErrorCount
    }
}
