package app.status

import android.content.Context
import app.media.Util
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.UploadTask
import logging.Logger

/**
 * Sends the WorkManager upload queues' progress to JavaScript: "BackupProgress" for the automatic
 * backup and "UploadProgress" for each finished manual upload.
 */
object BackupStatusReporter {
    private const val PROGRESS_THROTTLE_MS = 1_000L
    private var lastProgressTime = 0L

    private fun emit(context: Context, eventName: String, map: WritableMap) {
        try {
            val host = (context.applicationContext as ReactApplication).reactNativeHost
            host.reactInstanceManager.currentReactContext!!
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, map)
        } catch (e: Exception) {
            Logger.error("Upload", "React sendEvent exception ${e.message}")
        }
    }

    /**
     * The automatic backup's state: the thumbnail of the last upload, files left, files submitted,
     * files in the batch, and the flags for scanning, low battery, full device, paused, stopped
     * (access denied) and root folder not found. Sent at most once a second unless the queue is
     * empty, a scan runs or the battery is low.
     */
    fun report(
        context: Context,
        routeId: String?,
        numberOfAutoBackupFiles: Int,
        numberOfAlbumBackupFiles: Int,
        savedOnCloudBytes: Int,
        isInFuture: Boolean,
        isLowData: Boolean,
        isDeviceFull: Boolean,
        isLargeFile: Boolean,
        isStopped: Boolean,
        isRootNotFound: Boolean,
        isDeviceConnected: Boolean = true,
        isDeviceOffline: Boolean = false,
    ) {
        if (!AutoSettingsStore.getEnableBackupProgress(context)) return
        val now = System.currentTimeMillis()
        if (numberOfAutoBackupFiles != 0 && !isInFuture && !isLowData && now < lastProgressTime + PROGRESS_THROTTLE_MS) return
        val lowPower = isLowData || (numberOfAutoBackupFiles == 0 && Util.shouldSkipForBattery(context, true))
        lastProgressTime = now

        val map = Arguments.createMap()
        map.putBoolean("isDeviceConnected", isDeviceConnected)
        map.putBoolean("isDeviceOffline", isDeviceOffline)
        map.putBoolean("isDeviceSelected", true)
        map.putInt("ImagesLeft", numberOfAutoBackupFiles + numberOfAlbumBackupFiles)
        map.putInt("ImagesTotal", if (isLargeFile) 0 else savedOnCloudBytes)
        map.putBoolean("isCompleted", numberOfAutoBackupFiles == 0)
        map.putBoolean("isScanning", isInFuture)
        map.putBoolean("isLowPowerMode", lowPower)
        map.putBoolean("IsPaused", isLargeFile)
        map.putBoolean("isAccessDenied", isStopped)
        map.putBoolean("isRootNotFound", isRootNotFound)
        if (isDeviceFull) map.putBoolean("isDeviceFull", true)
        if (!routeId.isNullOrEmpty()) map.putString("ThumbnailFileId", routeId)
        emit(context, "BackupProgress", map)
    }

    /**
     * One manual upload's end: COMPLETE, or the error its HTTP status tells.
     */
    fun report(context: Context, success: Boolean, task: UploadTask) {
        val (type, code) = when {
            success -> "COMPLETE" to "UploadComplete"
            task.responseCode == 400 || task.responseCode == 404 -> "ERROR_404" to "FileNotFound"
            task.responseCode == 507 -> "ERROR_507" to "NotEnoughSpace"
            task.responseCode == 403 -> "ERROR_403" to "Forbidden"
            else -> "ERROR" to ""
        }
        val map = Arguments.createMap()
        map.putString("fileId", task.taskId)
        map.putString("folderId", task.targetFolderId)
        map.putString("type", type)
        if (code.isNotEmpty()) map.putString("messageCode", code)
        if (!task.fileGroupId.isNullOrEmpty()) map.putString("fileGroupId", task.fileGroupId)
        emit(context, "UploadProgress", map)
    }
}
