package analytics

import analytics2.AnalyticsTracker as Localytics
import android.content.Context
import app.tracking.AnalyticsTracker
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.LocalyticsActionType
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.enums.DeviceType

/**
 * The app's analytics for the WorkManager upload engine, made at start: upload logs and messages
 * go to Sumo through AnalyticsUtil, upload events to Localytics through the tracker.
 */
class UploadAnalytics : AnalyticsTracker {
    override fun logUploadEvent(context: Context, task: UploadTask, event: UploadEvent, failed: Boolean) =
        if (failed) AnalyticsUtil.addFailedUploadLog(context, task, event) else AnalyticsUtil.addUploadLog(context, task, event)

    override fun logOperation(context: Context, operation: String, details: String, task: UploadTask) =
        AnalyticsUtil.logOperationWithParams(context, operation, details, task)

    override fun logUploadStart(
        context: Context, operation: String, details: String, corId: String,
        sessionId: String, sessionCount: Int, isAutoUpload: Boolean, deviceType: DeviceType
    ) = AnalyticsUtil.logOperationWithType(context, operation, details, corId, sessionId, sessionCount, isAutoUpload, deviceType)

    override fun logError(context: Context, operation: SumoLogicMessage, message: String) =
        AnalyticsUtil.logOperationAndroidA(context, operation, message)

    override fun flushLogs(context: Context, task: UploadTask) = AnalyticsUtil.flushLogs(context, task)

    override fun trackEvent(type: LocalyticsActionType, params: LocalyticsParams) = Localytics.trackEvent(type, params)

    override fun trackCompletion(isAutoUpload: Boolean, task: UploadTask) = Localytics.trackEvent(
        if (isAutoUpload) LocalyticsActionType.FINISH_AUTO_UPLOAD else LocalyticsActionType.FINISH_MANUAL_UPLOAD,
        Localytics.snapshotAndReset(isAutoUpload, task)
    )
}
