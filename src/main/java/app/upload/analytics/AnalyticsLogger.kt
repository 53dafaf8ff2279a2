package app.upload.analytics

import android.content.Context
import app.backup.bridge.UploadCallbacks
import app.upload.localytics.AnalyticsHelper
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.LocalyticsActionType
import com.selrovik.keystone.android.upload.model.TransferCounters
import com.selrovik.keystone.android.upload.model.UploadParams
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import org.json.JSONObject

/**
 * Forwards each upload callback to SumoMessages or AnalyticsHelper and keeps no state.
 */
class AnalyticsLogger : UploadCallbacks {
    /**
     * A null extraDetails is sent as an empty string.
     */
    override fun reportDeviceTotal(context: Context, operation: String, details: String, extraDetails: String?, sessionId: String, count: Int, enabled: Boolean, deviceType: DeviceType)
        = SumoMessages.sendDeviceOperation(context, operation, details, extraDetails ?: "", sessionId, count, enabled, deviceType)

    /**
     * The three values are passed through unchanged.
     */
    override fun handleFreeSpace(availableImageSpace: Boolean, isSdCardAvailable: Long, isBatteryLow: Boolean)
        = AnalyticsHelper.reportFreeSpace(availableImageSpace, isSdCardAvailable, isBatteryLow)

    /**
     * This and clearCounterValues both build params with AnalyticsHelper.createParams; only the
     * flag differs, true here and false there.
     */
    override fun handlePauseBackup()
        = AnalyticsHelper.tagEvent(LocalyticsActionType.FINISH_AUTO_UPLOAD, AnalyticsHelper.createParams(true))

    /**
     * The counters are passed directly as the event parameters, as in handleSessionEnd.
     */
    override fun logStats(params: TransferCounters)
        = AnalyticsHelper.tagEvent(LocalyticsActionType.START_AUTO_UPLOAD, params)

    override fun logBackupJson(context: Context, details: JSONObject, sessionId: String, deviceId: String)
        = SumoMessages.sendJsonDetails(context, details, sessionId, deviceId)

    /**
     * context may be null and is passed on as is, as in logUploadError.
     */
    override fun logTransferEvent(context: Context?, params: UploadParams, uploadEvent: UploadEvent)
        = SumoMessages.sendTransferEvent(context, params, uploadEvent)

    override fun clearCounterValues()
        = AnalyticsHelper.tagEvent(LocalyticsActionType.FINISH_MANUAL_UPLOAD, AnalyticsHelper.createParams(false))

    override fun logSumoMessage(context: Context, operation: SumoLogicMessage, message: String)
        = SumoMessages.sendMessage(context, operation, message)

    override fun logFileCompleted(context: Context, params: UploadParams)
        = SumoMessages.sendFileCompleted(context, params)

    override fun logUploadError(context: Context?, params: UploadParams, uploadEvent: UploadEvent)
        = SumoMessages.sendUploadError(context, params, uploadEvent)

    override fun handleSessionEnd(params: TransferCounters)
        = AnalyticsHelper.tagEvent(LocalyticsActionType.START_MANUAL_UPLOAD, params)

    override fun sendErrorMessage(context: Context, operation: String, details: String, params: UploadParams)
        = SumoMessages.sendErrorMessage(context, operation, details, params)

}
