/*
 * Runs automatic camera-roll backup as a single upload queue built on BaseUploadQueue, created
 * once per process through the companion from a Context. startAutobackup hands each intent to
 * processIntent on an IO coroutine, which stops the service, enqueues a scan, or resets device
 * state and then schedules a scan. runScan calls CameraBackupScanner to fill the queue and then
 * schedules jobs; onJobFinished moves each job through PENDING, HASHING, HASHED and UPLOADING,
 * drops duplicate hashes, and hands finished jobs to onUploadFinished. onUploadFinished reports
 * progress and, once the queue empties while not paused, ends the backup session. Status flags are
 * AtomicBooleans, and the seen-hash set and remote maps are changed under the inherited mutex.
 */
package app.upload

import app.analytics.UploadAnalytics
import app.analytics.UploadAnalytics2
import app.autobackup.LazyValue as SingletonHolder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.media.CameraBackupScanner
import app.camera.Pair2 as LongPair
import app.media.Util
import app.upload.error.RouteException
import app.upload.error.UploadException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadItemStatus
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.service.UploadService
import com.selrovik.keystone.android.upload.upload.enums.AutoBackupServiceExtra
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import io.objectbox.exception.DbException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import logging.Logger
import org.json.JSONException
import app.status.BackupStatusReporter
import app.upload.alarm.UploadAlarmScheduler
import upload.BackgroundJobManager
import upload.ScanJob
import upload2.PreferenceListener
import upload2.UploadRouteManager
import java.io.IOException
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Represents an Upload Queue.
 */
class AutoBackupUploadManager private constructor(context: Context) : BaseUploadQueue(context) {
    /**
     * Only stored and returned through getBatchCount and setBatchCount; nothing else in this class
     * reads it.
     */
    private var batchCount = 0
    /**
     * Set from the scanner's total on each successful runScan; getUploadStatus reports it as 0
     * while paused.
     */
    var imagesTotal = 0
        private set
    /**
     * Raised by recordFileSubmitted and set back to 0 only when onUploadFinished sees the queue
     * drain while not paused.
     */
    var uploadedCount = 0
        private set
    /**
     * setKeyList applies !! to its argument, so passing null throws instead of clearing the list.
     */
    private var keyList: List<String?>? = null
    /**
     * Set on every finished tracked job: "ABThumbnailKey" when the file counts as uploaded, the
     * task's fileUploadId when it has a non-empty thumbnail list, otherwise "". It is emptied when
     * the session completes.
     */
    var thumbnailFileId: String? = null
        private set
    /**
     * The "" key lists root folder names for isInRemoteFolderList, and hasRemoteName tests hashes
     * against the map's keys. Writes go through setRemoteFolders under the mutex.
     */
    private var remoteFolders: Map<String, List<String>>? = null
    /**
     * Maps a file name to the upload id a hashed job adopts when its name is in the root folder
     * list; onJobFinished reads it with !!, so it must hold every such name.
     */
    private var remoteNameMap: Map<String, String>? = null
    /**
     * Scan window in seconds: 90 × 24 × 3600 = 7,776,000, passed to database.applyScanWindow.
     */
    private val scanWindow = 90L * 24 * 3600
    /**
     * Device id to folder id; getFolderIdMap returns this same map, so callers' changes are
     * shared.
     */
    private val folderIdMap = ConcurrentHashMap<String, String>()
    /**
     * Session ID and flags related to the status of the queue.
     */
    private var deviceId = ""
    private val deviceFull = AtomicBoolean()
    private val scanning = AtomicBoolean()
    private val paused = AtomicBoolean()
    private val accessDenied = AtomicBoolean()
    private val rootNotFound = AtomicBoolean()
    /**
     * Hashes seen in the current session, used by tryMarkSeen to detect duplicates; nullable
     * because job hashes pass through unchanged.
     */
    private var seenFileIds = HashSet<String?>()
    var folderExists = false

    init {
        // Runs once per instance, so the connection listener is registered only once.
        registerConnectionListener()
    }

    /**
     * Extras are checked in a fixed order: STOP_AUTOBACKUP wins and returns, GET_CAMERA_ITEMS only
     * enqueues a scan, RESTORE_AUTOBACKUP does nothing, and any other intent may cancel or reset
     * routes before scheduling a scan.
     */
    private fun processIntent(intent: Intent, mgr: AutoBackupUploadManager) {
        if (intent.hasExtra("STOP_AUTOBACKUP")) {
            startScanWithFlush()
            // Blocks this IO coroutine until stopService returns; the flush runs once the SCAN job
            // is cancelled.
            runBlocking(Dispatchers.Default) {
                context.stopService(Intent(context, UploadService::class.java))
            }
            return
        }

        if (intent.hasExtra("GET_CAMERA_ITEMS")) {
            addScannerJob2()
        } else if (intent.hasExtra("RESTORE_AUTOBACKUP")) {
            // Restore requests are ignored here.
        } else {
            if (intent.hasExtra("CANCEL_UPLOADS")) {
                // Cancelling acts only when a device id comes with it; the !! means that extra
                // must hold a String, or a null read throws.
                if (intent.hasExtra("CURRENT_DEVICE_ID")) {
                    val oldDeviceId =
                        intent.getStringExtra("CURRENT_DEVICE_ID")
                    mgr.resetForDevice(oldDeviceId!!)
                    mgr.setAccessDenied(false)
                    mgr.setRootNotFound(false)
                }
            }
            if (intent.hasExtra("RESET_ROUTES")) {
                UploadRouteManager.getInstance(context).resetRoute(true, true)
            }
            // With RESTART_AUTOBACKUP the running scan is cancelled and state reset first; without
            // it a scan is only enqueued if none is running.
            val scan = intent.hasExtra("RESTART_AUTOBACKUP")
            scheduleScan(scan)
        }
    }

    private fun registerConnectionListener() {
        val preferences = UploadRouteManager.getInstance(context).connectionFor(true)
        // Reports the backup status whenever the cloud connection changes
        preferences.addListener(PreferenceListener(arrayOf("CLOUD_CONNECTED")) {
            BackupStatusReporter.report(
                context, null, getJobCount(currentDeviceId), uploadedCount,
                imagesTotal, false, false, false, isPaused(), false, false, true,
                !preferences.isCloudConnected
            )
        })
    }

    private fun resetSeenFiles()  {
        // The set is replaced rather than cleared, inside the same mutex tryMarkSeen uses, so a
        // check sees either the whole old set or the new empty one; the lambda's null result is
        // ignored.
        Util.runBlockingOperation(mutex) {
            seenFileIds = HashSet<String?>()
            null
        }
    }

    private fun resetUploadedCount() {
        uploadedCount = 0
    }

    private fun scheduleScan(scan: Boolean) {
        // When backup is disabled nothing is scheduled, whatever the intent asked.
        if (AutoSettingsStore.getEnableBackup(context)) {
            if (scan) {
                startScanJob(context) { addScannerJob2() }
            } else {
                addScannerJob2()
            }
        }
    }

    private fun addScannerJob2() {
        // The scanning flag makes this a no-op while a scan runs; startScanJob clears the flag
        // first so a restart is not skipped.
        if (!isScanning()) {
            Logger.d("AutoBackup addScannerJob()")
            BackgroundJobManager.enqueue(context, ScanJob())
            UploadAlarmScheduler.getInstance(context).scheduleWithBatteryLevel()
        }
    }

    private fun startScanWithFlush() {
        startScanJob(context) { flushDatabase() }
    }

    private fun startScanJob(context: Context, func: () -> Unit) {
        // Resets state for the stored device id, then cancels the "SCAN" job, and runs func only
        // after the cancel.
        resetForDevice(AutoSettingsStore.getAutobackupDeviceId(context))
        setScanning(false)
        BackgroundJobManager.cancelAndThen(context, "SCAN", func)
    }

    private fun flushDatabase() {
        // Database errors are swallowed, so a failed flush still lets the stop path continue.
        try {
            database.flush()
        } catch (e: DbException) {
        }
    }

    private fun setScanWindow() {
        database.applyScanWindow(true, scanWindow)
    }

    private fun resetForDevice(devId: String) {
        // Cancels queued "AUTOBACKUP" jobs, drops the device's in-memory uploads and seen hashes,
        // then re-applies the scan window and clears scanned and hashed marks. If setScanWindow
        // throws, the two resets after it are skipped.
        BackgroundJobManager.cancel(context, "AUTOBACKUP")
        uploadsByDevice.remove(devId)
        resetSeenFiles()
        try {
            setScanWindow()
            database.resetScanned(true)
            database.resetHashed(true)
        } catch (e: DbException) {
        }
    }

    private fun onUploadFinished(task: UploadTask, isUploaded: Boolean) {
        val deviceId = task.deviceId
        val taskId = task.taskId
        Logger.d("Upload finished for task: " + taskId)
        // The task leaves the database even when the queue no longer tracks it; the steps below
        // run only for tracked jobs.
        database.removeTask(taskId)
        if (containsJob(deviceId, taskId)) {
            super.cancelJob(task, true)
            setAccessDenied(false)
            setRootNotFound(false)

            val total = getJobCount(deviceId)
            // Example: a dropped HASHING job with thumbnails ["t1"] and fileUploadId "f9" yields
            // "f9"; with null or empty thumbnails it yields ""; any uploaded job yields
            // "ABThumbnailKey".
            val thumbnailId = if(!isUploaded){
                if(task.thumbnails != null){
                    if (!task.thumbnails!!.isEmpty()) task.fileUploadId else ""
                }else{
                    ""
                }
            }else "ABThumbnailKey"
            thumbnailFileId = thumbnailId
            BackupStatusReporter.report(context, thumbnailId, total, uploadedCount,
                imagesTotal, false, false, false, isPaused(),
                false, false)
            // A paused queue that reaches zero keeps its session; otherwise the session ends: the
            // session id is reset, the alarm cancelled, counters and seen hashes cleared.
            if (total == 0 && !isPaused()) {
                thumbnailFileId = ""
                val analytics = UploadAnalytics
                analytics.trackBackupComplete(context, task)
                resetDeviceId()
                analytics.endSession(task)
                UploadAlarmScheduler.getInstance(context).cancelAlarm()
                resetUploadedCount()
                resetSeenFiles()
                setScanWindow()
                analytics.logEvent(context,
                    "ANDROID_A: " + SumoLogicMessage.AUTO_BACKUP_COMPLETE, "Auto Backup completed",task)
            }
        }
    }

    /**
     * Read from AutoSettingsStore on every access, so a changed device id takes effect
     * immediately.
     */
    private val currentDeviceId: String
        get() = AutoSettingsStore.getAutobackupDeviceId(context)

    /**
     * Clears both the cache and the stored value, so the next getDeviceId creates a new session
     * id.
     */
    fun resetDeviceId() {
        deviceId = ""
        AutoSettingsStore.setAutobackupSessionId("", context)
    }

    private fun startUploadService() {
        val fgIntent = Intent(context, UploadService::class.java)
        fgIntent.action = AutoBackupServiceExtra.START_AUTOBACKUP.toString()
        // From Android 12 on, the service is started from the main thread
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val handler = Handler(Looper.getMainLooper())
            handler.post(object : Runnable {
                override fun run() {
                    startServiceSafely(this@AutoBackupUploadManager, fgIntent)
                }
            })
        } else {
            ContextCompat.startForegroundService(context, fgIntent)
        }
    }

    private fun startServiceSafely(mgr: AutoBackupUploadManager, fgIntent: Intent) {
        // Any exception is caught and logged, so a refused foreground start never crashes the
        // posted runnable.
        try {
            ContextCompat.startForegroundService(mgr.context, fgIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("Failed to start Upload FS " + e.message)
        }
    }

    private fun tryMarkSeen(fileId: String?): Boolean {
        // Test-and-add under the mutex: the first call for "h1" records it and returns false, and
        // any later call in the same session returns true.
        return Util.runBlockingOperation(mutex) {
            if (seenFileIds.contains(fileId)) {
                true
            } else {
                seenFileIds.add(fileId)
                false
            }
        } as Boolean
    }

    private fun isInRemoteFolderList(folderName: String?): Boolean {
        // False when the map is null or empty or has no "" entry; otherwise true only when
        // folderName is listed under "".
        if (remoteFolders == null || remoteFolders!!.isEmpty()) return false
        val rootFolders = remoteFolders!![""] ?: return false
        return rootFolders.contains(folderName)
    }


    private fun hasRemoteName(fileHash: String?): Boolean {
        // Checks the hash against the keys of remoteFolders, not remoteNameMap.
        return if (remoteFolders == null || remoteFolders!!.isEmpty()) false else remoteFolders!!
            .containsKey(fileHash)
    }

    fun isScanning(): Boolean {
        return scanning.get()
    }

    fun isRootNotFound(): Boolean {
        return rootNotFound.get()
    }

    private fun isPaused(): Boolean {
        return paused.get()
    }

    fun isAccessDenied(): Boolean {
        return accessDenied.get()
    }

    fun isDeviceFull(): Boolean {
        return deviceFull.get()
    }

    fun retryUpload(params: UploadTask) {
        // Cancels the current job, clears progress, upload id, retry count, cursor and thumbnails,
        // then queues it again at AUTOBACKUP priority so it starts from scratch.
        super.cancelJob(params, true)
        params.setTransferredSize(0L).setFileUploadId("").setRetryCount(0)
            .setCursor(0L).setThumbnails(null)
        addToQueue(params.deviceId, params.taskId, JobPriority.AUTOBACKUP)
    }

    @Throws(IOException::class, RouteException::class, UploadException::class, JSONException::class)
    fun runScan() {
        val deviceId = currentDeviceId
        // Runs only with backup enabled, no scan in progress and a non-empty device id; otherwise
        // it returns without side effects.
        if (AutoSettingsStore.getEnableBackup(context) && !isScanning() && deviceId.isNotEmpty()) {
            val scanAnalytics = UploadAnalytics2
            scanAnalytics.startScan()
            setDeviceFull(false)
            setScanning(true)
            setPaused(false)
            val jobCount = getJobCount(deviceId)
            // A null scan result clears the scanning flag and ends the scan without tracking or
            // scheduling.
            val scanResult = CameraBackupScanner.backupCameraRoll(context, deviceId, this) ?: run {
                setScanning(false)
                return
            }
            // Destructured by position, so the scanner result's component order decides which
            // count lands where.
            val (scannedCount, skippedCount, queuedCount, totalCount, lastTask) = scanResult
            imagesTotal = totalCount
            // Scan analytics are sent only when the queue was empty before this scan.
            if (jobCount == 0) {
                val analytics = UploadAnalytics
                val localyticsParams = LocalyticsParams()
                localyticsParams.totalCount = queuedCount
                localyticsParams.imagesCount = scannedCount
                localyticsParams.videosCount = skippedCount
                localyticsParams.deviceType = lastTask.deviceType
                // getDeviceId creates and stores a session id here if none exists yet.
                localyticsParams.correlationId = getDeviceId()
                localyticsParams.startTime = System.currentTimeMillis()
                analytics.trackScan(localyticsParams)
            }
            UploadAlarmScheduler.getInstance(context).scheduleWithBatteryLevel()
            scanAnalytics.finishScan(context)
            setScanning(false)
            // The device id is read again, so jobs are scheduled for whatever id is stored after
            // the scan.
            scheduleJobs(currentDeviceId)
        }
    }

    fun saveItemBytes(itemsList: Map<String, LongPair<Long, Long>>) {
        database.saveByteCounts(itemsList)
    }

    @Synchronized
    fun setPaused(paused: Boolean) {
        this.paused.set(paused)
    }

    fun markPaused() {
        setPaused(true)
    }

    fun recordFileSubmitted(fileId: String) {
        // Raises the in-memory count reported as progress and marks the file submitted in the
        // database.
        uploadedCount++
        database.markSubmitted(fileId)
    }

    @Synchronized
    fun setAccessDenied(accessDenied: Boolean) {
        this.accessDenied.set(accessDenied)
        // Clearing the flag also resets the stored stopped-notification time to 0.
        if (!accessDenied) AutoSettingsStore.setStoppedNotificationTime(0, context)
    }

    fun mapDeviceFolder(deviceId: String, folderId: String) {
        // Overwrites any earlier folder for the same device.
        folderIdMap[deviceId] = folderId
    }

    fun getKeyList(): List<String?>? {
        return keyList
    }

    fun setKeyList(keyList: List<String?>?) {
        this.keyList = keyList!!
    }

    @Synchronized
    fun setDeviceFull(deviceFull: Boolean) {
        this.deviceFull.set(deviceFull)
    }

    fun getBatchCount(): Int {
        return batchCount
    }

    fun setBatchCount(batchCount: Int) {
        this.batchCount = batchCount
    }

    fun setRemoteFolders(b: Map<String, List<String>>?) {
        // Written under the mutex; null makes both remote-folder checks return false.
        Util.runBlockingOperation(mutex) {
            remoteFolders = b
            null
        }
    }

    fun setRemoteNameMap(remoteNameMap: Map<String, String>) {
        Util.runBlockingOperation(mutex) {
            this.remoteNameMap = remoteNameMap
            null
        }
    }

    @Synchronized
    fun setScanning(scanning: Boolean) {
        this.scanning.set(scanning)
    }

    @Synchronized
    fun setRootNotFound(rootNotFound: Boolean) {
        this.rootNotFound.set(rootNotFound)
        // Clearing the flag also resets the stored not-found-notification time to 0.
        if (!rootNotFound) AutoSettingsStore.setNotFoundNotificationTime(0, context)
    }
    /**
     * Starts the upload service if "START_AUTOBACKUP" was passed,
     * then processes the intent in the background.
     */
    fun startAutobackup(intent: Intent = Intent()) {
        if (intent.hasExtra("START_AUTOBACKUP")) {
            startUploadService()
        }
        // Each call starts its own IO coroutine, so processing runs off the caller's thread and
        // calls do not wait for one another.
        CoroutineScope(Dispatchers.IO).launch { processIntent(intent, this@AutoBackupUploadManager) }
    }

    fun saveItemsList(items: List<UploadTask>) {
        // Passes true to the inherited saveItems along with the whole list.
        saveItems(true, items)
    }

    fun getFolderIdMap(): ConcurrentHashMap<String, String> {
        return folderIdMap
    }

    fun getUploadedBytes(key: String): Long? {
        // Returns the first value of the stored pair (uploaded bytes), or null when the key has no
        // record.
        val totaluploadedBytes=database.getByteCounts(key)
        if(totaluploadedBytes!=null){
            return totaluploadedBytes.first
        }else{
            return null
        }
    }

    fun getTotalBytes(key: String): Long? {
        // Returns the second value of the stored pair (total bytes), or null when the key has no
        // record.
        val totalBytes=database.getByteCounts(key)
        if(totalBytes!=null){
            return totalBytes.second
        }else{
            return null
        }
    }

    fun getRemoteNames(keys: List<String>): Map<String, String> {
        return database.getRemoteNames(keys)
    }

    fun isFileUploaded(fileId: String): Boolean {
        return database.isUploaded(fileId)
    }

    fun getUploadStatus(ctx: Context, promise: Promise) {
        val deviceId = currentDeviceId
        val imagesLeft = getJobCount(deviceId)
        val batteryStatus: LongPair<Boolean, Int> = Util.getBatteryStatus(ctx)
        val isCharging = batteryStatus.first
        val batteryLevel = batteryStatus.second
        // Example: not charging with a level below BatteryLevel.CRITICAL.level gives true; while
        // charging it is always false.
        val lowPowerMode = !isCharging && batteryLevel < BatteryLevel.CRITICAL.level

        val preferences = UploadRouteManager.getInstance(ctx).connectionFor(true)
        val result = WritableNativeMap()
        // Counts as connected when the stored device URL is non-empty.
        result.putBoolean("isDeviceConnected", preferences.deviceUrl.length > 0)
        result.putBoolean("isDeviceOffline", !preferences.isCloudConnected)
        // Adds files already submitted to files still queued: 3 submitted and 7 queued report 10.
        result.putInt("ImagesLeft", uploadedCount + imagesLeft)
        result.putInt("ImagesTotal", if (isPaused()) 0 else imagesTotal)
        result.putBoolean("isCompleted", imagesLeft == 0)
        result.putBoolean("isScanning", isScanning())
        result.putBoolean("isLowPowerMode", lowPowerMode)
        result.putBoolean("IsPaused", isPaused())
        result.putBoolean("isAccessDenied", isAccessDenied())
        result.putBoolean("isRootNotFound", isRootNotFound())

        // Show these properties only if they're set
        if (isDeviceFull()) result.putBoolean("isDeviceFull", true)
        // ThumbnailFileId is left out entirely when null or empty.
        if (!thumbnailFileId.isNullOrEmpty()) result.putString(
            "ThumbnailFileId",
            thumbnailFileId
        )

        promise.resolve(result)
    }

    fun getDeviceId(): String {
        // Cached value first, then the stored session id, and only if both are empty a new
        // Util.sessionId, which is stored for later calls.
        if (deviceId.isEmpty()) {
            deviceId = AutoSettingsStore.getAutobackupSessionId(context)
            if (deviceId.isEmpty()) {
                deviceId = Util.sessionId
                AutoSettingsStore.setAutobackupSessionId(deviceId, context)
            }
        }
        return deviceId
    }

    override fun onJobFinished(
        params: UploadTask,
        success: Boolean,
        aborted: Boolean,
        abandoned: Boolean,
        started:Boolean
    ) {
        val bit = Semaphore(1)
        // Status handling runs on IO; scheduling the next jobs follows on Main once it completes.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO){
                bit.acquire()
                val deviceId = params.deviceId
                val taskId = params.taskId
                // The stored status before this result decides the branch; null means the queue no
                // longer knows the job.
                val status = getStatusOfJob(deviceId, taskId)

                if (success) {
                    // A finished upload, or a job the queue no longer tracks, is finished with its
                    // hash-upgrade flag as the uploaded flag.
                    if (status == null || status == UploadItemStatus.UPLOADING) {
                        onUploadFinished(params, params.isNeedHashUpgrade)

                    } else {
                        var finished = false
                        if (status == UploadItemStatus.HASHING) {
                            val hash = params.hash
                            // A successful HASHING job must carry a hash; !! throws otherwise.
                            saveHash(taskId, hash!!)
                            // A hash that is a remote-folder key or already seen this session
                            // marks the file a duplicate, which is finished as uploaded without
                            // another upload.
                            if (hasRemoteName(hash) || tryMarkSeen(hash)) {
                                onUploadFinished(params, true)
                                finished = true

                            } else { // Not a duplicate
                                val name = params.name
                                if (isInRemoteFolderList(name)) {
                                    // A root-folder name takes its upload id from remoteNameMap,
                                    // and the job is flagged for a hash upgrade.
                                    params.setFileUploadId(remoteNameMap!![name]!!)
                                    params.isNeedHashUpgrade = true
                                }
                                saveJob(params)
                            }
                        }
                        if (!finished) {
                            // The job moves on from its current status; only duplicates skip this update,
                            // because onUploadFinished has already removed them.
                            updateJobStatus(deviceId, params, status)
                        }
                    }

                } else if (aborted) {
                    // An abort steps the job back one stage: HASHING to PENDING, UPLOADING to
                    // HASHED; other statuses stay as they are.
                    if (status == UploadItemStatus.HASHING) {
                        updateJobStatus(deviceId, params, UploadItemStatus.PENDING)
                    } else if (status == UploadItemStatus.UPLOADING) {
                        updateJobStatus(deviceId, params, UploadItemStatus.HASHED)
                    }

                } else {
                    // Job was dropped
                    if (status == UploadItemStatus.PENDING) {
                        // A dropped PENDING job is finished as uploaded; a dropped HASHING job is
                        // finished as not uploaded, keeping its thumbnail id.
                        onUploadFinished(params, true)
                    } else if (status == UploadItemStatus.HASHING) {
                        onUploadFinished(params, false)
                    }
                }


                bit.release()
            }

            withContext(Dispatchers.Main){
                // Runs after every result, so the queue keeps advancing until backup is disabled.
                if (AutoSettingsStore.getEnableBackup(context)) {
                    scheduleJobs(currentDeviceId)
                }
            }
        }



    }

    /**
     * The companion holds the single instance, built through the private constructor from a
     * Context.
     */
    companion object : SingletonHolder<AutoBackupUploadManager, Context>(::AutoBackupUploadManager)
}
