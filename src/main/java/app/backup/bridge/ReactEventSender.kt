/*
 * Pushes backup and upload status to JavaScript as BackupProgress and UploadProgress device
 * events. Both public methods build a WritableMap and pass it to emitEvent. emitEvent looks up the
 * current React context through the application and emits on RCTDeviceEventEmitter. BackupProgress
 * is throttled through lastProgressTime, which every caller of this object shares, while
 * UploadProgress is sent each time it is called.
 */
package app.backup.bridge

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.UploadItem
import logging.Logger
import app.camera.StorageUtils2
import app.camera.Pair2 as JobStatusPair
import java.util.Date

object ReactEventSender {
  // Minimum gap between consecutive BackupProgress throttled events, in ms.
  private const val PROGRESS_THROTTLE_MS = 1_000L

  /**
   * Time of the last emitted BackupProgress event; dropped events leave it unchanged.
   */
  private var lastProgressTime: Long = 0L

  /**
   * Any failure is logged and the event dropped, for example an application that is not a
   * ReactApplication, or a null current React context failing the cast.
   */
  private fun emitEvent(context: Context, eventName: String, map: WritableMap) {
    try {
      val appContext = context.applicationContext as ReactApplication
      val reactContext =
        appContext.reactNativeHost.reactInstanceManager.currentReactContext as ReactApplicationContext
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, map)
    } catch (e: Exception) {
      Logger.error("Upload", "React sendEvent exception ${e.message}")
    }
  }

  fun sendBackupProgress(
    context: Context?,
    thumbnailFileId: String?,
    imagesLeft: Int,
    imagesDownloading: Int,
    imagesTotal: Int,
    isScanning: Boolean,
    isLowPowerMode: Boolean,
    isDeviceFull: Boolean,
    isPaused: Boolean,
    isAccessDenied: Boolean,
    isRootNotFound: Boolean,
    isDeviceConnected: Boolean = true,
    isDeviceOffline: Boolean = false,
  ) {
    // Context must be non-null. With the progress flag off, nothing is sent and the throttle time
    // is not touched.
    if (!AutoSettingsPrefs.getEnableBackupProgress(context!!)) return
    val now = Date().time
    // Limit to one update per second unless the queue is empty, a scan is
    // running or low power mode is reported.
    val isFinalEvent = imagesLeft == 0
    // Example: with the last event at 5000 ms, a call at 5600 with 3 images left, not scanning and
    // not in low power mode, is dropped; a call at 6000 passes, since 6000 is not below 5000 +
    // 1000.
    if (!isFinalEvent && !isScanning && !isLowPowerMode &&
      now < lastProgressTime + PROGRESS_THROTTLE_MS) {
      return
    }

    // Re-check the battery state once the queue is empty.
    var resolvedLowPowerMode = isLowPowerMode
    if (imagesLeft == 0 && !isLowPowerMode) {
      resolvedLowPowerMode = StorageUtils2.isBatteryCritical(context, true)
    }

    lastProgressTime = now

    // ImagesLeft adds the downloading items, while isCompleted looks only at imagesLeft, so 0 left
    // and 2 downloading gives ImagesLeft 2 with isCompleted true; a paused state reports
    // ImagesTotal as 0.
    val map = Arguments.createMap()
    map.putBoolean("isDeviceConnected", isDeviceConnected)
    map.putBoolean("isDeviceOffline", isDeviceOffline)
    map.putBoolean("isDeviceSelected", true)
    // Number of items still to be backed up
    map.putInt("ImagesLeft", imagesLeft + imagesDownloading)
    // Total number of items selected for backup
    map.putInt("ImagesTotal", if (isPaused) 0 else imagesTotal)
    // Indicates that no files remain to be backed up
    map.putBoolean("isCompleted", imagesLeft == 0)
    map.putBoolean("isScanning", isScanning)
    map.putBoolean("isLowPowerMode", resolvedLowPowerMode)
    map.putBoolean("IsPaused", isPaused)
    map.putBoolean("isAccessDenied", isAccessDenied)
    map.putBoolean("isRootNotFound", isRootNotFound)
    // isDeviceFull and ThumbnailFileId are put only when true or non-empty; otherwise the key is
    // missing on the JS side.
    if (isDeviceFull) map.putBoolean("isDeviceFull", isDeviceFull)
    if (!thumbnailFileId.isNullOrEmpty()) {
      map.putString("ThumbnailFileId", thumbnailFileId)
    }
    emitEvent(context, "BackupProgress", map)
  }

  fun sendUploadProgress(context: Context, success: Boolean, params: UploadItem) {
    // The failure type comes from params.retryCount: 400 and 404 map to ERROR_404/FileNotFound,
    // 507 to ERROR_507, 403 to ERROR_403, and any other value to ERROR with an empty message code.
    val status = if (success) {
      JobStatusPair("COMPLETE", "UploadComplete")
    } else {
      when (params.retryCount) {
        400, 404 -> JobStatusPair("ERROR_404", "FileNotFound")
        507 -> JobStatusPair("ERROR_507", "NotEnoughSpace")
        403 -> JobStatusPair("ERROR_403", "Forbidden")
        else -> JobStatusPair("ERROR", "")
      }
    }
    val map = Arguments.createMap()
    map.putString("fileId", params.taskId)
    map.putString("folderId", params.targetFolderId)
    map.putString("type", status.first)
    // An empty message code and an empty fileGroupId are left out of the map.
    if (status.second != "") {
      map.putString("messageCode", status.second)
    }
    val fileGroupId = params.fileGroupId
    if (fileGroupId != "")
      map.putString("fileGroupId", fileGroupId)
    emitEvent(context, "UploadProgress", map)
  }
}
