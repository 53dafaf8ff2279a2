/*
 * Serializes route selection for uploads and copies the chosen device details into each upload
 * task. Manual and auto-backup uploads use separate preference stores and route selectors, chosen
 * by the task's auto-upload flag, so their routes do not affect each other. scheduleRouteUpdate
 * holds the mutex for the whole selection. It retries once after clearing the stored routes and
 * throws RouteNotFoundException if both attempts fail.
 */
package upload2

import android.content.Context
import app.media.Util
import app.upload.data.RestSdkWrapper
import app.autobackup.LazyValue as SingletonHolder
import app.upload.error.RouteNotFoundException
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.connection.ConnectionPreferences
import com.selrovik.keystone.android.upload.upload.connection.RouteType
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import kotlinx.coroutines.sync.Mutex

class UploadRouteManager private constructor(context: Context) {
  private val manualSettings = ConnectionPreferences(context, "MANUAL_UPLOAD_SETTINGS")
  private val autoBackupSettings = ConnectionPreferences(context, "AUTO_BACKUP_SETTINGS")
  private val mutex = Mutex()
  private val manualRouteSelector: RouteSelector
  private val autoBackupRouteSelector: RouteSelector

  fun scheduleRouteUpdate(params: UploadTask) {
    Util.runBlockingOperation(mutex) {
      val persistentWrapper = connectionFor(params.isAutoUpload)

      // if the device has changed update the entries
      if (!params.isAutoUpload) {
        // currentHost stores the device id; on the first call it is null, so only a change between
        // two known devices resets the connection.
        val prevDeviceAddress = persistentWrapper.currentHost
        val deviceId = params.deviceId
        persistentWrapper.currentHost = deviceId
        if (prevDeviceAddress != null && prevDeviceAddress != deviceId) {
          // if the device is changed then reset and search again
          resetConnection(persistentWrapper, true)
        }
      }

      // select the route
      val selector = pickSelector(params.isAutoUpload)
      // The first attempt may reuse stored routes; if it finds none, everything is cleared and the
      // second attempt starts from empty stored addresses.
      var newRoute = selector.chooseRoute(params)

      // no route
      if (newRoute == RouteType.NO_ROUTE) {
        resetConnection(persistentWrapper, true)
        newRoute = selector.chooseRoute(params)
        if (newRoute == RouteType.NO_ROUTE) {
          throw RouteNotFoundException()
        }
      }

      // copy the connection details to the upload task
      params
          .setDeviceURL(persistentWrapper.deviceUrl)
          .setDeviceType(persistentWrapper.deviceType)
          .setDeviceApiVersion(persistentWrapper.deviceApiVersion)
          .setDeviceFirmware(persistentWrapper.deviceFirmware)
    }
  }

  fun connectionFor(isAutoBackup: Boolean): ConnectionPreferences {
    return if (isAutoBackup) autoBackupSettings else manualSettings
  }

  private fun pickSelector(isAutoBackup: Boolean): RouteSelector {
    return if (isAutoBackup) autoBackupRouteSelector else manualRouteSelector
  }

  /**
   * Clears the route and all its addresses. Setting networkType to -1 makes the next chooseRoute
   * see a changed network type whenever Wi-Fi or cellular is active, which forces a full
   * selection.
   */
  private fun resetConnection(connection: ConnectionPreferences, flushDeviceType: Boolean) {
    if (flushDeviceType) {
      connection.deviceType = DeviceType.getDefault()
    }
    connection.routeType = RouteType.NO_ROUTE
    connection.deviceUrl = ""
    connection.localSsid = ""
    connection.setRouteValue(RouteType.INTERNAL_DNS, "")
    connection.setRouteValue(RouteType.INTERNAL, "")
    connection.setRouteValue(RouteType.PF, "")
    connection.setRouteValue(RouteType.RELAY, "")
    connection.networkType = -1
  }

  fun resetRoute(isAutoBackup: Boolean, flushDeviceType: Boolean) {
    resetConnection(connectionFor(isAutoBackup), flushDeviceType)
  }

  companion object : SingletonHolder<UploadRouteManager, Context>(
      ::UploadRouteManager
  )

  // create the route selectors, sharing one REST wrapper
  init {
    /**
     * Runs after the settings properties are initialized, because initializers run in declaration
     * order; both selectors share one RestSdkWrapper.
     */
    val restWrapper = RestSdkWrapper()
    manualRouteSelector = RouteSelector(context, restWrapper, manualSettings)
    autoBackupRouteSelector = RouteSelector(context, restWrapper, autoBackupSettings)
  }

}
