/*
 * Turns exceptions raised during folder scanning, file upload and import preparation into a retry
 * decision, log lines and analytics reports. handleUploadException and
 * handleImportPreparingException return whether the caller should retry;
 * handleScanFoldersException only reports. Along the way the handlers act on shared services: they
 * refresh the access token, reset the ConnectionMonitor route, restart or reset auto backup, or
 * mark a task uploaded. They also write back into the UploadItem: accessToken, corId, retryCount,
 * fileId and isCompressed. Messages sent to analytics pass through sanitizeMessage, which masks
 * sensitive matches and anonymizes a file name when a device id exists.
 */
package app.camera

import android.content.Context
import analytics.AnalyticsReporter
import app.autobackup.AutoBackupService2 as AutoBackupService
import auth.token.TokenStore
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.UploadItem
import errors.ApiException
import app.upload.error.InvalidFileException as FileReadException
import app.upload.error.UploadException as LocalFileMissingException
import logging.Logger
import upload2.UploadRouteManager as ConnectionMonitor
import sdk.rest.RestSdkWrapper
import java.util.regex.Pattern

object UploadErrorHandler {
    /**
     * Matches either a UUID-shaped run of 8-4-4-4-12 characters, where [\d\D] accepts any
     * character, or four dot-separated groups of one to three digits.
     */
    private val sensitivePattern: Pattern = Pattern.compile(
        "([\\d\\D]{8}-[\\d\\D]{4}-[\\d\\D]{4}-[\\d\\D]{4}-[\\d\\D]{12})|\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"
    )

    /**
     * Stores a newly fetched token in params and returns the text to log. If fetching throws, the
     * text carries the URL and the exception's cause and message instead. Only
     * getAutoBackupErrorMessage uses the returned text; the other callers here discard it.
     */
    private fun handleTokenExpired(context: Context, params: UploadItem, url: String): String {
        return try {
            params.accessToken = TokenStore.getAccessToken(context, true)
            "Auto Backup won't start: token expired"
        } catch (e: Exception) {
            "Auto Backup won't start: URL: $url in Class ${e.cause}: ${e.message}"
        }
    }

    /**
     * Leaves the message unchanged when it is null or AnalyticsReporter has no device id.
     */
    private fun sanitizeMessage(context: Context, message: String?): String? {
        var sanitized = message
        if (sanitized != null && AnalyticsReporter.hasDeviceId(context)) {
            val matcher = sensitivePattern.matcher(sanitized as CharSequence)
            // The first find triggers replaceAll, which rescans from the start and replaces every
            // match with <private>.
            while (matcher.find()) {
                sanitized = matcher.replaceAll("<private>")
            }
            // With an '=', the text after the first '=' is taken, and the regex keeps a leading
            // name.ext (extension of 3 or 4 characters) followed by ';'. Example:
            // "path=IMG_1.jpg;size=3" yields "IMG_1.jpg", which is replaced by its anonymized
            // form. If the tail doesn't fit that shape, the whole tail is anonymized.
            val equalsPos = sanitized!!.indexOf('=')
            if (equalsPos != -1) {
                val string = sanitized.substring(equalsPos + 1)
                val fileName = string.replace("^([^=]+\\.[^=]{3,4});.*$".toRegex(), "$1")
                if (fileName.isNotEmpty()) {
                    sanitized = sanitized.replace(fileName, AnalyticsReporter.anonymizeName(context, fileName))
                }
            } else {
                // Otherwise "/sdcard/DCIM/a.jpg: open failed: ENOENT" gives the prefix before ":
                // open failed", and the regex keeps the last path segment "a.jpg". Without a '/'
                // followed later by a '.', the whole prefix is anonymized.
                val pos = sanitized.indexOf(": open failed")
                if (pos != -1) {
                    val string = sanitized.substring(0, pos)
                    val fileName = string.replace("^.*/((.*)\\..*)\$".toRegex(), "$1")
                    if (fileName.isNotEmpty()) {
                        sanitized = sanitized.replace(fileName, AnalyticsReporter.anonymizeName(context, fileName))
                    }
                }
            }
        }
        return sanitized
    }

    /**
     * 401 yields the token-refresh text. 503 resets the route and yields an empty string, so the
     * caller falls back to a generic message. Any other code yields a message with the URL, code
     * and message.
     */
    private fun getAutoBackupErrorMessage(context: Context, e: ApiException, params: UploadItem): String {
        var errorMessage = ""
        when (e.code) {
            401 -> errorMessage = handleTokenExpired(context, params, e.url)
            503 -> {
                ConnectionMonitor.getInstance(context).resetRoute(true, false)
                AnalyticsReporter.sendSumoLogicMessage(context, SumoLogicMessage.AUTO_BACKUP_RESET, "")
            }
            else -> {
                errorMessage = "Auto Backup won't start: RestSDKException in URL: ${e.url}, ErrorCode: ${e.code}, ErrorMessage:${e.message}"
            }
        }
        return errorMessage
    }


    fun handleScanFoldersException(context: Context, exception: Exception, params: UploadItem) {
        val fileErrorMessage: String
        var restErrorMessage = ""
        if (exception is ApiException) {
            fileErrorMessage = getAutoBackupErrorMessage(context, exception, params)
            // restErrorMessage holds the server's reason, plus details when present, and is
            // appended after the sanitized text.
            if (exception.details.isEmpty()) {
                restErrorMessage = exception.reason
            } else {
                restErrorMessage = "${exception.reason}, ${exception.details}"
            }
        } else {
            fileErrorMessage = ""
            // Any other error resets the auto backup connection state
            ConnectionMonitor.getInstance(context).resetRoute(true, false)
            AnalyticsReporter.sendSumoLogicMessage(context, SumoLogicMessage.AUTO_BACKUP_RESET, "")
        }

        var errorMessage = fileErrorMessage

        // Empty here means a non-API exception or a 503, so the exception's class and message are
        // used. Example: an IOException with message "x" gives "Auto Backup won't start: class
        // java.io.IOException: x".
        if (errorMessage.isEmpty()) {
            errorMessage = "Auto Backup won't start: ${exception.javaClass}"
            if (exception.message != null) {
                errorMessage = "$errorMessage: ${exception.message}"
            }
        }

        Logger.error(errorMessage)
        AnalyticsReporter.reportOperation(
            context, SumoLogicMessage.SCAN_FOLDERS_ERROR.toString(),
            sanitizeMessage(context, errorMessage) + restErrorMessage, params
        )
    }

    /**
     * Runs for a 409 on devices without hash support. It finds the server file with the same name
     * in the target folder and asks RestSdkWrapper whether it matches. It returns false (no retry)
     * when they match, or when the item already has both isTrashed and isCompressed, in which case
     * the task is also marked uploaded. Otherwise it sets isCompressed and returns true. Any
     * exception is reported as SEARCH_ERROR and also leads to a retry.
     */
    private fun checkExistingFile(context: Context, restWrapper: RestSdkWrapper, params: UploadItem): Boolean {
        try {
            // A new session id is set before each of the two REST calls, so each call gets its own
            // corId.
            params.corId = StorageUtils2.generateSessionId(context)
            val fileId: String
            fileId = restWrapper.findFileIdByName(
                params.deviceUrl!!,
                params.accessToken!!,
                params.displayName,
                params.targetFolderId,
                params.corId!!
            )

            params.corId = StorageUtils2.generateSessionId(context)
            val isSupportedVersion =
                AutoSettingsPrefs.getDeviceHashSupported(context)
            if (restWrapper.isSameFile(params, fileId, isSupportedVersion)) {
                Logger.info("File already exists: Both files are same.")
                AnalyticsReporter.reportUploadEvent(
                    context, params, UploadEvent(
                        UploadEvent.EventType.SEARCH_ERROR_ALREADY_EXISTS,
                        "File already exists: Both files are same."
                    )
                )

                return false

            } else {
                Logger.info("Same file name, but different in content")

                // A second 409 for an already flagged file: report it and mark the file uploaded
                // so that the upload does not loop forever
                if (params.isTrashed && params.isCompressed) {
                    AnalyticsReporter.reportUploadEvent(
                        context, params, UploadEvent(
                            UploadEvent.EventType.SEARCH_ERROR_SAME_NAME,
                            "Same file name, but different in content. Preventing 409 RestSdkError infinite loop"
                        )
                    )
                    AutoBackupService.getInstance(context).markFileUploaded(params.taskId)
                    return false
                }

                // Report the search as a SEARCHED event
                AnalyticsReporter.reportUploadResult(
                    context,
                    params,
                    UploadEvent(
                        UploadEvent.EventType.SEARCHED,
                        "Same file name, but different in content."
                    )
                )
                // This flag sends a later 409 for the same item into the branch above, provided
                // isTrashed is also set.
                params.isCompressed = true
            }

        } catch (e: Exception) {
            AnalyticsReporter.reportUploadEvent(context, params, UploadEvent(UploadEvent.EventType.SEARCH_ERROR, e.message))
        }
        // retry the upload
        return true
    }

    /**
     * Returns whether the upload should be retried. For API errors the HTTP code is stored in
     * params.retryCount and picks the branch; codes not listed don't retry.
     */
    fun handleUploadException(
        context: Context,
        exception: Exception,
        params: UploadItem,
        reSTWrapper: RestSdkWrapper
    ): Boolean {
        var retry: Boolean
        var errorMessage: String
        if (exception is ApiException) {
            val code = exception.code
            params.retryCount = code
            Logger.error(exception.message)

            retry = when (code) {
                400 -> {
                    val details = exception.message
                    // A fileInTrash 400 is final, and auto backup is restarted only for isTrashed
                    // items; other 400s retry.
                    if (details!!.contains("\"key\":\"fileInTrash\"")) {
                        if (params.isTrashed) StorageUtils2.restartAutoBackup(
                            context,
                            AutoSettingsPrefs.getAutobackupDeviceId(context)
                        )
                        false
                    } else {
                        true
                    }
                }
                401 -> {
                    handleTokenExpired(context, params, exception.url)
                    true
                }
                // 403 always reports auto backup stopped, then retries exactly when isTrashed is
                // set.
                403 -> {
                    StorageUtils2.reportAutoBackupStopped(context, params.isTrashed)
                    params.isTrashed
                }
                404 -> {
                    val s = exception.message
                    // parentNotFound is final like fileInTrash; any other 404 clears fileId before
                    // the retry.
                    if (s!!.contains("\"key\":\"parentNotFound\"")) {
                        if (params.isTrashed) StorageUtils2.restartAutoBackup(
                            context,
                            AutoSettingsPrefs.getAutobackupDeviceId(context)
                        )
                        false
                    } else {
                        params.fileId = ""
                        true
                    }
                }
                409 -> {
                    // devices that support content hashes never get the name-based check
                    if (FileHashUtils.isDeviceApiVersionSupported(params.deviceApiVersion)) {
                        false
                    } else {
                        checkExistingFile(context, reSTWrapper, params)
                    }
                }
                500 -> true

                // 507 never retries; auto backup is reset only for isTrashed items.
                507 -> {
                    if (params.isTrashed) {
                        StorageUtils2.resetAutoBackup(context)
                    }
                    false
                }

                // The route reset is keyed on isTrashed, and the upload is retried.
                503, 504 -> {
                    ConnectionMonitor.getInstance(context).resetRoute(params.isTrashed, false)
                    AnalyticsReporter.sendSumoLogicMessage(context, SumoLogicMessage.AUTO_BACKUP_RESET, "")
                    true
                }
                else -> false
            }
        } else if (exception is LocalFileMissingException) {
            // A vanished local file never retries, and isTrashed items are marked uploaded through
            // AutoBackupService. The path in the log is anonymized only when a device id exists.
            if (params.isTrashed) AutoBackupService.getInstance(context).markFileUploaded(params.taskId)
            val text = "The requested file ${if (AnalyticsReporter.hasDeviceId(context)) AnalyticsReporter.anonymizeName(context, params.fileUri)
            else params.fileUri} is not exist on device anymore"
            Logger.error(text)
            retry = false
            AnalyticsReporter.reportUploadEvent(
                context,
                params,
                UploadEvent(UploadEvent.EventType.PREPARED_ERROR, text)
            )
        } else if (exception is FileReadException) {
            if (params.isTrashed) AutoBackupService.getInstance(context).markFileUploaded(params.taskId)
            retry = false
            AnalyticsReporter.reportUploadEvent(
                context,
                params,
                UploadEvent(
                    UploadEvent.EventType.PREPARED_ERROR,
                    "File read error. Error message: ${sanitizeMessage(context, exception.message)}"
                )
            )
        } else {
            // Any other exception retries after resetting the route and reporting its sanitized
            // class and message.
            errorMessage = "Upload exception. ${exception.javaClass} Error message: ${sanitizeMessage(context, exception.message)}"
            Logger.error(errorMessage)
            retry = true
            AnalyticsReporter.reportUploadEvent(context, params, UploadEvent(UploadEvent.EventType.ERROR, errorMessage))
            ConnectionMonitor.getInstance(context).resetRoute(params.isTrashed, false)
        }
        return retry
    }

    /**
     * 401 and 503 return true at once, after a token refresh or a route reset, without logging or
     * reporting. Every other case logs, reports IMPORT_PREPARING_ERROR with the sanitized text
     * plus the server reason, and returns false.
     */
    fun handleImportPreparingException(context: Context, exception: Exception, params: UploadItem): Boolean {
        var errorMessage = "Import won't start: "
        val restErrorMessage: String

        if (exception is ApiException) {
            when (exception.code) {
                401 -> {
                    handleTokenExpired(context, params, exception.url)
                    return true
                }
                503 -> {
                    ConnectionMonitor.getInstance(context).resetRoute(false, false)
                    return true
                }
            }
            // retryCount gets the HTTP code only on this reporting path, not for 401 or 503.
            params.retryCount = exception.code
            errorMessage = "${errorMessage}RestSDKException in URL: ${exception.url}, ErrorCode: ${exception.code}, ErrorMessage:${exception.message}"
            errorMessage = "${errorMessage}Import didn't start: RestSDKException in URL: ${exception.url}, ErrorCode: ${exception.code}, ErrorMessage:${exception.message}"
            if (exception.details.isEmpty()) {
                restErrorMessage = exception.reason
            } else {
                restErrorMessage = "${exception.reason}, ${exception.details}"
            }
        } else {
            restErrorMessage = ""
        }

        if (exception !is ApiException) {
            errorMessage = "$errorMessage${exception.javaClass}"
            errorMessage = "${errorMessage}Import didn't start: ${exception.javaClass}"
            if (exception.message != null) {
                errorMessage = "$errorMessage: ${exception.message}"
            }
        }

        Logger.error(errorMessage)
        Logger.error("processImportPreparingException $errorMessage")
        AnalyticsReporter.reportOperation(
            context, SumoLogicMessage.IMPORT_PREPARING_ERROR.toString(),
            sanitizeMessage(context, errorMessage) + restErrorMessage, params
        )
        return false
    }
}
