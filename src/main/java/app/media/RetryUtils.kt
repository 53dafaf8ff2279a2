/*
 * Decides whether a failed upload, import preparation or camera-roll scan should be tried again.
 * It also performs the side effects that go with each answer: refreshing the access token,
 * resetting the upload route, stopping or restarting automatic backup, and reporting to
 * UploadAnalytics. handle maps each HTTP status to its own rule. shouldRetry retries only after
 * 401 or 503, and handleError only reports.
 */
package app.media

import android.content.Context
import app.analytics.UploadAnalytics
import app.auth.TokenStore
import app.upload.UploadService
import app.upload.error.InvalidFileException
import app.upload.error.RouteException
import app.upload.error.UploadException
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.UploadTask
import logging.Logger
import upload2.UploadRouteManager

/**
 * Retry rules of the WorkManager uploads: what a failed request means for the task, its queue and
 * the connection, and whether to try again.
 */
object RetryUtils {

    private fun refreshToken(context: Context, task: UploadTask) {
        try {
            // A failed refresh is logged and swallowed, so callers still return true and retry
            // with the old token.
            task.accessToken = TokenStore.INSTANCE.getValidToken(context, false, true)
        } catch (e: Exception) {
            Logger.error("Token refresh failed: ${e.message}")
        }
    }

    private fun restartAutobackup(context: Context, task: UploadTask) {
        // Only automatic tasks restart backup. A manual task is left alone but is still not
        // retried.
        if (task.isAutoUpload) Util.restartAutobackup(context, AutoSettingsStore.getAutobackupDeviceId(context))
    }

    /**
     * An upload failed: true when it should be retried. The HTTP status is kept in the task's
     * responseCode.
     */
    fun handle(context: Context, e: Exception, task: UploadTask, restWrapper: UploadService): Boolean {
        if (e is RouteException) {
            task.responseCode = e.code
            Logger.error(e.message)
            return when (e.code) {
                // A 400 whose body contains "key":"fileInTrash" ends the task and restarts backup.
                // Any other 400 is retried.
                400 -> if (e.message?.contains("\"key\":\"fileInTrash\"") == true) {
                    restartAutobackup(context, task); false
                } else true
                401 -> { refreshToken(context, task); true }
                // Uploads are stopped first. The return value then retries only automatic tasks,
                // so a manual upload gets false.
                403 -> { Util.handleStopState(context, task.isAutoUpload); task.isAutoUpload }
                // A 404 without parentNotFound in the body clears the task's fileUploadId and is
                // retried.
                404 -> if (e.message?.contains("\"key\":\"parentNotFound\"") == true) {
                    restartAutobackup(context, task); false
                } else { task.fileUploadId = ""; true }
                // A device that compares content hashes has judged the conflict itself; otherwise
                // the upload is retried unless the same file is already there.
                409 -> !FileHashResolver.INSTANCE.isDeviceVersionAtLeast(task.deviceApiVersion) &&
                        !(try { restWrapper.isAlreadyUploaded(context, task) } catch (e: Exception) { false })
                500 -> true
                // Automatic tasks reset the upload state. No task is retried after a 507.
                507 -> { if (task.isAutoUpload) Util.resetUploadState(context); false }
                // Both gateway errors reset the route for the task's kind before the retry.
                503, 504 -> { UploadRouteManager.getInstance(context).resetRoute(task.isAutoUpload, false); true }
                else -> false
            }
        }
        // Reported as PREPARED_ERROR and never retried.
        if (e is InvalidFileException || e is UploadException) {
            UploadAnalytics.logFailure(context, task, UploadEvent(UploadEvent.EventType.PREPARED_ERROR, e.message))
            return false
        }
        // Any other exception is reported as ERROR with its class and message, resets the route,
        // and is retried.
        UploadAnalytics.logFailure(context, task, UploadEvent(UploadEvent.EventType.ERROR, "Upload exception. ${e.javaClass} Error message: ${e.message}"))
        UploadRouteManager.getInstance(context).resetRoute(task.isAutoUpload, false)
        return true
    }

    /**
     * Preparing an import failed: true only after a refreshed token (401) or a reset route (503).
     */
    fun shouldRetry(context: Context, e: Exception, task: UploadTask): Boolean {
        // 401 and 503 return before responseCode is set, so the task keeps its earlier status.
        // Every other HTTP status is stored, and the import ends.
        if (e is RouteException) {
            when (e.code) {
                401 -> { refreshToken(context, task); return true }
                503 -> { UploadRouteManager.getInstance(context).resetRoute(false, false); return true }
            }
            task.responseCode = e.code
        }
        val message = "Import didn't start: ${e.javaClass}: ${e.message}"
        Logger.error(message)
        UploadAnalytics.logEvent(context, "ANDROID_M: ${SumoLogicMessage.IMPORT_PREPARING_ERROR}", message, task)
        return false
    }

    /**
     * A camera-roll scan failed: reported; any failure other than an HTTP error also resets the
     * automatic backup's route.
     */
    fun handleError(context: Context, e: Exception, task: UploadTask) {
        // An HTTP error leaves the route unchanged, since the device did answer. Any other failure
        // resets the automatic route.
        if (e !is RouteException) UploadRouteManager.getInstance(context).resetRoute(true, false)
        val message = "Auto Backup won't start: ${e.javaClass}: ${e.message}"
        Logger.error(message)
        UploadAnalytics.logEvent(context, "ANDROID_A: ${SumoLogicMessage.SCAN_FOLDERS_ERROR}", message, task)
    }
}
