/*
 * Collects device, network, settings and upload-queue state and hands it to Analytics in one of
 * two ways. The first is a LogInfo record (logOperation*, logOperationWithType), which is passed
 * to Analytics.handleLogInfo. The second is a ready JSON string passed to
 * Analytics.sendLogDirectly, used by the upload report methods, flushLogs and logStatistics.
 * LogInfo records are built by upload or logOperationWithParams only when the sumolog setting is
 * on and the hashed user id is non-empty; applyCounts then writes queue counts into the record
 * before it is handed on. The direct-JSON paths share one envelope (timestamp, msgid, hashed
 * userId, session, phone, app, network, uploadManager, counts, device, message) assembled from the
 * create* helpers, which return an empty JSONObject instead of throwing. Message ids carry an
 * "ANDROID_A: " prefix for auto-upload and "ANDROID_M: " for manual.
 */
package analytics

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.connection.RouteType
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import com.selrovik.keystone.android.upload.upload.enums.NetworkRate

import app.auth.TokenStore
import logging.Logger
import kotlin.math.round
import app.camera.Pair2 as LongPair
import app.media.ProjectTypeProvider
import app.media.Util
import app.upload.AutoBackupUploadManager
import app.upload.BaseUploadQueue
import app.upload.ManualUploadManager
import app.upload.analytics.ConnectionInfo as FileInfo
import app.upload.analytics.SystemInfo as DeviceInfo
import upload2.UploadRouteManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AnalyticsUtil {

    /**
     * Reports an operation with no file, correlation or session data: an empty FileInfo, empty
     * corId and sessionId, a session count of 0 and a null device type.
     */
    private fun send(context: Context, operation: String, details: String, isAutoBackup: Boolean) {
        upload(context, operation, details,
            FileInfo(), "", "", 0, isAutoBackup, null)
    }

    /**
     * Overwrites retries with the pending job count and attempts with the task count from
     * getPendingAndTasks. Both upload and logOperationWithParams call it after building LogInfo
     * and before Analytics.handleLogInfo, so the record passed on carries the current queue
     * counts.
     */
    private fun applyCounts(context: Context, logInfo: LogInfo){
        var counts = getPendingAndTasks(context, logInfo.isAutoUploadJob, logInfo.sessionCount)

        logInfo.retries = counts.first
        logInfo.attempts = counts.second
    }

    /**
     * The message id is the enum constant's name behind a mode prefix, so an auto-upload call with
     * a constant named X yields "ANDROID_A: X". The record has no file or session data because it
     * goes through send.
     */
    fun logOperation(context: Context, operation: SumoLogicMessage, message: String, isAutoUpload: Boolean) {
        val opId = operation.name
        val prefix = if (isAutoUpload) "ANDROID_A: $opId" else "ANDROID_M: $opId"
        send(context,prefix, message, isAutoUpload)
    }

    /**
     * Shorthand for logOperation with isAutoUpload fixed to true, so the record uses the ANDROID_A
     * prefix and the auto-backup route preferences and counts.
     */
    fun logOperationAndroidA(context: Context, operation: SumoLogicMessage, message: String) {
        logOperation(context, operation, message, true)
    }

    /**
     * Builds the same record as upload, but takes correlation id, session, device type and retry
     * count from the task, and adds file details when the task has a non-zero size.
     */
    fun logOperationWithParams(context: Context, operation: String, details: String, params : UploadTask) {
        val autoSettingsStore = AutoSettingsStore

        // With logging disabled in settings the call stops here, before any system service is
        // queried.
        if (!autoSettingsStore.getSumologEnabled(context)) return

        // The `!!` throws if no user id is stored; an id that hashes to an empty string ends the
        // call silently.
        val userId = autoSettingsStore.getUserId(context)!!
        val hashed = Analytics.hashMessage(context, userId)
        if (hashed.isEmpty()) return

        val preferences = UploadRouteManager.getInstance(context).connectionFor(params.isAutoUpload)
        val hasAuthToken = !TextUtils.isEmpty(TokenStore.getAccessToken())

        var fileInfo: FileInfo? = null
        // A size of 0 leaves fileInfo null, so createFileInfo later yields an empty object.
        // Otherwise the task's name, MIME type, size and group name are stored in the ssid,
        // ipAddress, bytes and carrier fields, which createFileInfo reads back as name, type, size
        // and folder.
        if (params.fileSize != 0L) {
            fileInfo = FileInfo().setSsid(params.name).setIpAddress(params.fileMimeType).setBytes(params.fileSize)
                .setCarrier(params.fileGroupName)
        }

        val logInfo = LogInfo(
            userId,
            params.isAutoUpload,
            operation, details,
            hasAuthToken,
            preferences.routeType,
            autoSettingsStore.getEnableCellular(context),
            autoSettingsStore.getEnableBackup(context),
            getNetworkType(context),
            fileInfo,
            params.corId,
            params.sessionId,
            params.sessionCount,
            params.deviceType,
            collectDeviceInfo(context),
            params.retryCount,
            autoSettingsStore.getEnableBackupProgress(context)
        )

        applyCounts(context, logInfo)
        Analytics.handleLogInfo(logInfo, context)
    }

    /**
     * Public entry for records that carry correlation and session data but no file; upload fixes
     * the retry count at 0.
     */
    fun logOperationWithType(context: Context,
        operation: String, details: String, corId: String,
                             sessionId: String, sessionCount: Int, isAutoUploadJob: Boolean, deviceType: DeviceType) {
        upload(context, operation, details, FileInfo(),corId,sessionId, sessionCount, isAutoUploadJob, deviceType)
    }

    /**
     * Shared builder behind send and logOperationWithType. It gates on the sumolog setting and the
     * hashed user id, then gathers route type, access-token presence, the cellular, backup and
     * progress settings, network type and device info into a LogInfo with retry count 0, fills in
     * the counts and hands the record on.
     */
    private fun upload(context: Context,
        operation: String, details: String, fileInfo: FileInfo, corId: String,
                        sessionId: String,sessionCount: Int, isAutoUpload: Boolean, deviceType: DeviceType?) {
        val autoSettingsStore = AutoSettingsStore

        if (!autoSettingsStore.getSumologEnabled(context)) return

        /**Don't create objects if userId is empty**/
        val userId = autoSettingsStore.getUserId(context)!!
        val hashed = Analytics.hashMessage(context, userId)
        if (hashed.isEmpty()) return

        // connectionFor picks the auto or manual route preferences; their routeType later decides
        // whether connRoute appears in the network object.
        val preferences = UploadRouteManager.getInstance(context).connectionFor(isAutoUpload)
        // Only the presence of an access token is recorded, as a boolean; a null or empty token
        // gives false.
        val hasAuthToken = !TextUtils.isEmpty(TokenStore.getAccessToken())

        val logInfo = LogInfo(
            userId,
            isAutoUpload,
            operation, details,
            hasAuthToken,
            preferences.routeType,
            autoSettingsStore.getEnableCellular(context),
            autoSettingsStore.getEnableBackup(context),
            getNetworkType(context),
            fileInfo,
            corId,
            sessionId,
            sessionCount,
            deviceType,
            collectDeviceInfo(context),
            0,
            autoSettingsStore.getEnableBackupProgress(context)
        )

        applyCounts(context, logInfo)
        Analytics.handleLogInfo(logInfo, context)
    }

    /**
     * Returns "WIFI" if the active network has a Wi-Fi transport, otherwise "Cellular" for a
     * cellular transport. It returns an empty string when there is no active network, no
     * capabilities, only some other transport, or a SecurityException. A network with both
     * transports reports "WIFI" because that check runs first.
     */
    private fun getNetworkType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return ""
        var networkType = ""
        try {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    networkType = "WIFI"
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkType = "Cellular"
                }
            }
        } catch (securityException: SecurityException) {}
        return networkType
    }

    /**
     * Returns (pending, tasks). In auto-upload mode these are the auto-backup manager's job count
     * for the auto-backup device id and its imagesTotal, and sessionCount is ignored. In manual
     * mode the first value is the manual manager's job count for the manual device id and
     * sessionCount passes through as tasks, so 2 queued jobs with sessionCount 5 give (2, 5).
     */
    private fun getPendingAndTasks(context: Context, isAutoUpload: Boolean, sessionCount: Int): LongPair<Int, Int> {
        return if (isAutoUpload) {
            val manager = AutoBackupUploadManager.getInstance(context)
            LongPair(manager.getJobCount(AutoSettingsStore.getAutobackupDeviceId(context)),manager.imagesTotal)
        } else
            LongPair(ManualUploadManager.getInstance(context).getJobCount(AutoSettingsStore.getManualUploadDeviceId(context)),sessionCount)
    }

    /**
     * Combines stored app and device fields from AutoSettingsStore with live memory and battery
     * text. It is rebuilt on every call, so each record reflects the state at the moment of
     * logging.
     */
    private fun collectDeviceInfo(context: Context): DeviceInfo {
        val store = AutoSettingsStore
        return DeviceInfo().setAppVersion(store.getAppVersionNumber(context)).setAppBuild(store.getAppBuildNumber(context)).setDeviceId(store.getDeviceIdentifier(context))
            .setOs(store.getDeviceOs(context)).setModel(store.getDeviceModel(context)).setManufacturer(store.getManufacturer(context)).setSystemVersion(store.getSystemVersion(context))
            .setMemory(getMemoryText(context)).setBattery(Util.getBatteryStatus(context).formatBattery())
    }

    /**
     * The battery pair's first flag picks the wording and second is the percent: (true, 80)
     * becomes "80% (charging)", and (false, 15) becomes "15% (discharging)".
     */
    private fun LongPair<Boolean, Int>.formatBattery():String{
        return "$second% (${if (first) "charging" else "discharging"})"
    }

    private fun getMemoryText(context: Context):String{
        val memInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(
            memInfo
        )
        // round returns a Double, so the percentage prints with a decimal. For example, 1610612736
        // free of 4294967296 bytes is 37.5%, which rounds to 38.0. Integer division by 1048576
        // truncates to megabytes, so the result reads "free 1536MB(38.0%) of 4096MB".
        val percentageFree = round(memInfo.availMem * 100.0 / memInfo.totalMem)
        val totalMem = memInfo.totalMem / 1048576L
        return "free ${memInfo.availMem / 1048576L}MB($percentageFree%) of " + totalMem + "MB"
    }

    /**
     * Launches on a new IO-dispatched scope and returns at once, with the sumolog check made
     * inside the coroutine. When reportBatch returns null nothing is sent; otherwise the array is
     * wrapped by toErrorsMessage.
     */
    fun addFailedUploadLog(context: Context, params : UploadTask, event : UploadEvent){
        CoroutineScope(Dispatchers.IO).launch {
            if (!AutoSettingsStore.getSumologEnabled(context)) return@launch

            val report = UploadReporter.INSTANCE.reportBatch(context, params, event)
            report?.apply {
                val message = this.toErrorsMessage(context, params)
                Analytics.sendLogDirectly(context, message)
            }
        }
    }

    /**
     * Same flow as addFailedUploadLog, but uses reportSingle and wraps the resulting object with
     * toStatisticMessage.
     */
    fun addUploadLog(context: Context, params : UploadTask, event : UploadEvent){
        CoroutineScope(Dispatchers.IO).launch {
            if (!AutoSettingsStore.getSumologEnabled(context)) return@launch

            val report = UploadReporter.INSTANCE.reportSingle(context, params, event)
            report?.apply {
                val message = this.toStatisticMessage(context, params)
                Analytics.sendLogDirectly(context, message)
            }
        }
    }

    /**
     * Unlike the two methods above, it checks the setting before launching. The task only selects
     * the auto or manual reporters and supplies session, device and count data for the envelope.
     * The statistic summary is sent before the error batch, and each is sent only when non-null.
     */
    fun flushLogs(context: Context, lastLogged: UploadTask) {
        if (!AutoSettingsStore.getSumologEnabled(context)) return

        CoroutineScope(Dispatchers.IO).launch {
            val report = if(lastLogged.isAutoUpload) UploadReporter.INSTANCE.getAutoSummary(context) else UploadReporter.INSTANCE.getManualSummary(context)
            report?.apply {
                val message = this.toStatisticMessage(context, lastLogged)
                Analytics.sendLogDirectly(context, message)
            }

            val reportError = if(lastLogged.isAutoUpload) UploadReporter.INSTANCE.getAutoBatch(context) else UploadReporter.INSTANCE.getManualBatch(context)
            reportError?.apply {
                val message = this.toErrorsMessage(context, lastLogged)
                Analytics.sendLogDirectly(context, message)
            }
        }
    }

    /**
     * Wraps this error array in the shared envelope with a TRANSFER_ERRORS message id; the prefix,
     * counts and route all follow uploadTask.isAutoUpload. A JSONException produces an empty
     * string.
     */
    private fun JSONArray.toErrorsMessage(context: Context, uploadTask: UploadTask):String {
        var counts = getPendingAndTasks(context, uploadTask.isAutoUpload, uploadTask.sessionCount)
        val preferences = UploadRouteManager.getInstance(context).connectionFor(uploadTask.isAutoUpload)
        val prefix = if (uploadTask.isAutoUpload) "ANDROID_A: ${SumoLogicMessage.TRANSFER_ERRORS}"
        else "ANDROID_M: ${SumoLogicMessage.TRANSFER_ERRORS}"
        try {
            val logObject = JSONObject()
            logObject.put("timestamp", Analytics.formatTimestamp(System.currentTimeMillis()))
            logObject.put("msgid", prefix)
            // The `!!` throws NullPointerException when no user id is stored; that is not a
            // JSONException, so the catch below does not handle it.
            val userId = AutoSettingsStore.getUserId(context)!!
            logObject.put("userId", Analytics.hashMessage(context, userId))
            logObject.put("session", uploadTask.sessionId)
            logObject.put("phone", createPhoneInfo(context, collectDeviceInfo(context)))
            logObject.put("app", createAppInfo(collectDeviceInfo(context), context))
            logObject.put("network", createNetwork(preferences.routeType, getNetworkType(context)))
            logObject.put("uploadManager", createUploadManagerInfo(uploadTask.isAutoUpload, context))
            logObject.put("counts",buildCounts(counts.first,counts.second))
            logObject.put("device", createDeviceInfo(context,uploadTask.deviceId))
            logObject.put("message", this)

            return logObject.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Builds the same envelope as toErrorsMessage, except that it uses the TRANSFER_STATISTIC
     * message id and a JSONObject as the message.
     */
    private fun JSONObject.toStatisticMessage(context: Context, uploadTask: UploadTask):String {
        var counts = getPendingAndTasks(context, uploadTask.isAutoUpload, uploadTask.sessionCount)
        val preferences = UploadRouteManager.getInstance(context).connectionFor(uploadTask.isAutoUpload)
        val prefix = if (uploadTask.isAutoUpload) "ANDROID_A: ${SumoLogicMessage.TRANSFER_STATISTIC}"
        else "ANDROID_M: ${SumoLogicMessage.TRANSFER_STATISTIC}"
        try {
            val logObject = JSONObject()
            logObject.put("timestamp", Analytics.formatTimestamp(System.currentTimeMillis()))
            logObject.put("msgid", prefix)
            val userId = AutoSettingsStore.getUserId(context)!!
            logObject.put("userId", Analytics.hashMessage(context, userId))
            logObject.put("session", uploadTask.sessionId)
            logObject.put("phone", createPhoneInfo(context, collectDeviceInfo(context)))
            logObject.put("app", createAppInfo(collectDeviceInfo(context), context))
            logObject.put("network", createNetwork(preferences.routeType, getNetworkType(context)))
            logObject.put("uploadManager", createUploadManagerInfo(uploadTask.isAutoUpload, context))
            logObject.put("counts",buildCounts(counts.first,counts.second))
            logObject.put("device", createDeviceInfo(context,uploadTask.deviceId))
            logObject.put("message", this)

            return logObject.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Always treated as auto-backup, so counts, route preferences and upload manager info come
     * from the auto-backup side. The sessionCount of 0 has no effect because the auto path of
     * getPendingAndTasks ignores it. It does not check the sumolog setting and builds the message
     * on the caller's thread without launching a coroutine.
     */
    fun logStatistics(context: Context, statistics: JSONObject, sessionId: String, deviceId: String) {
        val autobackup = true
        var counts = getPendingAndTasks(context, autobackup, 0)
        val projectMsgId = "ANDROID_A: ${SumoLogicMessage.AUTOBACKUP_PREPARING_COMPLETED}"
        val preferences = UploadRouteManager.getInstance(context).connectionFor(autobackup)

        try {
            val logObject = JSONObject()
            logObject.put("timestamp", Analytics.formatTimestamp(System.currentTimeMillis()))
            logObject.put("msgid", projectMsgId)
            val userId = AutoSettingsStore.getUserId(context)!!
            logObject.put("userId", Analytics.hashMessage(context, userId))
            logObject.put("session", sessionId)
            logObject.put("phone", createPhoneInfo(context, collectDeviceInfo(context)))
            logObject.put("app", createAppInfo(collectDeviceInfo(context), context))
            logObject.put("network", createNetwork(preferences.routeType, getNetworkType(context)))
            logObject.put("uploadManager", createUploadManagerInfo(autobackup, context))
            logObject.put("counts",buildCounts(counts.first,counts.second))
            logObject.put("device", createDeviceInfo(context,deviceId)) //complete upload device info
            logObject.put("message", statistics)

            Analytics.sendLogDirectly(context, logObject.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun createCountsLog(logInfo: LogInfo):JSONObject{
        // applyCounts keeps the pending count in retries and the task count in attempts.
        return buildCounts(logInfo.retries,logInfo.attempts)
    }

    /**
     * Returns {"pending": p, "tasks": t}, for example {"pending":2,"tasks":5}; any exception
     * yields an empty object instead of propagating.
     */
    private fun buildCounts(pending: Int, tasks: Int): JSONObject{
        var counts : JSONObject
        try {
            counts = JSONObject()
            counts.put("pending", pending)
            counts.put("tasks", tasks)
        } catch (e: Exception){
            Logger.log("Cannot create Counts sumo object")
            return JSONObject()
        }
        return counts
    }

    /**
     * Uses the route type and network type captured when the LogInfo was built, not the current
     * network state.
     */
    fun createNetworkLog(logInfo: LogInfo):JSONObject{
        return createNetwork(logInfo.routeType, logInfo.networkType)
    }

    /**
     * connRoute is omitted for NO_ROUTE, while connType is always written, and may be the empty
     * string from getNetworkType.
     */
    private fun createNetwork(type: RouteType, connType: String): JSONObject{
        val network: JSONObject
        try {
            network = JSONObject()
            if (type != RouteType.NO_ROUTE) {
                network.put("connRoute", type.title)
            }
            network.put("connType", connType)
        } catch (e: Exception){
            Logger.log("Cannot create Network sumo object")
            return JSONObject()
        }
        return network
    }

    /**
     * Only the hashed id is exposed; if hashing or put throws, an empty object is returned.
     */
    fun createDeviceInfo(context: Context, deviceId : String):JSONObject{
        try {
            return JSONObject().put("id", Analytics.hashMessage(context, deviceId))
        } catch (e: Exception){
            Logger.log("Cannot create DeviceInfo sumo object")
            return JSONObject()
        }
    }

    /**
     * version and build come from the DeviceInfo snapshot, and type comes from ProjectTypeProvider
     * for this context.
     */
    fun createAppInfo(deviceInfoObject: DeviceInfo, context: Context):JSONObject{
        try {
            val appInfo = JSONObject()
            appInfo.put("version", deviceInfoObject.appVersion)
            appInfo.put("build", deviceInfoObject.appBuild)
            appInfo.put("type", ProjectTypeProvider.INSTANCE.getProjectType(context))
            return appInfo
        } catch (e: Exception){
            Logger.log("Cannot create App Info sumo object")
            return JSONObject()
        }
    }

    /**
     * Maps the three LogInfo flags set by upload and logOperationWithParams: access-token
     * presence, the cellular setting and the backup setting.
     */
    fun createAppStatus(logInfo: LogInfo):JSONObject{
        val appStatus: JSONObject
        try {
            appStatus = JSONObject()
            appStatus.put("authDetailsSet", logInfo.isAuthDetails)
            appStatus.put("cellularDataEnabled", logInfo.isCellularUpload)
            appStatus.put("autoBackupEnabled", logInfo.isAutoBackup)
            return appStatus
        } catch (e: Exception){
            Logger.log("Cannot create App Status sumo object")
            return JSONObject()
        }
    }

    /**
     * Reads the rate from the state store of the auto-backup or manual queue. That instance must
     * be a BaseUploadQueue; a failed cast or any other exception returns an empty object. A
     * battery percent of 80 becomes batteryLevel 0.8, and isNotLowPowerMode is true only when the
     * percent is strictly above BatteryLevel.CRITICAL.level.
     */
    fun createUploadManagerInfo(isAutoUploadJob: Boolean, context: Context):JSONObject{
        var managerInfo : JSONObject
        try {
            managerInfo = JSONObject()
            var networkRate : NetworkRate = ((if(isAutoUploadJob) AutoBackupUploadManager else ManualUploadManager)
                .getInstance(context) as BaseUploadQueue)
                .stateStore
                .getRate()
            val batteryStatus : LongPair<Boolean,Int> = Util.getBatteryStatus(context)
            managerInfo.put("aNetworkRate", networkRate.networkRate)
            managerInfo.put("aChunkSize", networkRate.chunkSize)
            managerInfo.put("isNotLowPowerMode", batteryStatus.second > BatteryLevel.CRITICAL.level)
            managerInfo.put("batteryLevel", batteryStatus.second.toDouble() / 100)
            managerInfo.put("isPowerPlugged", batteryStatus.first)
            return managerInfo
        } catch (e: Exception){
            Logger.log("Cannot create Upload Manager sumo object")
            return JSONObject()
        }
    }

    /**
     * Uses the hashed system "device_name" setting. When that setting is absent or hashes to an
     * empty string, it falls back to the unhashed manufacturer and model joined by a space.
     */
    private fun getDeviceName(context: Context):String {
        var deviceName = Settings.Secure.getString(context.contentResolver, "device_name")
        deviceName = if(deviceName != null) Analytics.hashMessage(context, deviceName) else ""
        return if (TextUtils.isEmpty(deviceName)) Build.MANUFACTURER + " " + Build.MODEL
        else deviceName
    }

    /**
     * A null deviceId makes `!!` throw inside the try, so the whole phone object comes back empty
     * rather than just missing its id.
     */
    fun createPhoneInfo(context: Context, deviceInfo: DeviceInfo):JSONObject{
        val phoneInfo: JSONObject
        try {
            phoneInfo = JSONObject()
            phoneInfo.put("os", deviceInfo.os)
            phoneInfo.put("model", deviceInfo.model)
            phoneInfo.put("manufacturer", deviceInfo.manufacturer)
            phoneInfo.put("name", getDeviceName(context))
            phoneInfo.put("id", Analytics.hashMessage(context, deviceInfo.deviceId!!))
            phoneInfo.put("systemVersion", deviceInfo.systemVersion)
            phoneInfo.put("memory", deviceInfo.memory)
            phoneInfo.put("battery", deviceInfo.battery)
            return phoneInfo
        } catch (e: Exception){
            Logger.log("Cannot create Phone sumo object")
            return JSONObject()
        }
    }

    /**
     * Returns an empty object when the record has no fileInfo or its ssid is null. Otherwise
     * retries is signalLevel minus one when positive, so 3 becomes 2 and 1 becomes 0, while zero
     * or negative values pass through unchanged.
     */
    fun createFileInfo(context : Context, logInfo: LogInfo): JSONObject{
        val fileInfo: JSONObject?
        try {
            fileInfo = JSONObject()
            logInfo.fileInfo?.let { file ->
                if(file.ssid != null) {
                    val retries = if(file.signalLevel > 0) (file.signalLevel - 1) else file.signalLevel
                    fileInfo.put("retries",retries)
                    fileInfo.put("folder", file.carrier)
                    fileInfo.put("name", Analytics.hashMessage(context, file.ssid!!))
                    fileInfo.put("type", file.ipAddress)
                    fileInfo.put("size", file.bytes)
                }
            }
            return fileInfo
        } catch (e: Exception){
            Logger.log("Cannot create File sumo object")
            return JSONObject()
        }
    }
}
