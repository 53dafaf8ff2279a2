/*
 * Declares the callbacks that the upload code calls for backup start and cancellation, per-file
 * success and errors, storage status, device updates and analytics messages. The interface holds
 * no state and no default bodies, so each call's effect rests on the implementation.
 * reportUploadFailure and reportUploadEvent accept a null Context, and several other methods take
 * none.
 */
package app.backup.bridge

import android.content.Context
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.TransferCounters
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import org.json.JSONObject

interface UploadCallbacks {
    /**
     * rootFolderId is the only nullable parameter here.
     */
    fun notifyBackupStarted(
        context: Context,
        userId: String,
        deviceId: String,
        rootFolderId: String?,
        folderId: String,
        queueSize: Int,
        forceLowPowerMode: Boolean,
        deviceType: DeviceType
    )
    fun onFileUploaded(context: Context, uploadItem: UploadItem)
    fun notifyBackupCancelled()
    fun notifyStorageStatus(status: Boolean, status2: Long, status3: Boolean)
    fun clearPendingUploads()
    fun notifyFileUploadError(context: Context, message: String, message2: String, uploadItem: UploadItem)
    fun handleDeviceRemoved(counters: TransferCounters)
    fun sendSumoLogicMessage(context: Context, message: SumoLogicMessage, deviceId: String)
    fun sendAnalyticsJson(context: Context, json: JSONObject, deviceId: String, folderId: String)
    fun reportUploadFailure(context: Context?, uploadItem: UploadItem, event: UploadEvent)
    fun reportUploadEvent(context: Context?, uploadItem: UploadItem, event: UploadEvent)
    fun notifyDeviceUpdate(counters: TransferCounters)
}
