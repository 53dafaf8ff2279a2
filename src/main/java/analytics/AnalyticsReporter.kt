/*
 * Holds one optional UploadCallbacks delegate and relays analytics calls to it, and adds helpers
 * that format timestamps and salt-hash file names for those reports. Each report method passes its
 * arguments unchanged to a delegate method, often one with a different name. While no delegate is
 * set, every report method does nothing, so setDelegate must run before reports are expected to
 * arrive. The salt for name hashing is read from AutoSettingsPrefs on every call rather than kept
 * here.
 */
package analytics

import android.content.Context
import android.text.TextUtils
import app.backup.bridge.UploadCallbacks
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.TransferCounters
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import logging.Logger
import org.json.JSONObject
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Utility class for converting and forwarding analytics
 * events to the registered delegate
 */
object AnalyticsReporter {

    /**
     * Null until setDelegate is called; a later call replaces it, and passing null makes every
     * report method a no-op again.
     */
    private var delegate: UploadCallbacks? = null



    @JvmStatic
    fun formatDate(timestamp: Long): String {
        val timezone = TimeZone.getDefault()
        // A new formatter is built on each call, so no SimpleDateFormat state is shared between
        // callers; the pattern includes milliseconds and a numeric offset for the device's default
        // zone.
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z", Locale.US)
        dateFormat.timeZone = timezone
        // A timestamp of zero or below counts as absent, and the current time is formatted
        // instead.
        return dateFormat.format(if (timestamp > 0) Date(timestamp) else Date())
    }

    @JvmStatic
    fun anonymizeName(context: Context, message: String): String {
        val hash = AutoSettingsPrefs.instance.getPipHash(context)
        // Hashing happens only when both the stored salt and the message are non-empty; otherwise
        // the message comes back unchanged.
        return if (!TextUtils.isEmpty(hash) && !TextUtils.isEmpty(message)) md5Hash(
            message,
            hash!!
        ) else message
    }

    private fun md5Hash(str: String, salt: String): String {
        val salted = str + salt
        try {
            //Create MessageDigest object for MD5
            val digest: MessageDigest = MessageDigest.getInstance("MD5")
            // US_ASCII encodes each char as one byte, so the char count matches the byte count
            // passed to update.
            val length: Int = salted.length

            //Update input string in message digest
            digest.update(salted.toByteArray(StandardCharsets.US_ASCII), 0, length)

            //Converts message digest value in base 16 (hex)
            val md5Raw: ByteArray = digest.digest()
            val md5Hex: BigInteger = BigInteger(1, md5Raw)
            // BigInteger drops leading zero digits, so the width is fixed at twice the digest
            // size: 16 MD5 bytes give the pattern %032x, which pads to 32 hex characters.
            val md5String = String.format("%0" + (md5Raw.size shl 1) + "x", md5Hex)
            return md5String
        } catch (e: Exception) {
            Logger.warning("Cannot make MD5 hashing, using standard androd hashcode")
        }
        // Fallback hashes the unsalted input
        return str.hashCode().toString()
    }

    /**
     * Runs the same salt check that anonymizeName uses to decide whether it hashes.
     */
    fun hasDeviceId(context: Context): Boolean {
        val hash = AutoSettingsPrefs.instance.getPipHash(context)
        return !TextUtils.isEmpty(hash)
    }

    /**
     * Routes to the delegate's reportUploadFailure; reportUploadResult below is the method that
     * reaches reportUploadEvent.
     */
    fun reportUploadEvent(context: Context?, params: UploadItem, uploadEvent: UploadEvent) {
        delegate?.reportUploadFailure(context, params, uploadEvent)
    }

    fun reportUploadResult(context: Context?, params: UploadItem, uploadEvent: UploadEvent) {
        delegate?.reportUploadEvent(context, params, uploadEvent)
    }

    fun reportUploadStart(context: Context, params: UploadItem) {
        delegate?.onFileUploaded(context, params)
    }

    fun reportBatchStatus(batchStart: Boolean, timestamp: Long, useCellular: Boolean) {
        delegate?.notifyStorageStatus(batchStart, timestamp, useCellular)
    }

    fun flush() {
        delegate?.notifyBackupCancelled()
    }

    fun clearState() {
        delegate?.clearPendingUploads()
    }

    fun reportFileScan(params: TransferCounters) {
        delegate?.notifyDeviceUpdate(params)
    }

    fun reportSyncState(params: TransferCounters) {
        delegate?.handleDeviceRemoved(params)
    }

    fun reportOperation(context: Context, operation: String, details: String, params: UploadItem) {
        delegate?.notifyFileUploadError(context, operation, details, params)
    }

    fun reportEvent(
        context: Context,
        operation: String,
        details: String,
        type: String?,
        sessionId: String,
        fileCount: Int,
        isSync: Boolean,
        deviceType: DeviceType
    ) {
        delegate?.notifyBackupStarted(
            context,
            operation,
            details,
            type,
            sessionId,
            fileCount,
            isSync,
            deviceType
        )
    }

    fun sendSumoLogicMessage(
        context: Context,
        operation: SumoLogicMessage,
        message: String
    ) {
        delegate?.sendSumoLogicMessage(context, operation, message)
    }

    fun reportDetails(
        context: Context,
        details: JSONObject,
        sessionId: String,
        deviceId: String
    ) {
        delegate?.sendAnalyticsJson(context, details, sessionId, deviceId)
    }

    fun setDelegate(delegate: UploadCallbacks?) {
        this.delegate = delegate
    }
}
