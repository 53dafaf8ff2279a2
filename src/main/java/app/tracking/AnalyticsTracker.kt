/*
 * The single contract both upload engines report through. The UploadCallbacks it extends serve the
 * job-queue engine, and the members declared here are the calls UploadAnalytics makes for the
 * WorkManager engine.
 */
package app.tracking

import android.content.Context
import app.backup.bridge.UploadCallbacks
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.LocalyticsActionType
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.enums.DeviceType

/**
 * Where the upload engines' analytics go, handed at start to the job-queue engine's
 * AnalyticsReporter (its callbacks) and to app.analytics.UploadAnalytics for the WorkManager
 * engine (the members below): the Sumo upload logs and messages, and the Localytics upload events.
 */
interface AnalyticsTracker : UploadCallbacks {
    /**
     * failed selects the failure path. UploadAnalytics passes true from logFailure,
     * logPreparedError and trackEvent, and false from its other event methods.
     */
    fun logUploadEvent(context: Context, task: UploadTask, event: UploadEvent, failed: Boolean)

    fun logOperation(context: Context, operation: String, details: String, task: UploadTask)

    fun logUploadStart(
        context: Context, operation: String, details: String, corId: String,
        sessionId: String, sessionCount: Int, isAutoUpload: Boolean, deviceType: DeviceType
    )

    fun logError(context: Context, operation: SumoLogicMessage, message: String)

    /**
     * UploadAnalytics calls this only after a completion, using the application context that the
     * completion stored.
     */
    fun flushLogs(context: Context, task: UploadTask)

    fun trackEvent(type: LocalyticsActionType, params: LocalyticsParams)

    /**
     * isAutoUpload is true when called from trackBackupComplete and false when called from
     * trackCompletion.
     */
    fun trackCompletion(isAutoUpload: Boolean, task: UploadTask)
}
