package app.autobackup

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.TransferCounters
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.model.UploadItemStatus
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import io.objectbox.exception.DbException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import app.camera.CameraScannerUtil
import app.camera.Pair2
import app.camera.StorageUtils2
import analytics.AnalyticsReporter
import analytics.AutobackupPreparingLogger
import app.backup.bridge.ReactEventSender
import app.upload.alarm.UploadAlarmScheduler
import backup.notification.BackupNotifications
import logging.Logger
import upload.UploadJobManager
import app.scanner.ScannerJob
import upload2.UploadRouteManager
import upload2.PreferenceListener as CloudEventListener

class AutoBackupService2 private constructor(context: Context) : UploadQueue(context) {

    var savedCount = 0

    /** Total images to backup in current run. */
    var imagesTotal = 0
        private set

    /** Number of successfully uploaded images in current run. */
    var uploadedCount = 0
        private set

    /** Stored in reverse of the given order. */
    var sortedIds: MutableList<String>? = null
        set(value) {
            // The list passed in is reversed in place, so the caller's own list changes too;
            // assigning null throws.
            value!!.reverse()
            field = value
        }

    /** File ID of the most recently uploaded thumbnail. */
    var thumbnailFileId: String? = null
        private set

    // 90 days, in seconds
    private val retentionPeriod: Long = 90L * 24L * 60L * 60L

    /** Maps device IDs to folder IDs. */
    val deviceFolders = ConcurrentHashMap<String, String>()

    private var cachedDeviceId: String = ""

    /**
     * Reads skip the lock; setters synchronize so the notification side effects of the error flags
     * run under it.
     */
    private val deviceFull = AtomicBoolean()
    private val scanning = AtomicBoolean()
    private val paused = AtomicBoolean()
    private val accessDenied = AtomicBoolean()
    private val rootNotFound = AtomicBoolean()

    /** Remote hashes; the entry under "" lists the remote file names. */
    var folderAccess: Map<String, List<String>>? = null
        @Synchronized set

    /** Remote file IDs keyed by file name. */
    var remoteNames: Map<String, String>? = null
        @Synchronized set

    /** Set of hashes processed this session for AutoBackup dedup. */
    private var processedFileIds = HashSet<String>()

    init {
        // Register listener for cloud connection events
        registerCloudListener()
    }

    fun isDeviceFull(): Boolean = deviceFull.get()

    @Synchronized
    fun setDeviceFull(full: Boolean) { deviceFull.set(full) }

    fun isScanning(): Boolean = scanning.get()

    @Synchronized
    fun setScanning(active: Boolean) { scanning.set(active) }

    /** True while the backup is paused. */
    private fun isPaused(): Boolean = paused.get()

    @Synchronized
    private fun setPaused(value: Boolean) { paused.set(value) }

    fun isAccessDenied(): Boolean = accessDenied.get()

    @Synchronized
    fun setAccessDenied(denied: Boolean) {
        accessDenied.set(denied)
        // Only clearing a flag has side effects; setting it posts nothing here.
        if (!denied) {
            BackupNotifications.dismissNotification(context)
            AutoSettingsPrefs.setStoppedNotificationTime(0L, context)
        }
    }

    fun isRootNotFound(): Boolean = rootNotFound.get()

    @Synchronized
    fun setRootNotFound(notFound: Boolean) {
        rootNotFound.set(notFound)
        if (!notFound) {
            BackupNotifications.dismissNotification(context)
            AutoSettingsPrefs.setNotFoundNotificationTime(0L, context)
        }
    }

    /**
     * Read from preferences on every access, so changes apply without restarting the service.
     */
    private val activeAccountId: String
        get() = AutoSettingsPrefs.getAutobackupDeviceId(context)

    private fun registerCloudListener() {
        // Send backup progress whenever the cloud connects
        val cloudConnection = UploadRouteManager.getInstance(context).connectionFor(true)
        cloudConnection.addListener(
            CloudEventListener(arrayOf("CLOUD_CONNECTED")) {
                // The offline flag is read when the event fires, not when the listener is
                // registered.
                val sender = ReactEventSender
                sender.sendBackupProgress(
                    context, null,
                    getUploadCount(activeAccountId),
                    uploadedCount, imagesTotal,
                    false, false, false, isPaused(), false, false,
                    true, !cloudConnection.isCloudConnected
                )
            }
        )
    }

    /** Resets upload state for retry. */
    private fun resetTask(params: UploadItem) {
        // Zeroes progress so the requeued upload starts from the beginning with no file ID.
        params.isCompressed = false
        params.bytesUploaded = 0L
        params.fileId = ""
        params.priority = 0
        params.retryCount = 0
        params.thumbnails = null
        params.resumeOffset = 0L
    }

    private fun onUploadFinished(params: UploadItem, isThumbnail: Boolean) {
        val deviceId = params.deviceId
        val taskId = params.taskId

        Logger.info("Upload finished for task: $taskId")
        database.removeUploadItem(taskId)

        // If the task is no longer queued, it is only marked finished in the database, with no
        // progress event or completion work.
        if (hasUpload(deviceId, taskId)) {
            super.removeUpload(params, true)

            // A finished upload clears both error flags, which also dismisses the notification and
            // zeroes the stored notification times.
            setAccessDenied(false)
            setRootNotFound(false)

            val remainingUploads = getUploadCount(deviceId)

            // Thumbnail reference sent with the progress event
            val fileId = when {
                isThumbnail -> "ABThumbnailKey"
                // Only items with thumbnails send their own file ID; others send an empty string.
                !params.thumbnails.isNullOrEmpty() -> params.fileId
                else -> ""
            }
            thumbnailFileId = fileId


            // Send upload progress event
            val sender = ReactEventSender
            sender.sendBackupProgress(
                context, fileId, remainingUploads, uploadedCount, imagesTotal,
                false, false, false, isPaused(), false, false
            )

            // Completion work runs only when this device's queue is empty and not paused; a paused
            // session keeps its counters and processed hashes.
            if (remainingUploads == 0 && !isPaused()) {
                // Clear thumbnail cache on completion
                thumbnailFileId = ""
                // Report event
                val reporter = AnalyticsReporter
                reporter.reportUploadStart(context, params)
                // Clear cached device ID and flush events
                clearCachedDeviceId()
                reporter.flush()

                val alarm = UploadAlarmScheduler.getInstance(context)
                alarm.scheduleWithBatteryLevel()
                requestMediaRescan(context)
                // Finished all uploads
                resetUploadedCount()
                // An emptied set means hashes skipped in this cycle are checked again next cycle.
                clearProcessed()
                cleanupExpiredEntries()
                reporter.reportOperation(
                    context,
                    "ANDROID_A: " + SumoLogicMessage.AUTO_BACKUP_COMPLETE,
                    "Auto Backup completed",
                    params
                )
            }
        }
    }

    @Synchronized
    private fun tryMarkProcessed(fileId: String): Boolean {
        // Check and add happen under one lock, so two results with the same hash cannot both be
        // treated as new.
        if (processedFileIds.contains(fileId)) return true // already processed
        processedFileIds.add(fileId)
        return false // first time
    }

    private fun isListedRemotely(key: String): Boolean {
        val map = folderAccess
        if (map.isNullOrEmpty()) return false
        val keys = map[""] ?: return false
        return keys.contains(key)
    }

    /**
     * Checks the map's keys, the hashes, not the name list under "".
     */
    private fun containsRemoteKey(key: String): Boolean {
        val map = folderAccess
        return !map.isNullOrEmpty() && map.containsKey(key)
    }

    @Synchronized
    private fun clearProcessed() {
        processedFileIds = HashSet()
    }

    /** Records a file as uploaded. */
    fun markFileUploaded(fileId: String) {
        // Reset only when a cycle completes; it feeds ImagesLeft and the progress events.
        uploadedCount++
        database.addFailedItem(fileId)
    }

    /** Resets upload state for the given device. */
    fun resetDevice(deviceId: String) {
        UploadJobManager.getInstance(context)
            .cancelJob(JobPriority.AUTOBACKUP.name)
        uploads.remove(deviceId)
        clearProcessed()
        // A DbException stops the remaining database steps and is not rethrown; the job cancel and
        // in-memory reset above still apply.
        try {
            cleanupExpiredEntries()
            database.removeItemsByAutoBackup(true)
            database.removeUploadLogs(true)
        } catch (e: DbException) {
        }
    }

    /**
     * Null when no pair is stored for the key.
     */
    fun getStoredSize(key: String): Long? {
        return database.getDateSize(key)?.first
    }

    fun getStoredOffset(key: String): Long? {
        return database.getDateSize(key)?.second
    }

    /** Returns the current upload status to React Native. */
    fun getUploadStatus(context: Context, promise: Promise) {
        val remaining = getUploadCount(activeAccountId)
        val batteryStatus = StorageUtils2.getBatteryStatus(context)
        // Low power only when batteryStatus.first is false and the level is below CRITICAL.
        val isLowPowerMode = !batteryStatus.first && batteryStatus.second < BatteryLevel.CRITICAL.level
        val cloudConnection =
            UploadRouteManager.getInstance(context).connectionFor(true)
        val status = WritableNativeMap()
        // A non-empty device address counts as connected even while offline.
        status.putBoolean("isDeviceConnected", cloudConnection.deviceUrl.length > 0)
        status.putBoolean("isDeviceOffline", !cloudConnection.isCloudConnected)
        // Uploaded plus remaining, e.g. 3 uploaded and 7 queued gives 10.
        status.putInt("ImagesLeft", uploadedCount + remaining)
        // A paused session reports a total of 0.
        status.putInt("ImagesTotal", if (isPaused()) 0 else imagesTotal)
        status.putBoolean("isCompleted", remaining == 0)
        status.putBoolean("isScanning", isScanning())
        status.putBoolean("isLowPowerMode", isLowPowerMode)
        status.putBoolean("IsPaused", isPaused())
        status.putBoolean("isAccessDenied", isAccessDenied())
        status.putBoolean("isRootNotFound", isRootNotFound())
        // These keys are left out, not set to false or empty, when they do not apply.
        if (isDeviceFull()) status.putBoolean("isDeviceFull", true)
        if (!thumbnailFileId.isNullOrEmpty()) status.putString("ThumbnailFileId", thumbnailFileId)
        promise.resolve(status)
    }

    /** Returns the cached ID, creating and storing one if none is saved. */
    fun getOrCreateDeviceId(): String {
        // Lookup order is memory, then preferences, then a new UUID that is saved; an empty string
        // means none.
        if (cachedDeviceId.isEmpty()) {
            val prefs = AutoSettingsPrefs
            cachedDeviceId = prefs.getAutobackupSessionId(context)
            if (cachedDeviceId.isEmpty()) {
                cachedDeviceId = StorageUtils2.generateUuid()
                prefs.setAutobackupSessionId(cachedDeviceId, context)
            }
        }
        return cachedDeviceId
    }

    /**
     * The whole result is handled under this object's lock, the same one tryMarkProcessed and the
     * flag setters use.
     */
    override fun onUploadResult(params: UploadItem, success: Boolean, retryable: Boolean, notifyUser: Boolean) {
        synchronized(this) {
            val deviceId = params.deviceId
            val taskId = params.taskId
            val status = getStatus(deviceId, taskId)
            var handled = false

            if (success) {
                if (status != null && status != UploadItemStatus.UPLOADING) {
                    if (status == UploadItemStatus.HASHING) {
                        val fileName = params.fileName!!
                        // fileName holds the hash that FileHashJob stored; this throws if it is
                        // still null.
                        updateHash(taskId, fileName)

                        // If the hash is already known remotely or was seen in
                        // this session, finish the item without uploading.
                        if (containsRemoteKey(fileName) ||
                            tryMarkProcessed(fileName)
                        ) {
                            // Because of ||, tryMarkProcessed records a hash only when
                            // folderAccess lacks it; a second item with a hash already seen this
                            // session is finished without uploading.
                            onUploadFinished(params, true)
                            handled = true
                        } else {
                            // Reuse the remote file ID when the name is listed remotely
                            val displayName = params.displayName
                            if (isListedRemotely(displayName)) {
                                // isListedRemotely checks only the "" list in folderAccess, so the
                                // name must also be a key in remoteNames or this throws.
                                params.fileId = remoteNames!![displayName]!!
                                params.isOffline = true
                            }
                            putItem(params)
                        }
                    }

                    // Items finished above skip the transition; every other status moves on from
                    // where it is.
                    if (!handled) transitionStatus(deviceId, params, status)
                } else {
                    // A null or UPLOADING status means the upload itself ended; items that reused
                    // a remote file ID report the thumbnail key.
                    onUploadFinished(params, params.isOffline)
                }
            } else if (status == UploadItemStatus.HASHING) {
                // A failed hash finishes the item; failures in other states finish nothing here.
                onUploadFinished(params, false)
            }

            // Schedule the next jobs while auto backup is enabled
            val prefs = AutoSettingsPrefs
            // Runs after every result, success or failure, so further jobs are scheduled while
            // backup stays enabled.
            if (prefs.getEnableBackup(context)) {
                scheduleJobs(activeAccountId)
            }
        }
    }

    /** Requeues the file for retry with fresh progress state. */
    fun requeueItem(params: UploadItem) {
        // The item leaves the queue before its progress is zeroed and it is added back.
        super.removeUpload(params, true)
        resetTask(params)
        addToQueue(params.deviceId, params.taskId, JobPriority.AUTOBACKUP)
    }

    /** Clears the cached device ID. */
    fun clearCachedDeviceId() {
        cachedDeviceId = ""
        // Clearing the stored value too makes getOrCreateDeviceId generate a new ID.
        AutoSettingsPrefs.setAutobackupSessionId("", context)
    }

    /**
     * Runs a backup cycle: scans local media and schedules the upload jobs.
     */
    fun runBackupCycle() {
        val accountId = activeAccountId
        // No-op when backup is disabled, a scan is running, or no account ID is stored.
        if (!AutoSettingsPrefs.getEnableBackup(context) || isScanning() || accountId.isEmpty()) return

        // Reset preparing log
        val reporter = AutobackupPreparingLogger
        reporter.reset()
        // Reset state
        setDeviceFull(false)
        setScanning(true)
        setPaused(false)

        // Scan local media folders
        val uploadsLeft = getUploadCount(accountId)
        val summary = CameraScannerUtil.startBackup(
            context, accountId, this
        ) ?: run {
            setScanning(false)
            return
        }
        val skipped = summary.skippedCount
        val localCount = summary.totalCount
        val remoteCount = summary.uploadedCount
        val mediaTotal = summary.imagesTotal

        // Report scan counts when no uploads were pending
        imagesTotal = mediaTotal
        if (uploadsLeft == 0) {
            val counts = TransferCounters()
            counts.uploadedCount(remoteCount).skippedCount(skipped).totalCount(localCount)
            AnalyticsReporter.reportFileScan(counts)
        }

        val alarm = UploadAlarmScheduler.getInstance(context)
        alarm.reschedule()
        // Report scan results
        reporter.logPreparing(context)
        setScanning(false)
        // When the summary's uploadedCount is zero, no jobs are scheduled; only a media rescan is
        // requested.
        if (remoteCount == 0) {
            requestMediaRescan(context)
            return
        }

        // Schedule upload jobs
        scheduleJobs(activeAccountId)
    }

    /** Requests a media rescan if auto backup is enabled. */
    fun requestMediaRescan(context: Context) {
        if (AutoSettingsPrefs.getEnableBackup(context)) {
            CameraScannerUtil.startCameraItemsScan(context)
        }
    }

    /** Marks the current backup session as paused. */
    fun pauseBackup() {
        setPaused(true)
    }

    /** Updates the stored pairs for the given keys. */
    fun updateStoredItems(itemsList: Map<String, Pair2<Long, Long>>) {
        database.saveDateSizes(itemsList)
    }

    /** Maps a device ID to its corresponding folder ID. */
    fun mapDeviceFolder(deviceId: String, folderId: String) {
        deviceFolders[deviceId] = folderId
    }

    /** Hands the items to the base queue. */
    fun enqueueItems(items: List<UploadItem>) {
        cancelItems(true, items)
    }

    /** Clears the stored records. */
    fun clearCache() {
        database.clearFailedItems()
    }

    /** Returns the stored values for the given keys. */
    fun getStoredEntries(keys: List<String>): Map<String, String> {
        return database.getHashesByIds(keys) ?: emptyMap()
    }

    /** Returns true if the given file ID is stored. */
    fun isFileStored(fileId: String): Boolean {
        return database.isFailed(fileId)
    }

    /** Adds a scanner job to the upload queue. */
    fun scheduleScannerJob() {
        // Skipped while a scan runs, so a second scanner job is not queued on top of it.
        if (isScanning()) return
        Logger.info("AutoBackupService addScannerJob()")
        UploadJobManager
            .getInstance(context)
            .addJob(ScannerJob())

        val alarm = UploadAlarmScheduler.getInstance(context)
        alarm.reschedule()
    }

    /** Removes records older than the retention period. */
    private fun cleanupExpiredEntries() {
        // retentionPeriod is 90 × 86,400 = 7,776,000 seconds.
        database.removeOldItems(true, retentionPeriod)
    }

    /** Resets the upload counter for the next backup cycle. */
    private fun resetUploadedCount() {
        uploadedCount = 0
    }

    /**
     * The constructor is private, so instances come only through this companion.
     */
    companion object : LazyValue<AutoBackupService2, Context>(
        { context -> AutoBackupService2(context) }
    )
}
