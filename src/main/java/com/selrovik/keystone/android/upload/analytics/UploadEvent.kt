/*
 * Records one step of a file upload as a typed event with an optional status code, message, size
 * and correlation id, and turns it into a JSONObject for analytics. merge folds a same-typed event
 * into this one. The latest details win, sizes and durations add up, and the number of folded
 * events is counted. toJson writes only fields that are non-zero or non-empty.
 */
package com.selrovik.keystone.android.upload.analytics

import android.content.Context
import android.text.TextUtils
import org.json.JSONObject
import analytics.AnalyticsReporter.anonymizeName
import analytics.AnalyticsReporter.formatDate

class UploadEvent {

    var duration: Long = 0

    private var similarEventsCount: Int = 0

    var timestamp: Long
    val type: EventType
    private var statusCode: Int = 0
    private var message: String?
    private var corId: String?

    public var size: Long = 0

    constructor(timestamp: Long, type: EventType, statusCode: Int, message: String?, size: Int, corId: String?) {
        // A zero timestamp means now, with no duration; otherwise duration is the time elapsed
        // since the given start, e.g. a start 1500 ms ago gives duration 1500.
        if (timestamp == 0L) {
            this.timestamp = System.currentTimeMillis()
            this.duration = 0
        } else {
            this.timestamp = timestamp
            this.duration = System.currentTimeMillis() - timestamp
        }
        this.type = type
        this.statusCode = statusCode
        this.message = message
        this.similarEventsCount = 0
        this.size = size.toLong()
        this.corId = corId
    }

    constructor(timestamp: Long, type: EventType, message: String?) : this(timestamp, type, 0, message, 0, "")

    constructor(type: EventType, message: String?) : this(0, type, 0, message, 0, "")

    constructor(type: EventType) : this(0, type, 0, "", 0, "")


    /**
     * Throws IllegalArgumentException on a type mismatch; details are last-wins while size and
     * duration accumulate.
     */
    fun merge(event: UploadEvent) {
        if (type != event.type) {
            throw IllegalArgumentException("Event type must match")
        }
        this.timestamp = event.timestamp
        this.corId = event.corId
        this.message = event.message
        this.statusCode = event.statusCode
        this.size += event.size
        this.duration += event.duration
        // Only merges raise this, so a lone event writes no similarEventsCount.
        this.similarEventsCount++
    }

    fun toJson(context: Context?): JSONObject {
        val json = JSONObject()
                .put("duration", duration)
                .put("time", formatDate(timestamp))
                .put("key", getKey())
        if (this.size != 0L) {
            json.put("size", this.size)
        }
        if (!TextUtils.isEmpty(this.corId)) {
            json.put("corId", this.corId)
        }
        if (!TextUtils.isEmpty(this.message)) {
            // A non-empty message needs a non-null context or the !! throws; the text goes through
            // anonymizeName before it is written.
            json.put("message", anonymizeName(context!!, this.message!!))
        }
        if (this.statusCode != 0) {
            json.put("statusCode", this.statusCode)
        }
        if (this.similarEventsCount > 0) {
            json.put("similarEventsCount", this.similarEventsCount)
        }
        return json
    }


    /**
     * E.g. COMMITT_ERROR with status 409 gives "COMMITT_ERROR:409"; a zero status gives just the
     * type name.
     */
    fun getKey(): String {
        return if (statusCode == 0) type.name else type.name + ":" + statusCode
    }


    fun getTime(): Long {
        return timestamp
    }


    fun isFinished(): Boolean {
        return type == EventType.COMMITTED || type == EventType.SYNCRONIZED || type == EventType.PROCESSED
    }


    enum class EventType {
        ADDED,
        HASHED,
        PREPARED,
        PREPARED_ERROR,

        SYNCRONIZED,

        CREATED,
        CREATE_ERROR,
        RESUMED,
        RESUME_ERROR,
        COMMITTED,
        COMMITT_ERROR,

        PROCESSED,

        SEARCHED,
        SEARCH_ERROR,
        SEARCH_ERROR_SAME_NAME,
        SEARCH_ERROR_ALREADY_EXISTS,
        ERROR
    }
}
