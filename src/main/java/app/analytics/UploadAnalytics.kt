/*
 * Relays reports from the WorkManager upload engine to the single AnalyticsTracker given to
 * setAnalytics. Each reporting method forwards to one tracker call, and the safe call makes every
 * report a no-op while no tracker is set. The event methods fall into two groups by the failed
 * flag they pass to logUploadEvent: logEvent, logSuccess and logPrepared pass false, while
 * logFailure, logPreparedError and trackEvent pass true. The completion methods store a context so
 * that trackDetails and endSession, which take none, can flush logs later. A flush before any
 * completion does nothing.
 */
package app.analytics

import android.content.Context
import app.tracking.AnalyticsTracker
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.LocalyticsActionType
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.enums.DeviceType

/**
 * What the WorkManager upload engine reports, forwarded to the analytics set at start. Until then
 * every report is dropped.
 */
object UploadAnalytics {
    private var analytics: AnalyticsTracker? = null

    /** The context of the last completion, for the flushes that come after it without one. */
    private var lastContext: Context? = null

    /**
     * Replaces any earlier tracker. Reports made before the first call are dropped and are never
     * replayed.
     */
    fun setAnalytics(analytics: AnalyticsTracker) {
        this.analytics = analytics
    }

    /** True when the user's data is hashed, so messages leave out file details. */
    fun hideDetails(context: Context): Boolean = !AutoSettingsStore.getPipHash(context).isNullOrEmpty()

    /**
     * Gives the same answer as hideDetails: true exactly when a hash is stored.
     */
    fun isDebugEnabled(context: Context): Boolean = hideDetails(context)

    fun logEvent(context: Context, task: UploadTask, event: UploadEvent) {
        analytics?.logUploadEvent(context, task, event, false)
    }

    fun logSuccess(context: Context, task: UploadTask, event: UploadEvent) = logEvent(context, task, event)

    fun logPrepared(context: Context, task: UploadTask, event: UploadEvent) = logEvent(context, task, event)

    fun logFailure(context: Context, task: UploadTask, event: UploadEvent) {
        analytics?.logUploadEvent(context, task, event, true)
    }

    fun logPreparedError(context: Context, task: UploadTask, event: UploadEvent) = logFailure(context, task, event)

    fun trackEvent(context: Context, task: UploadTask, event: UploadEvent) = logFailure(context, task, event)

    fun logEvent(context: Context, operation: String, details: String, task: UploadTask) {
        analytics?.logOperation(context, operation, details, task)
    }

    fun sendError(context: Context, operation: SumoLogicMessage, message: String) {
        analytics?.logError(context, operation, message)
    }

    fun trackUploadStart(
        context: Context, operation: String, details: String, corId: String?,
        sessionId: String, sessionCount: Int, isAutoUpload: Boolean, deviceType: DeviceType
    ) {
        // A null correlation id is sent as an empty string, because the tracker's parameter does
        // not accept null.
        analytics?.logUploadStart(context, operation, details, corId ?: "", sessionId, sessionCount, isAutoUpload, deviceType)
    }

    fun trackStats(params: LocalyticsParams) {
        analytics?.trackEvent(LocalyticsActionType.START_MANUAL_UPLOAD, params)
    }

    fun trackScan(params: LocalyticsParams) {
        analytics?.trackEvent(LocalyticsActionType.START_AUTO_UPLOAD, params)
    }

    fun trackCompletion(context: Context, task: UploadTask) {
        // Stores the application context rather than the caller's, so this object never holds a
        // short-lived component that was passed in.
        lastContext = context.applicationContext
        analytics?.trackCompletion(false, task)
    }

    fun trackBackupComplete(context: Context, task: UploadTask) {
        lastContext = context.applicationContext
        analytics?.trackCompletion(true, task)
    }

    fun trackDetails(task: UploadTask) {
        lastContext?.let { analytics?.flushLogs(it, task) }
    }

    fun endSession(task: UploadTask) = trackDetails(task)
}
