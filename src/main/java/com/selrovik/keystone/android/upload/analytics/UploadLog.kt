/*
 * Records one UploadTask's events in arrival order and turns them, together with the task's file
 * details, into a JSON entry. setCount records how many similar errors were folded into this
 * entry. toJson includes the event list only when full is true.
 */
package com.selrovik.keystone.android.upload.analytics

import analytics.Analytics
import android.content.Context
import com.selrovik.keystone.android.upload.model.UploadTask
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList
import java.util.Locale

/**
 * History of the events of one upload task (the UploadTask form of analytics.UploadEventLog).
 */
class UploadLog(private val task: UploadTask) {
    private val events = LinkedList<UploadEvent>()
    private var count = 0

    val uploadId: String
        get() = task.taskId

    val isAutoUpload: Boolean
        get() = task.isAutoUpload

    val isVideo: Boolean
        get() = task.fileMimeType?.contains("video") == true

    fun addEvent(uploadEvent: UploadEvent) {
        // Only one RESUMED event is stored, and later ones merge into it.
        if (uploadEvent.type === UploadEvent.EventType.RESUMED) {
            events.firstOrNull { it.type == UploadEvent.EventType.RESUMED }?.let {
                it.merge(uploadEvent)
                return
            }
        }
        events.add(uploadEvent)
    }

    /**
     * Returns the live list rather than a copy, so later addEvent calls show through.
     */
    fun getEvents(): List<UploadEvent> = events

    fun getSize(): Long = task.fileSize

    /**
     * Returns only the types whose name contains ERROR, each once. The set is empty when nothing
     * failed.
     */
    fun getEventTypes(): Set<UploadEvent.EventType> =
        events.map { it.type }.filter { it.name.contains("ERROR") }.toSet()

    fun setCount(count: Int) {
        this.count = count
    }

    fun toJson(context: Context, full: Boolean): JSONObject = JSONObject().apply {
        put("cTime", Analytics.formatTimestamp(task.fileCreationDate))
        put("mTime", Analytics.formatTimestamp(task.fileModifiedDate))
        put("type", task.fileMimeType)
        put("remoteFileId", task.fileUploadId)
        // The summed event sizes in MiB with two decimals; for example, 3145728 bytes gives
        // "3.00". Locale.US keeps the decimal separator a dot.
        put("transferredSize", String.format(Locale.US, "%.2f", events.sumOf { it.size } / 1048576.0))
        put("folder", task.targetFolderId)
        put("size", task.fileSize)
        put("name", Analytics.hashMessage(context, task.name))
        put("uploadType", if (task.isAutoUpload) "ANDROID_A: " else "ANDROID_M: ")
        put("id", task.taskId)
        put("hash", task.hash)
        put("sessionId", task.sessionId)
        if (task.retryCount > 0) put("retries", task.retryCount)
        if (events.isNotEmpty()) {
            // Seconds from the first to the last event; for example, timestamps 1000 and 3500 give
            // "2.50". A single event gives "0.00".
            put("uploadTime", String.format(Locale.US, "%.2f", (events.last.timestamp - events.first.timestamp) / 1000f))
        }
        if (full) put("events", JSONArray().apply { events.forEach { put(it.toJson(context)) } })
        if (count > 0) put("similarErrors", count)
    }
}
