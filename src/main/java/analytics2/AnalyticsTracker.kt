/*
 * Counts auto and manual uploads in shared counters and sends the totals to Localytics as events.
 * recordUploadedFile adds files, snapshotAndReset copies one mode's counters into a
 * LocalyticsParams and zeroes them, and trackEvent builds attributes from those params and tags
 * the event. Counters and sessionStartTime are only touched inside counterLock blocks, and
 * lastUploadTime only inside eventLock blocks. startSession and closeUploadSession do nothing when
 * AutoSettingsStore.getSumologEnabled returns false.
 */
package analytics2

import android.content.Context
import com.localytics.androidx.Localytics
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.LocalyticsActionType
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadTask
import java.text.DecimalFormat
import java.util.Date
import kotlinx.coroutines.sync.Mutex
import logging.Logger
import app.media.Util

internal object AnalyticsTracker {

    /**
     * Running totals for auto uploads: recordUploadedFile adds to them, and snapshotAndReset reads
     * them and then zeroes them.
     */
    private var autoUploadBytes = 0L
    private var autoUploadCount = 0
    private var autoSessionCount = 0
    private var autoFinishedCount = 0
    private var manualUploadBytes = 0L
    private var manualUploadCount = 0
    private var manualSessionCount = 0
    private var manualFinishedCount = 0
    /**
     * Milliseconds set by recordSessionStart. Zero means no start was recorded, so no duration is
     * computed.
     */
    private var sessionStartTime = 0L

    /**
     * Counters and the upload throttle each have their own lock.
     */
    private val counterLock = Mutex()
    private val eventLock = Mutex()
    /**
     * Starts at 0, so the first uploadIfDue call always uploads.
     */
    private var lastUploadTime = 0L

    // Pushes queued events at most once every five seconds
    private fun uploadIfDue() {
        // The check and the update run in one eventLock block. For example, an upload at 12,000 ms
        // sets lastUploadTime, a call at 15,000 is skipped, and a call at 17,000 uploads.
        Util.runBlockingOperation(eventLock) {
            val now = Date().time
            if (now >= lastUploadTime + FIVE_SECONDS) {
                lastUploadTime = now
                Localytics.upload()
            }
        }
    }

    /**
     * Only session open and close check this; trackEvent tags events whatever the setting.
     */
    private fun isOffline(context: Context) = !AutoSettingsStore.getSumologEnabled(context)

    private fun buildEventAttributes(
        type: LocalyticsActionType,
        params: LocalyticsParams
    ): MutableMap<String, String>? {
        // A snapshot with no files gives no attributes, so trackEvent tags and uploads nothing.
        if (params.totalCount == 0) return null

        val attrs = mutableMapOf(
            TOTAL_NUMBER_OF_FILES to params.totalCount.toString(),
            DEVICE_KEY to params.deviceType.title,
            CORRELATION_ID to params.correlationId
        )

        when (type) {
            LocalyticsActionType.START_AUTO_UPLOAD -> {
                attrs[NUMBER_OF_PHOTOS] = params.imagesCount.toString()
                attrs[NUMBER_OF_VIDEOS] = params.videosCount.toString()
            }
            LocalyticsActionType.FINISH_AUTO_UPLOAD,
            LocalyticsActionType.FINISH_MANUAL_UPLOAD -> {
                // Bytes divided by 1024 three times, shown to three decimals: 1,610,612,736 bytes
                // gives 1.5, written as "1.500".
                val sizeGb = (params.transferredSize.toFloat() / KB_BYTES / KB_BYTES / KB_BYTES)
                attrs[TOTAL_TRANSFER_SIZE] = DecimalFormat(DECIMAL_FORMAT).format(sizeGb.toDouble())
                attrs[NUMBER_OF_PHOTOS] = params.imagesCount.toString()
                attrs[NUMBER_OF_VIDEOS] = params.videosCount.toString()
                attrs[DURATION] = params.duration.toString()
            }
            LocalyticsActionType.START_MANUAL_UPLOAD -> {
                attrs[UPLOAD_CONTEXT] = if (params.isCamera)
                    TAKE_A_PHOTO_FRAGMENT
                else
                    FILES_AND_FOLDERS_FRAGMENT
            }
        }

        return attrs
    }

    fun recordSessionStart(params: LocalyticsParams) {
        Util.runBlockingOperation(counterLock) {
            sessionStartTime = params.startTime
        }
    }

    fun trackEvent(event: LocalyticsActionType, params: LocalyticsParams) {
        // Localytics runtime failures are logged and not passed to the caller.
        buildEventAttributes(event, params)?.let {
            try {
                Localytics.tagEvent(event.title, it)
                uploadIfDue()
            } catch (e: RuntimeException) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Each call counts one file and its bytes, and isFinished picks which of the two other
     * counters grows.
     */
    fun recordUploadedFile(isAuto: Boolean, bytes: Long, isFinished: Boolean) {
        Util.runBlockingOperation(counterLock) {
            if (isAuto) {
                autoUploadBytes += bytes
                autoUploadCount++
                if (isFinished) autoFinishedCount++ else autoSessionCount++
            } else {
                manualUploadBytes += bytes
                manualUploadCount++
                if (isFinished) manualFinishedCount++ else manualSessionCount++
            }
        }
    }

    fun closeUploadSession(context: Context) {
        // Uploads directly, without the five-second throttle, and then closes the session.
        if (isOffline(context)) return
        try {
            Localytics.upload()
            Localytics.closeSession()
        } catch (e: RuntimeException) {
            Logger.logException(e)
        }
    }

    fun startSession(context: Context) {
        if (isOffline(context)) return
        try {
            Localytics.integrate(context)
            Localytics.openSession()
        } catch (e: RuntimeException) {
            Logger.logException(e)
        }
    }

    /**
     * Reads and zeroes one mode's counters in a single counterLock block, so files recorded later
     * go into the next snapshot. The other mode's counters are left as they are, and so is
     * sessionStartTime when the mode is manual.
     */
    fun snapshotAndReset(isAuto: Boolean, task: UploadTask): LocalyticsParams =
        Util.runBlockingOperation(counterLock) {
            LocalyticsParams().apply {
                if (isAuto) {
                    transferredSize = autoUploadBytes
                    totalCount = autoUploadCount
                    imagesCount = autoSessionCount
                    videosCount = autoFinishedCount
                    autoUploadBytes = 0L
                    autoUploadCount = 0
                    autoSessionCount = 0
                    autoFinishedCount = 0
                    // Duration is in whole seconds: a start of 10,000 ms and a current time of
                    // 75,500 ms give 65. With no recorded start, duration keeps the
                    // LocalyticsParams default.
                    if (sessionStartTime > 0L) {
                        duration = (System.currentTimeMillis() - sessionStartTime) / 1000
                        sessionStartTime = 0L
                    }
                } else {
                    transferredSize = manualUploadBytes
                    totalCount = manualUploadCount
                    imagesCount = manualSessionCount
                    videosCount = manualFinishedCount
                    manualUploadBytes = 0L
                    manualUploadCount = 0
                    manualSessionCount = 0
                    manualFinishedCount = 0
                }
                deviceType = task.deviceType
                // A null session id becomes an empty correlation id.
                correlationId = task.sessionId ?: ""
            }
        } as LocalyticsParams

    private const val TOTAL_NUMBER_OF_FILES = "Total number of files"
    private const val DEVICE_KEY = "Device"
    private const val CORRELATION_ID = "Correlation ID"
    private const val NUMBER_OF_PHOTOS = "Number of photos"
    private const val NUMBER_OF_VIDEOS = "Number of videos"
    private const val TOTAL_TRANSFER_SIZE = "Total transfer size [GB]"
    private const val DURATION = "Duration"
    private const val UPLOAD_CONTEXT = "Upload context"
    private const val TAKE_A_PHOTO_FRAGMENT = "Take a photo"
    private const val FILES_AND_FOLDERS_FRAGMENT = "Files and folders"
    private const val KB_BYTES = 1024
    private const val DECIMAL_FORMAT = "0.000"
    private const val FIVE_SECONDS = 5_000L
}
