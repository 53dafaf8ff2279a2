/*
 * Turns calls arriving from React Native, with ReadableMap, ReadableArray and Promise arguments,
 * into changes in the native backup and upload code. Most methods write values into
 * AutoSettingsPrefs. Others start or stop AutoBackupService, or forward to the shared singletons
 * ManualUploadManager, AutoBackupService2, UploadRouteManager, UploadJobManager and
 * UploadAlarmScheduler, or to StorageUtils2 helpers. The class keeps no state beyond the Context,
 * so each effect lasts in the preferences or in those singletons. Methods taking a Promise pass it
 * on unchanged and leave resolving it to the called helper.
 */
package app.backup.bridge

import android.content.Context
import android.content.Intent
import app.autobackup.AutoBackupService2
import app.autobackup.ManualUploadManager2 as ManualUploadManager
import app.camera.FileHashUtils
import app.camera.StorageUtils2
import app.upload.alarm.UploadAlarmScheduler
import auth.token.TokenStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.service.AutoBackupService
import com.selrovik.keystone.android.upload.upload.enums.AutoBackupServiceExtra
import upload.UploadJobManager
import upload2.UploadRouteManager

class BackupBridge(private val context: Context) {

  private fun stopBackupService() {
    context.stopService(Intent(context, AutoBackupService::class.java))
  }

  /**
   * Counts the manual-upload queue for the device ID stored by setDeviceId, then calls
   * clearUploads for that same ID; the count is read first, so the returned number is the size
   * before clearing.
   */
  fun getPendingUploadCount(): Int {
    val queue = ManualUploadManager.getInstance(context)
    val deviceId = AutoSettingsPrefs.getManualUploadDeviceId(context)
    val count = queue.getUploadCount(deviceId)
    queue.clearUploads(false, deviceId)
    return count
  }

  /**
   * The backup-progress flag is set to true on both paths, so sendBackupProgress can emit whether
   * backup is turned on or off. Disabling resets the cached device ID and the access-denied and
   * root-not-found flags on AutoBackupService2, and cancels the upload alarm before stopping the
   * service.
   */
  fun setBackupEnabled(enabled: Boolean) {
    AutoSettingsPrefs.setEnableBackup(enabled, context)
    AutoSettingsPrefs.setEnableBackupProgress(true, context)

    if (enabled) {
      StorageUtils2.startServiceOnMainThread(context)
    } else {
      val backupService = AutoBackupService2.getInstance(context)
      backupService.clearCachedDeviceId()
      backupService.setAccessDenied(false)
      backupService.setRootNotFound(false)
      UploadAlarmScheduler.getInstance(context).cancelAlarm()
      stopBackupService()
    }
  }

  /**
   * Stores the cellular flag first, so UploadJobManager refreshes its network state against the
   * new value.
   */
  fun updateBackupMode(enabled: Boolean) {
    AutoSettingsPrefs.setEnableCellular(enabled, context)
    UploadJobManager.getInstance(context).refreshNetworkState(context)
  }

  /**
   * A null from getString leaves the stored setting as it was.
   */
  fun applyConfiguration(map: ReadableMap, deviceInfo: ReadableMap) {
    // The presence of auth0Domain alone turns Auth0 login on; the domain itself is stored only
    // when its value is non-null.
    if (map.hasKey("auth0Domain")) {
      AutoSettingsPrefs.setAuth0Login(true, context)
      map.getString("auth0Domain")?.let { AutoSettingsPrefs.setAuthDomain(it, context) }
    } else {
      AutoSettingsPrefs.setAuth0Login(false, context)
    }

    map.getString("authUrl")?.let { AutoSettingsPrefs.setAuthUrl(it, context) }
    map.getString("clientId")?.let { AutoSettingsPrefs.setClientId(it, context) }
    map.getString("userID")?.let {
      AutoSettingsPrefs.setUserId(it, context)
    }
    map.getString("deviceServiceUrl")?.let {
      AutoSettingsPrefs.setDeviceServiceUrl(it, context)
    }
    map.getString("refreshToken")?.let { TokenStore.saveRefreshToken(it, context) }
    map.getString("configServiceUrl")?.let {
      AutoSettingsPrefs.setConfigServiceUrl(it, context)
    }
    map.getString("deviceNetworkUrl")?.let {
      AutoSettingsPrefs.setDeviceNetworkUrl(it, context)
    }
    // Read without a hasKey check, unlike buildNumber below, so the map is expected to carry
    // isDeviceHashSupported.
    AutoSettingsPrefs.setDeviceHashSupported(map.getBoolean("isDeviceHashSupported"), context)

    deviceInfo.getString("uniqueId")?.let { AutoSettingsPrefs.setDeviceIdentifier(it, context) }
    deviceInfo.getString("manufacturer")?.let { AutoSettingsPrefs.setManufacturer(it, context) }
    deviceInfo.getString("model")?.let { AutoSettingsPrefs.setDeviceModel(it, context) }
    deviceInfo.getString("deviceOs")?.let { AutoSettingsPrefs.setDeviceOs(it, context) }
    deviceInfo.getString("systemVersion")?.let { AutoSettingsPrefs.setSystemVersion(it, context) }
    // Guarded against both a missing and a null buildNumber; the int is stored as text, e.g. 1234
    // becomes "1234".
    if (deviceInfo.hasKey("buildNumber") && !deviceInfo.isNull("buildNumber")) {
      val buildNum = deviceInfo.getInt("buildNumber")
      AutoSettingsPrefs.setAppBuildNumber(buildNum.toString(), context)
    }
    deviceInfo.getString("appVersion")?.let {
      AutoSettingsPrefs.setAppVersionNumber(it, context)
    }
  }

  /**
   * Asks the service to stop before blanking the account, URL and device settings; the upload
   * routes are reset next and the stored tokens are cleared last.
   */
  fun resetSettings() {
    stopBackupService()

    AutoSettingsPrefs.setEnableBackup(false, context)
    AutoSettingsPrefs.setAuthDomain("", context)
    AutoSettingsPrefs.setAuthUrl("", context)
    AutoSettingsPrefs.setClientId("", context)
    AutoSettingsPrefs.setUserId("", context)
    AutoSettingsPrefs.setDeviceServiceUrl("", context)
    AutoSettingsPrefs.setEnableCellular(false, context)
    AutoSettingsPrefs.setUserId("", context)
    AutoSettingsPrefs.setAutobackupRootFolderId("", context)
    AutoSettingsPrefs.setAutobackupDeviceId("", context)
    AutoSettingsPrefs.setManualUploadDeviceId("", context)
    AutoSettingsPrefs.setStoppedNotificationTime(0L, context)
    AutoSettingsPrefs.setNotFoundNotificationTime(0L, context)

    val connection = UploadRouteManager.getInstance(context)
    // Reset once with the first argument true and once with false; setDeviceId resets only the
    // false one.
    connection.resetRoute(true, true)
    connection.resetRoute(false, true)

    TokenStore.clearTokens(context)
  }

  /**
   * Does nothing unless backup is enabled; otherwise it starts the service with the
   * RESTART_AUTOBACKUP extra set, unlike setBackupEnabled, which starts it without an intent.
   */
  fun restartAutoBackup() {
    if (AutoSettingsPrefs.getEnableBackup(context)) {
      val intent = Intent(context, AutoBackupService::class.java)
      intent.putExtra(AutoBackupServiceExtra.RESTART_AUTOBACKUP.name, true)
      StorageUtils2.startServiceOnMainThread(context, intent)
    }
  }

  /**
   * The previous ID is read before it is overwritten so a change can be detected below; both
   * notification times are also reset to zero.
   */
  fun setBackupDevice(deviceId: String, rootFolderId: String) {
    val previousId = AutoSettingsPrefs.getAutobackupDeviceId(context)
    AutoSettingsPrefs.setAutobackupDeviceId(deviceId, context)
    AutoSettingsPrefs.setAutobackupRootFolderId(rootFolderId, context)
    AutoSettingsPrefs.setStoppedNotificationTime(0L, context)
    AutoSettingsPrefs.setNotFoundNotificationTime(0L, context)

    // Restart when backup is enabled and the device changed, or when the root folder check fails.
    val enableBackup = AutoSettingsPrefs.getEnableBackup(context)
    // The comparison ignores case: with backup enabled, a previous "ABC" and a new "abc" cause no
    // restart unless isRootFolder returns false, and a false isRootFolder restarts even with
    // backup disabled.
    if ((enableBackup && !deviceId.equals(previousId, ignoreCase = true)) ||
        !StorageUtils2.isRootFolder(rootFolderId)) {
      StorageUtils2.restartAutoBackup(context, deviceId)
    }
  }

  /**
   * Stores the ID that getPendingUploadCount reads, and resets only the route selected by false.
   */
  fun setDeviceId(deviceId: String) {
    AutoSettingsPrefs.setManualUploadDeviceId(deviceId, context)
    UploadRouteManager.getInstance(context).resetRoute(false, true)
  }

  fun setNotificationText(map: ReadableMap) {
    map.getString("notificationTitle")?.let { AutoSettingsPrefs.setNotificationTitleName(it, context) }
    map.getString("stoppedNotificationTitle")?.let { AutoSettingsPrefs.setStoppedNotificationTitle(it, context) }
    map.getString("stoppedNotificationBody")?.let { AutoSettingsPrefs.setStoppedNotificationBody(it, context) }
    map.getString("stoppedManualNotificationTitle")?.let { AutoSettingsPrefs.setStoppedManualNotificationTitle(it, context) }
    map.getString("stoppedManualNotificationBody")?.let { AutoSettingsPrefs.setStoppedManualNotificationBody(it, context) }
    map.getString("stoppedNotificationOk")?.let { AutoSettingsPrefs.setStoppedNotificationOk(it, context) }
    map.getString("rootNotFoundNotificationTitle")?.let { AutoSettingsPrefs.setNotFoundNotificationTitle(it, context) }
    map.getString("rootNotFoundNotificationBody")?.let { AutoSettingsPrefs.setNotFoundNotificationBody(it, context) }
  }

  fun cancelFiles(fileIds: ReadableArray) {
    ManualUploadManager.getInstance(context).cancelUpload(fileIds)
  }

  /**
   * Writes the same backup-progress flag that setBackupEnabled sets to true and that
   * sendBackupProgress checks before emitting.
   */
  fun setUploadOverCellular(enabled: Boolean) {
    AutoSettingsPrefs.setEnableBackupProgress(enabled, context)
  }

  fun getBackupStatus(promise: Promise) {
    StorageUtils2.getStorageInfo(context, promise)
  }

  fun getStorageInfo(promise: Promise) {
    StorageUtils2.getAutoBackupFolders(context, promise)
  }

  fun getRemoteFolders(promise: Promise) {
    AutoBackupService2.getInstance(context).getUploadStatus(context, promise)
  }

  fun getUploadedFiles(promise: Promise) {
    ManualUploadManager.getInstance(context).listUploads(promise)
  }

  fun lookupFileByHash(hash: String, promise: Promise) {
    FileHashUtils.getFileByHash(context, hash, true, promise)
  }

  fun triggerSync() {
    StorageUtils2.reloadOnUiThread(context)
  }

  fun setAutoUploadEnabled(enabled: Boolean) {
    AutoSettingsPrefs.setAppBackground(enabled, context)
  }

  /**
   * Converts the JS array to an ArrayList before storing it as the folder list.
   */
  fun setCameraFolders(cameraBackUpFolders: ReadableArray) {
    AutoSettingsPrefs.setFolders(
      context,
      cameraBackUpFolders.toArrayList(),
    )
  }

  /**
   * Hands the files to enqueueFiles on the manual upload manager; an InterruptedException from
   * there reaches the caller.
   */
  @Throws(InterruptedException::class)
  fun deleteFiles(files: ReadableArray) {
    ManualUploadManager.getInstance(context).enqueueFiles(files)
  }

  fun setBackgroundSync(enabled: Boolean) {
    AutoSettingsPrefs.setSumologEnabled(enabled, context)
  }
}
