package app.upload.analytics

import analytics.AnalyticsUtil
import analytics2.AnalyticsTracker as AnalyticsHelper
import android.content.Context
import app.backup.bridge.UploadCallbacks
import app.tracking.AnalyticsTracker
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.LocalyticsActionType
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.TransferCounters
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import org.json.JSONObject

/**
 * The app's analytics, made at start: forwards each upload callback of the job-queue engine to
 * SumoMessages or AnalyticsHelper, and each report of the WorkManager engine to AnalyticsUtil or
 * AnalyticsHelper, and keeps no state.
 */
class AnalyticsLogger : UploadCallbacks, AnalyticsTracker {
    /**
     * A null extraDetails is sent as an empty string.
     */
    override fun notifyBackupStarted(context: Context, operation: String, details: String, extraDetails: String?, sessionId: String, count: Int, enabled: Boolean, deviceType: DeviceType)
        = SumoMessages.sendTypedEvent(context, operation, details, extraDetails ?: "", sessionId, count, enabled, deviceType)

    /**
     * The three values are passed through unchanged.
     */
    override fun notifyStorageStatus(availableImageSpace: Boolean, isSdCardAvailable: Long, isBatteryLow: Boolean)
        = AnalyticsHelper.recordUploadedFile(availableImageSpace, isSdCardAvailable, isBatteryLow)

    /**
     * This and clearPendingUploads both take the counters with AnalyticsHelper.snapshotAndReset;
     * only the flag differs, true here and false there. The job-queue engine names no task here.
     */
    override fun notifyBackupCancelled()
        = AnalyticsHelper.trackEvent(LocalyticsActionType.FINISH_AUTO_UPLOAD, AnalyticsHelper.snapshotAndReset(true, UploadTask()))

    /**
     * The counters are passed as the event parameters, as in handleDeviceRemoved: the files to
     * upload are the total, the files scanned and skipped go in the photo and video counts (as the
     * WorkManager engine counts them), and done tells a camera upload.
     */
    override fun notifyDeviceUpdate(params: TransferCounters)
        = AnalyticsHelper.trackEvent(LocalyticsActionType.START_AUTO_UPLOAD, params.toParams())

    override fun sendAnalyticsJson(context: Context, details: JSONObject, sessionId: String, deviceId: String)
        = SumoMessages.sendAutoBackupPrepared(context, details, sessionId, deviceId)

    /**
     * context may be null and is passed on as is, as in reportUploadFailure.
     */
    override fun reportUploadEvent(context: Context?, params: UploadItem, uploadEvent: UploadEvent)
        = SumoMessages.sendTransferStatistic(context, params, uploadEvent)

    override fun clearPendingUploads()
        = AnalyticsHelper.trackEvent(LocalyticsActionType.FINISH_MANUAL_UPLOAD, AnalyticsHelper.snapshotAndReset(false, UploadTask()))

    override fun sendSumoLogicMessage(context: Context, operation: SumoLogicMessage, message: String)
        = SumoMessages.sendAutoBackupMessage(context, operation, message)

    override fun onFileUploaded(context: Context, params: UploadItem)
        = SumoMessages.sendUploadSummary(context, params)

    override fun reportUploadFailure(context: Context?, params: UploadItem, uploadEvent: UploadEvent)
        = SumoMessages.sendTransferErrors(context, params, uploadEvent)

    override fun handleDeviceRemoved(params: TransferCounters)
        = AnalyticsHelper.trackEvent(LocalyticsActionType.START_MANUAL_UPLOAD, params.toParams())

    override fun notifyFileUploadError(context: Context, operation: String, details: String, params: UploadItem)
        = SumoMessages.sendEvent(context, operation, details, params)

    private fun TransferCounters.toParams() = LocalyticsParams(uploadedCount, totalCount, skippedCount, bytes, done)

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

    override fun trackEvent(type: LocalyticsActionType, params: LocalyticsParams) = AnalyticsHelper.trackEvent(type, params)

    override fun trackCompletion(isAutoUpload: Boolean, task: UploadTask) = AnalyticsHelper.trackEvent(
        if (isAutoUpload) LocalyticsActionType.FINISH_AUTO_UPLOAD else LocalyticsActionType.FINISH_MANUAL_UPLOAD,
        AnalyticsHelper.snapshotAndReset(isAutoUpload, task)
    )
}
