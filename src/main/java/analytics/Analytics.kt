/*
 * Builds analytics log entries and posts them to a log-collection URL that is fetched at runtime
 * from a configuration service. The first call should be initSumo, which creates the local log
 * directory and starts the URL fetch in the background. handleLogInfo then picks a SumoLogBuilder
 * setup from the operation name, turns the entry into JSON and sends it through sendLogDirectly.
 * The object shares three pieces of state: the mutex, the fetched cloudLogUrl and a cached salt
 * that hashMessage uses.
 */
package analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import app.media.Util
import logging.Logger
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import network.HttpConnector
import java.io.File
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Analytics {

    /**
     * Passed to Util.runBlockingOperation in handleLogInfo, so every log-handling call goes
     * through this one lock.
     */
    private val mutex = Mutex()
    /**
     * Stays empty until fetchCloudUrl gets a 200 response with the full JSON path. While it is
     * empty, sendLogDirectly sends nothing.
     */
    private var cloudLogUrl: String = ""
    /**
     * Null means the salt has not been looked up yet. After the first lookup it holds a string,
     * which may be empty.
     */
    private var pipHashSalt: String? = null

    private fun fetchCloudUrl(context: Context) {
        try {
            // A null or empty service URL ends the method without a request, so cloudLogUrl keeps
            // its old value.
            AutoSettingsStore.getConfigServiceUrl(context)?.let {
                if (it.isEmpty()) {
                    return
                }

                val connection = HttpConnector.openConnection2(it, "GET")
                val responseCode = HttpConnector.getResponseCode2(connection)

                if (responseCode == 200) {
                    // Reads
                    // data.componentMap["cloud.service.urls"]["analytics.client.mobile.url"]. If
                    // any key is missing, an exception is thrown and caught below, and the URL is
                    // left unchanged.
                    val json = HttpConnector.parseJson(connection.inputStream).getJSONObject("data")
                    val componentMapObject = json.getJSONObject("componentMap")
                    val cloudServiceUrlObject = componentMapObject.getJSONObject("cloud.service.urls")

                    cloudLogUrl = cloudServiceUrlObject.getString("analytics.client.mobile.url")
                }
            }
        } catch (e: Exception) {
            Logger.error("sumoLogs ${e.message}")
        }
    }

    private fun createLogsDirectory(context: Context) {
        val directory = File(context.filesDir, "SumoLogs")
        if (!directory.exists()) {
            try {
                // mkdir creates only this one level under filesDir. A failure is logged as a
                // warning and does not stop init.
                val result = directory.mkdir()
                if (!result) {
                    Logger.warn("Cannot create logs directory: ${directory.absolutePath}")
                }
            } catch (e: SecurityException) {
                Logger.warn("Cannot create logs directory: ${directory.absolutePath}. Reason: ${e.message}")
            }
        }
    }

    private fun launchSumoInit(context: Context) {
        // Fire-and-forget: a new scope is made on each call and nothing waits for it. Logs sent
        // before the fetch finishes find an empty URL.
        CoroutineScope(Dispatchers.Default).launch {
            fetchCloudUrl(context)
        }
    }

    private fun md5Hash(message: String, salt: String): String {
        var hashCode: String
        try {
            val saltedMessage = message + salt

            // Создаем экземпляр MD5 MessageDigest
            val md = MessageDigest.getInstance("MD5")

            // Обновляем с байтами соленого сообщения
            md.update(saltedMessage.toByteArray(StandardCharsets.US_ASCII), 0, saltedMessage.length)

            // Получаем хэш-байты
            val hash = md.digest()

            // Преобразуем хэш-байты в шестнадцатеричную строку
            val hexFormat = "%0" + (hash.size shl 1) + "x"
            hashCode = String.format(hexFormat, BigInteger(1, hash))
        } catch (e: java.lang.Exception) {
            Logger.warn("Cannot make MD5 hashing, using standard androd hashcode")
            // Fallback result: the message's decimal String.hashCode, with no salt applied.
            hashCode = message.hashCode().toString()
        }

        return hashCode
    }

    fun formatTimestamp(timestamp: Long): String {
        // A new formatter is made on each call, so calls share no formatter state. The Z pattern
        // adds a numeric offset such as +0300.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z", Locale.US)
        // Устанавливаем часовой пояс на текущий часовой пояс устройства
        sdf.timeZone = TimeZone.getDefault()

        // Zero or negative timestamps are swapped for the current time, so formatTimestamp(0)
        // gives "now".
        val formattedTimestamp = if (timestamp > 0) {
            sdf.format(Date(timestamp))
        } else {
            sdf.format(Date())
        }

        return formattedTimestamp
    }

    fun getPipHashSalt(context: Context): String {
        if (pipHashSalt == null) {
            val newSalt: String? = try {
                // Above S_V2 the ApplicationInfoFlags overload is used. Older releases use the
                // int-flag overload.
                val ai = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    context.packageManager.getApplicationInfo(context.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                }
                // A missing metaData bundle fails here, is caught, and gives an empty salt. A
                // missing key also gives an empty salt.
                val bundle: Bundle = ai.metaData
                bundle.getString("PIP_HASH") ?: ""
            } catch (e: Exception) {
                Logger.error("getPipHashSalt error: ${e.message}")
                ""
            }

            // The result is cached even when it is empty, so a failed lookup is never tried again.
            // That is also why the !! below cannot see null.
            pipHashSalt = newSalt
        }

        return pipHashSalt!!
    }

    fun hashMessage(context: Context, message: String): String {
        val salt: String = getPipHashSalt(context)

        // If either the salt or the message is empty, the message comes back unhashed.
        return if (!TextUtils.isEmpty(salt) && !TextUtils.isEmpty(message)) {
            md5Hash(message, salt)
        } else {
            message
        }
    }

    // создание папки логов и запуск загрузки адреса для отправки логов
    fun initSumo(context: Context) {
        Logger.debug("sumoLogs init")
        createLogsDirectory(context)
        // Returns at once. The URL arrives later on a background thread.
        launchSumoInit(context)
    }

    fun handleLogInfo(logInfo: LogInfo, context: Context) {
        Util.runBlockingOperation(mutex) {
            val logBuilder = SumoLogBuilder()

            // Operation names must match exactly. Any name not listed falls to else and gets
            // withFullDetails.
            when (logInfo.operation) {
                "ANDROID_A: FILE_CREATED", "ANDROID_M: FILE_CREATED", "ANDROID_A: FILE_UPLOAD_COMPLETE" -> {
                    logBuilder.withStorageDetails()
                }

                "ANDROID_M: UPLOAD_TASK_START", "ANDROID_A: SCAN_FOLDERS_COMPLETE", "ANDROID_A: ADD_JOBS_COMPLETE", "ANDROID_M: FILE_UPLOAD_PREPARED",
                "ANDROID_A: UPLOAD_TASK_COMPLETE", "ANDROID_A: UPLOAD_TASK_START", "ANDROID_A: SCAN_FILES_COMPLETE",
                "ANDROID_M: FILE_UPLOAD_COMPLETE",
                "ANDROID_A: EXISTING_FILES_LOAD_COMPLETE",
                "ANDROID_A: UPLOAD_TASK_ADD",
                "ANDROID_M: UPLOAD_TASK_COMPLETE",
                "ANDROID_A: FILE_UPLOAD_PREPARED" -> {
                    logBuilder.withNetwork()
                }

                "ANDROID_A: RCT_TOGGLE_SUMO_LOG_ENABLED", "ANDROID_M: RCT_SET_MANUAL_UPLOAD_DEVICE_ID", "ANDROID_A: RCT_SET_AUTOBACKUP_DEVICE_ID",
                "ANDROID_A: RCT_TOGGLE_CAMERA_ROLL_BACKUP", "ANDROID_A: RCT_LOGIN", "ANDROID_A: RCT_TOGGLE_USE_CELLULAR_DATA_FOR_BACKUP", "ANDROID_A: RCT_LOGOUT" -> {
                    logBuilder.withDeviceInfo()
                }

                "ANDROID_A: NETWORK_SEARCHING" -> {
                    logBuilder.withResponse()
                }

                "ANDROID_M: AUTH_TOKEN_REFRESH_START", "ANDROID_A: AUTH_TOKEN_REFRESH_COMPLETE",
                "ANDROID_M: AUTH_TOKEN_REFRESH_COMPLETE", "ANDROID_A: AUTH_TOKEN_REFRESH_START" -> {
                    logBuilder.withBase()
                }

                "ANDROID_A: AUTO_BACKUP_RESET", "ANDROID_A: AUTO_BACKUP_START" -> {
                    logBuilder.withNetworkInfo()
                }

                "ANDROID_A: FILE_UPLOAD_START",
                "ANDROID_A: UPLOAD_RESTART",
                "ANDROID_A: FILE_UPLOAD_RESUMABLE",
                "ANDROID_M: FILE_UPLOAD_START", "ANDROID_M: UPLOAD_RESTART", "ANDROID_M: RCT_UPLOAD_FILES", "ANDROID_M: FILE_UPLOAD_RESUMABLE" -> {
                    logBuilder.withUploadManager()
                }

                "ANDROID_M: UPLOAD_END" -> {
                    logBuilder.withBasicInfo()
                }

                "ANDROID_M: UPLOAD_START" -> {
                    logBuilder.withUploadManager()
                }

                "ANDROID_M: MANUAL_UPLOAD_CANCELED_BY_USER" -> {
                    logBuilder.withMessageAndPhone()
                }

                "ANDROID_M: ERROR", "ANDROID_M: FILE_UPLOAD_ERROR", "ANDROID_A: FILE_UPLOAD_ERROR" -> {
                    // расширенный лог собирается отдельным построителем, затем отправляется и обычный
                    val data = SumoLogBuilder().withExtended().toJsonString(logInfo, context)
                    Logger.debug(data)
                    sendLogDirectly(context, data)
                }

                else -> {
                    logBuilder.withFullDetails()
                }
            }

            // Runs after every branch, so each call sends at least one log.
            val data = logBuilder.toJsonString(logInfo, context)
            Logger.debug(data)
            sendLogDirectly(context, data)
        }
    }

    fun sendLogDirectly(context: Context, log: String) {
        try {
            // If the URL is not known yet, this log is dropped rather than queued, and a new fetch
            // is started so later logs can be sent.
            if (cloudLogUrl.isEmpty()) {
                launchSumoInit(context)
                return
            }

            val connection = HttpConnector.openConnection2(cloudLogUrl, "POST")
            val response = HttpConnector.writeBody(connection, log)

            Logger.debug("sumoLogs sendLogDirectly $response $log")

        } catch (e: Exception) {
            Logger.error("sumoLogs ${e.message}")
        }
    }
}
