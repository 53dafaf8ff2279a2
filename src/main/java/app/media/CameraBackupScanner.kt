/*
 * Finds camera media on the device through MediaStore, compares it with the remote backup listing,
 * and queues the items that still need uploading through AutoBackupUploadManager. checkAutoBackup
 * decides whether a backup run should start, based on battery state, pending jobs, device
 * registration and whether the local ID list changed. backupCameraRoll creates a scanner whose
 * backupFolder runs the actual pass: a remote search through sendItemMetadata, a local scan
 * through collectLocalFiles and queryMediaItems, filtering, and then saving tasks and remote state
 * into the manager. The manager's stored key list is shared state: collectLocalFiles and
 * hasCameraUpdates both overwrite it, so each change check compares against whichever of them ran
 * last.
 */
package app.media

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.analytics.UploadAnalytics
import app.analytics.UploadAnalytics2
import app.auth.TokenStore
import logging.Logger
import app.status.BackupStatusReporter
import app.upload.alarm.UploadAlarmScheduler
import app.upload.AutoBackupUploadManager
import app.upload.data.RestSdkWrapper
import collection.LongKeyedMap
import app.camera.Pair2 as LongPair
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.ScanInfo
import com.selrovik.keystone.android.upload.model.ScanOutput
import com.selrovik.keystone.android.upload.model.ScanResult
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import upload2.UploadRouteManager
import java.io.File
import java.util.LinkedList
import java.util.Locale

/**
 * The constructor is private, so instances exist only inside backupCameraRoll, one per backup
 * pass.
 */
class CameraBackupScanner private constructor(private val context: Context) {

    /**
     * Columns read for every row in queryMediaItems; DATE_ADDED and DATE_MODIFIED come back from
     * MediaStore in seconds and are scaled to milliseconds when copied into the task.
     */
    private val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED
    )

    /**
     * Copy device information from first UploadTask into this UploadTask
     *
     * @param globalTask First UploadTask which has required fields
     * @return UploadTask this item task
     */
    private fun UploadTask.copyMetadata(globalTask: UploadTask): UploadTask {
        // Each !! throws NullPointerException if the global task lacks that value, which aborts
        // the whole backupFolder pass, because this is called while building the queued task list;
        // isAutoUpload is forced to true regardless of the source task.
        accessToken = globalTask.accessToken!!
        deviceApiVersion = globalTask.deviceApiVersion
        deviceFirmware = globalTask.deviceFirmware!!
        deviceId = globalTask.deviceId
        deviceType = globalTask.deviceType
        deviceURL = globalTask.deviceURL!!
        isAutoUpload = true
        sessionId = globalTask.sessionId!!
        targetFolderId = globalTask.targetFolderId
        return this
    }

    /**
     * Scan remote files
     *
     * @param context Application context
     *
     * @param task Task to search for
     * @return ScanInfo Instance
     */
    private fun sendItemMetadata(
        context: Context,
        task: UploadTask
    ): ScanInfo {
        // A new wrapper is made per call; backupFolder then reads remoteFolders, sizeMap, dateMap,
        // remoteNameMap and skipDateUpdate from the returned ScanInfo.
        val sdkWrapper = RestSdkWrapper()
        return sdkWrapper.searchUploadFiles(
            context = context,
            params = task
        )
    }

    /**
     * Get all files to scan
     *
     * @return ScanOutput Instance with encoded local files
     */
    private fun collectLocalFiles(autoBackupUploadManager: AutoBackupUploadManager): ScanOutput? {
        // This timer covers only folder discovery; local query time is measured separately with
        // time1.
        val timer = System.currentTimeMillis()
        // Folders to scan
        val folders: List<String>? = getScanFolders(context)

        // With no folders to scan, no MediaStore query is made, and backupFolder treats the null
        // as a failed local scan.
        if (folders == null || folders.isEmpty()) {
            return null
        }
        UploadAnalytics2.logFolderScan(folders.size, System.currentTimeMillis() - timer)

        val time1 = System.currentTimeMillis()
        var scanOutput = queryMediaItems(folders, autoBackupUploadManager)
        // An empty result returns before setKeyList, so the stored key list keeps its previous
        // value when nothing qualifies.
        if (scanOutput.items.isEmpty())
            return null
        // Storing the IDs here gives hasCameraUpdates the baseline it compares against on the next
        // timer check.
        autoBackupUploadManager.setKeyList(scanOutput.keys)
        UploadAnalytics2.logLocalScan(scanOutput.keys.size, System.currentTimeMillis() - time1)
        return scanOutput
    }

    /**
     * Query media items
     *
     * @param folders Folders to search in
     * @return ScanOutput Instance with encoded local files
     */
    private fun queryMediaItems(folders: List<String>, autoBackupUploadManager: AutoBackupUploadManager): ScanOutput {
        // Queries MediaStore for images and videos under the given folders and builds one
        // UploadTask per usable row, keyed by its _ID. Rows with a missing name or MIME type, a
        // zero size, or an ID the manager reports as uploaded are dropped. Rows are read in
        // descending ID order.
        var cursor: Cursor? = null
        val metaMap: HashMap<String, UploadTask> = hashMapOf()
        var encodedFiles: MutableList<String> = mutableListOf()
        var scanPhotosCount = 0
        var scanVideosCount = 0

        Logger.d("Starting scan folders $folders")

        // For folders [A, B] the selection is "(media_type=1 OR media_type=3) AND ( (_data LIKE ?)
        // OR  (_data LIKE ?))" with args "A/%" and "B/%", so only image and video rows inside
        // those folders or their subfolders match.
        val selection = buildSelection(folders)
        val args = buildLikeArgs(folders)
        // Descending ID order fixes the order of the key list, which matters because
        // hasCameraUpdates compares lists with ordered equality.
        val order = MediaStore.Files.FileColumns._ID + " DESC"
        try {
            cursor = context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                args,
                order
            )

            cursor?.let {
                // Presized to the row count; skipped rows leave the list shorter than that count.
                encodedFiles = ArrayList(it.count)
                Logger.d("Camera total count: ${it.count}")

                while (it.moveToNext()) {
                    val pk = it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                    val displayName = it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))
                    val mimeType = it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE))
                    // Rows without a name or MIME type are skipped before any counting, so they
                    // appear in neither the map nor the counters.
                    if (displayName == null || mimeType == null) {
                        continue
                    }
                    val uri =
                        Util.getMediaContentUri(
                            pk,
                            Util.isVideoMimeType(mimeType)
                        )
                    // The uploaded check runs before the size is read, and it uses the raw
                    // MediaStore ID that also keys metaMap.
                    if (autoBackupUploadManager.isFileUploaded(pk)) {
                        Logger.d("Broken file skipped $uri")
                        continue
                    }

                    val size = it.getLong(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))

                    // Don't upload empty files
                    if (size == 0L) {
                        continue
                    }

                    // taskId and the metaMap key are both the MediaStore row ID, and so are the
                    // entries in the returned key list; backupFolder relies on this to look up
                    // tasks by the IDs it queues.
                    val meta = UploadTask().apply {
                        fileUri = uri
                        fileMimeType = mimeType
                        taskId = pk
                        fileSize = size
                    }.also { upload ->
                        upload.name = displayName!!
                        // Seconds are scaled to milliseconds, e.g. a DATE_ADDED of 1700000000
                        // becomes 1700000000000.
                        upload.fileCreationDate =
                            it.getLong(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)) * 1000
                        upload.fileModifiedDate =
                            it.getLong(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000
                    }

                    // metaMap and encodedFiles are filled together, so every key in the list has a
                    // task in the map.
                    metaMap[pk] = meta
                    encodedFiles.add(pk)

                    // Any MIME type that does not start with "video/" is counted as a photo.
                    if (mimeType.startsWith("video/")) {
                        scanVideosCount++
                    } else {
                        scanPhotosCount++
                    }
                }
            }
        } catch (exception: Exception) {
            // The catch keeps whatever rows were read before the failure, so a partial ScanOutput
            // is still returned; hideDetails decides whether the exception text goes into the log
            // and the error report.
            val message =
                if (UploadAnalytics.hideDetails(context)) "Photo scan failed" else "Photo scan failed ${exception.message}"
            Logger.e(message)
            UploadAnalytics.sendError(
                context,
                SumoLogicMessage.SCAN_FOLDERS_ERROR,
                message
            )
        } finally {
            // A failing close is only logged, so it cannot replace the scan result or a scan
            // exception.
            try {
                cursor?.close()
            } catch (exception: Exception) {
                Logger.e(exception.message, exception)
            }
        }

        // Arguments are positional: the task map, the ordered ID list, then photo and video
        // counts, read later as items, keys, photoCount and videoCount.
        return ScanOutput(metaMap, encodedFiles, scanPhotosCount, scanVideosCount)
    }

    /**
     * Sync camera roll folder
     * @return ScanResult instance
     */
    private fun backupFolder(
        autoBackupFolderId: String,
        autoBackupUploadManager: AutoBackupUploadManager
    ): ScanResult? {
        // Runs one backup pass for a remote folder. It returns null only when backup is disabled
        // in settings, a zero ScanResult when no local files are found, and otherwise the counts
        // of this pass. Any exception is passed to RetryUtils and rethrown.
        val currentTaskId: String

        // The same globalTask is the search request and the source for copyMetadata on every
        // queued item.
        val globalTask = UploadTask().apply {
            deviceId = autoBackupFolderId
            sessionId = autoBackupUploadManager.getDeviceId()
            isAutoUpload = true
        }

        try {
            //Metadata
            var timer = System.currentTimeMillis()
            val backupData = sendItemMetadata(context, globalTask)
            // targetFolderId is read only after the remote search call that received globalTask,
            // and it is recorded against the device folder ID.
            currentTaskId = globalTask.targetFolderId

            autoBackupUploadManager.mapDeviceFolder(autoBackupFolderId, currentTaskId)
            UploadAnalytics2.logRemoteScan(
                backupData,
                System.currentTimeMillis() - timer,
                autoBackupFolderId,
                currentTaskId
            )

            //Local
            val data = collectLocalFiles(autoBackupUploadManager)
            // With no local files, the status is reported as empty and a zero result that still
            // carries globalTask is returned, not null.
            if (data == null) {
                Logger.e("Unable to get local files")
                BackupStatusReporter.report(context, "", 0, 0, 0, false, false, false, false, false, false)
                return ScanResult(0, 0, 0, 0, globalTask)
            }
            val metaMap = data.items
            // The pending upload alarm is cancelled only once local files exist, because this pass
            // is about to queue them.
            UploadAlarmScheduler.getInstance(context).cancelAlarm()

            timer = System.currentTimeMillis()
            val remoteNameMap = backupData.remoteFolders
            val remoteSizes = backupData.sizeMap
            val remoteDates = backupData.dateMap

            val uploadItems: LinkedList<String> = LinkedList()
            val updateItems: HashMap<String, LongPair<Long, Long>> = HashMap()
            // The enabled check runs after both scans, so by the time it returns null the device
            // folder is already mapped and the local key list is already stored.
            if (!AutoSettingsStore.getEnableBackup(context)) {
                return null
            }

            val clientFiles = data.keys
            var isFolderExists = false

            // With a remote name map, items are matched by name only; without one, needsUpload
            // falls back to size and date heuristics.
            if (remoteNameMap != null) {
                isFolderExists = true

                // If the manager returns no name mapping, nothing is queued in this branch; items
                // whose ID has no name entry are treated as missing remotely and are queued.
                val clientFileNames = autoBackupUploadManager.getRemoteNames(clientFiles)
                if (clientFileNames != null) {
                    for (guid in clientFiles) {
                        val name = clientFileNames[guid]
                        if (name == null || !remoteNameMap.containsKey(name)) {
                            // An item goes into uploadItems only when addToQueue reports true.
                            if (autoBackupUploadManager.addToQueue(
                                    autoBackupFolderId,
                                    guid,
                                    JobPriority.AUTOBACKUP,
                                    false
                                )
                            ) {
                                uploadItems.add(guid)
                            }
                        }
                    }
                }
            } else {
                // Each key has a task in metaMap (both are filled together in queryMediaItems), so
                // the let body runs for every client file.
                for (guid in clientFiles) {
                    metaMap[guid]?.let {
                        // needsUpload also records a date and size pair into updateItems for each
                        // item it examines, even ones it decides to skip; addToQueue is reached
                        // only when needsUpload returns true.
                        if (needsUpload(context, autoBackupUploadManager, it, remoteSizes, remoteDates, updateItems)
                            && autoBackupUploadManager.addToQueue(
                                autoBackupFolderId,
                                guid,
                                JobPriority.AUTOBACKUP,
                                false
                            )
                        ) {
                            uploadItems.add(guid)
                        }
                    }
                }
            }
            UploadAnalytics2.logUploadFilter(uploadItems.size, System.currentTimeMillis() - timer)

            // The job count is read after queuing, so it includes the jobs added in this pass.
            val batchCount = autoBackupUploadManager.getJobCount(autoBackupFolderId)
            BackupStatusReporter.report(
                context,
                autoBackupUploadManager.thumbnailFileId,
                batchCount,
                autoBackupUploadManager.uploadedCount,
                clientFiles.size,
                false,
                false,
                false,
                false,
                false,
                false
            )

            // The !! is safe from a missing key because uploadItems holds only IDs taken from
            // clientFiles, which are the keys of metaMap.
            if (uploadItems.size > 0) {
                val uploadTasks = LinkedList<UploadTask>()
                for (guid in uploadItems) {
                    val itemTask = metaMap[guid]!!.copyMetadata(globalTask)
                    uploadTasks.add(itemTask)
                }
                autoBackupUploadManager.saveItemsList(items = uploadTasks)
            }
            // Update images time
            if (!backupData.skipDateUpdate) {
                autoBackupUploadManager.saveItemBytes(itemsList = updateItems)
            }
            // These setters store the remote view of this pass in the manager for the later upload
            // stage; folderExists records which matching branch ran.
            autoBackupUploadManager.setBatchCount(batchCount)
            autoBackupUploadManager.setRemoteNameMap(backupData.remoteNameMap)
            autoBackupUploadManager.setRemoteFolders(remoteNameMap)
            autoBackupUploadManager.folderExists = isFolderExists

            UploadAnalytics.logEvent(
                context,
                "ANDROID_A: ${SumoLogicMessage.AUTO_BACKUP_START}",
                "Auto Backup Started",
                globalTask
            )

            return ScanResult(
                countImages = data.photoCount,
                countVideoFiles = data.videoCount,
                batchCount = batchCount,
                existingFilesSize = clientFiles.size,
                task = globalTask
            )
        } catch (e: Exception) {
            // Reporting goes to RetryUtils before the rethrow, so the caller still receives the
            // original exception.
            RetryUtils.handleError(context, e, globalTask)
            throw e
        }
    }

    companion object {

        /**
         * Creates a throwaway scanner for the given context and runs a single backupFolder pass
         * with the given folder ID and manager.
         */
        fun backupCameraRoll(
            context: Context,
            deviceId: String,
            manager: AutoBackupUploadManager
        ): ScanResult? {
            val scanner = CameraBackupScanner(context)
            return scanner.backupFolder(deviceId, manager)
        }

        /**
         * Returns false when a remote entry with the same byte size or the same date has a
         * matching name, and true otherwise. For "IMG_1.jpg", the base is "IMG_1" and the
         * extension ".jpg". As a side effect, it stores the (date, bytes) pair under the item URI
         * in fileDateSizeMap.
         */
        fun needsUpload(
            context: Context?,
            uploadManager: AutoBackupUploadManager?,
            item: UploadTask,
            sizeMap: LongKeyedMap<List<String>>,
            dateMap: LongKeyedMap<List<String>>,
            fileDateSizeMap: MutableMap<String, LongPair<Long, Long>>
        ): Boolean {
            val fileName = item.name

            val fileNameWithoutExt = stripExtension(fileName)
            val ext = fileName.replace(fileNameWithoutExt, "")
            var totalBytes: Long = 0

            // Without a manager, the size stays 0 and the date stays the creation date, so
            // matching uses those values.
            if (uploadManager != null) {
                totalBytes = getStoredLong(
                    item.fileUri,
                    uploadManager,
                    item.fileSize
                )
            }

            var fileDate = item.fileCreationDate
            // When a manager is given, context must be non-null or the !! throws.
            if (uploadManager != null) {
                fileDate = getImageSize(
                    context!!,
                    item.fileMimeType,
                    item.fileUri,
                    fileDate,
                    uploadManager
                )
            }
            // The pair is stored before matching, so every examined item gets an entry whatever
            // the result.
            fileDateSizeMap[item.fileUri] = LongPair(fileDate, totalBytes)
            val sizeItems = sizeMap.get(totalBytes)
            // The size match is tried first; the date lookup runs only if the size lookup finds
            // nothing that matches.
            if (sizeItems != null && matchesItems(fileNameWithoutExt, ext, sizeItems)) {
                return false
            }
            val dateItems = dateMap.get(fileDate)
            if (dateItems != null && matchesItems(fileNameWithoutExt, ext, dateItems)) {
                return false
            }
            return true
        }

        private fun getImageSize(
            context: Context,
            mimeType: String?,
            itemUri: String,
            fileDate: Long,
            uploadManager: AutoBackupUploadManager
        ): Long {
            // Returns a date, not a size: for MIME types starting with "image" that have no
            // uploaded-bytes record, it reads the EXIF date through ThumbnailGenerator; otherwise
            // it returns fileDate unchanged.
            return if (mimeType?.startsWith("image") == true
                && uploadManager.getUploadedBytes(itemUri) == null
            ) {
                ThumbnailGenerator.INSTANCE.readExifDateTime(context, itemUri)
            } else {
                fileDate
            }
        }

        private fun getStoredLong(
            itemUri: String,
            uploadManager: AutoBackupUploadManager,
            defaultLong: Long
        ): Long {
            // A stored total for the URI takes precedence; the MediaStore size is used only when
            // the manager has none.
            return uploadManager.getTotalBytes(itemUri) ?: defaultLong
        }

        /**
         * True on an exact name match. Otherwise, it removes every "base_" and every extension
         * occurrence from each remote name and accepts if only digits remain. For base "IMG_1" and
         * extension ".jpg", the remote "IMG_1_2.jpg" reduces to "2" and matches.
         */
        fun matchesItems(baseName: String, extension: String, items: List<String>): Boolean {
            Logger.d("filesSearch checkItems $items")
            val fullName = baseName + extension
            val hasName = items.contains(fullName)
            if (hasName) {
                Logger.d("filesSearch checkItems List.contains $fullName")
                return true
            }
            for (remoteName in items) {
                val diffName = remoteName
                    .replace("${baseName}_", "")
                    .replace(extension, "")
                if (isAllDigits(diffName)) {
                    Logger.d("filesSearch checkItems Util.isDigitsOnly $fullName diff:$diffName name:$remoteName")
                    return true
                }
            }
            return false
        }

        /**
         * Cuts at the last dot: "a.b.jpg" gives "a.b", ".jpg" gives an empty string, and a name
         * without a dot comes back unchanged.
         */
        private fun stripExtension(str: String): String {
            var modifiedStr = str
            val pos = modifiedStr.lastIndexOf('.')
            if (pos != -1) {
                modifiedStr = modifiedStr.substring(0, pos)
            }
            return modifiedStr
        }

        /**
         * Builds the scan list from each mounted storage volume's DCIM/Camera, DCIM/100ANDRO and
         * DCIM/100MEDIA folders, keeping only those that exist, then appends the folders
         * configured in settings without checking them. It returns null when no storage
         * directories are available, and may return an empty list.
         */
        private fun getScanFolders(context: Context): List<String>? {
            val folders: MutableList<String> = mutableListOf()
            var storageDirs: Array<File>? = null
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                storageDirs = context.getExternalFilesDirs("")
            }

            if (storageDirs == null || storageDirs.isEmpty()) {
                return null
            }

            // Internal and external
            val dcimDir = Environment.DIRECTORY_DCIM.ifEmpty { "DCIM" }
            for (file in storageDirs) {
                var path = file.absolutePath
                val androidComponent = path.indexOf("/Android/data/")

                // "/storage/emulated/0/Android/data/pkg/files" is cut to "/storage/emulated/0/",
                // the volume root; a match at index 0 is not cut.
                if (androidComponent > 0) {
                    path = path.substring(0, androidComponent + 1).trim()
                }

                if (path.isNotEmpty()) {
                    if (!path.endsWith("/")) {
                        path += "/"
                    }

                    path += dcimDir

                    // A volume without a DCIM folder contributes nothing.
                    if (!File(path).exists()) {
                        continue
                    }

                    val cameraPath = "$path/Camera"
                    if (File(cameraPath).exists()) {
                        Logger.d("Scan folder is: $cameraPath")
                        folders.add(cameraPath)
                    }
                    val andro100Path = "$path/100ANDRO"
                    if (File(andro100Path).exists()) {
                        Logger.d("Scan folder is: $andro100Path")
                        folders.add(andro100Path)
                    }
                    val media100Path = "$path/100MEDIA"
                    if (File(media100Path).exists()) {
                        Logger.d("Scan folder is: $media100Path")
                        folders.add(media100Path)
                    }
                }
            }

            AutoSettingsStore.getFolders(context)?.let {
                folders.addAll(it.toList())
            }

            return folders
        }

        /**
         * One LIKE clause per folder, joined by OR; with an empty list the OR group would be
         * empty, but both callers return early on empty folder lists.
         */
        private fun buildSelection(folders: List<String>): String {
            val sb = StringBuilder()
            for (i in folders.indices) {
                if (sb.isNotEmpty()) {
                    sb.append(" OR ")
                }
                sb.append(" (_data LIKE ?)")
            }
            return "(media_type=1 OR media_type=3) AND (${sb})"
        }

        /**
         * The trailing "/%" makes each pattern match files in that folder and in all of its
         * subfolders, but not the folder path itself.
         */
        private fun buildLikeArgs(folders: List<String>): Array<String> {
            val items: MutableList<String> = mutableListOf()
            for (folder in folders) {
                items.add("$folder/%")
            }
            return items.toTypedArray()
        }


        /**
         * Initiate services with camera roll backup.
         *
         * @param context The Context in which this call is made.
         */
        fun checkAutoBackup(context: Context) {
            // Every exception is caught and logged, so a failed check neither starts a backup nor
            // schedules the next alarm.
            try {
                val task = UploadTask()
                UploadAnalytics.logEvent(
                    context,
                    SumoLogicMessage.AUTO_BACKUP_TIMER.toString(),
                    "Start checking",
                    task
                )

                // Decision order: when not charging and at or below the critical level, only the
                // alarm is rescheduled. Otherwise a backup starts if there are pending jobs, if
                // tryRegisterDevice returns true, or if hasCameraUpdates returns true, checked in
                // that order with short-circuiting. hasCameraUpdates therefore rewrites the key
                // list only when the earlier two checks are false.
                val batteryStatus = Util.getBatteryStatus(context)
                val isCharging = batteryStatus.first
                val batteryPercent = batteryStatus.second

                // When not charging at or below critical, no backup starts and the timer
                // restarts.
                if (!isCharging && batteryPercent <= BatteryLevel.CRITICAL.level) {
                    // Critical level
                    if (batteryPercent <= BatteryLevel.CRITICAL.level) {
                        UploadAnalytics.logEvent(
                            context,
                            SumoLogicMessage.AUTO_BACKUP_TIMER.toString(),
                            "Restart timer with critical battery: batteryPercent - $batteryPercent",
                            task
                        )
                        // The current percent is passed on, presumably so the scheduler can choose
                        // the next delay from it.
                        UploadAlarmScheduler.getInstance(context).scheduleAlarm(batteryPercent)
                    }
                } else if (AutoBackupUploadManager.getInstance(context).getBatchCount() > 0
                    || tryRegisterDevice(context)
                    || hasCameraUpdates(context)
                ) {
                    UploadAnalytics.logEvent(
                        context,
                        SumoLogicMessage.AUTO_BACKUP_TIMER.toString(),
                        "Start scanner service: isCharging - $isCharging, batteryPercent - $batteryPercent",
                        task
                    )
                    // The intent carries only the GET_CAMERA_ITEMS flag set to true.
                    val intent = Intent().putExtra(
                        "GET_CAMERA_ITEMS",
                        true
                    )
                    AutoBackupUploadManager.getInstance(context).startAutobackup(intent)
                } else {
                    UploadAnalytics.logEvent(
                        context,
                        SumoLogicMessage.AUTO_BACKUP_TIMER.toString(),
                        "Restart timer: isCharging - $isCharging, batteryPercent - $batteryPercent",
                        task
                    )
                    // No reason to back up was found, so only the timer is restarted.
                    UploadAlarmScheduler.getInstance(context).scheduleAlarm(batteryPercent)
                }

            } catch (e: Exception) {
                Logger.e("getCameraItems failed: ${e.message}")
            }

        }

        /**
         * Register device
         *
         * Returns "true" if no device URL is set or the upload folder request failed
         * @param context Application context
         * @return Boolean
         */
        private fun tryRegisterDevice(context: Context): Boolean {
            // Returns true, meaning a backup should start, when the route has an empty device URL
            // or when getOrCreateUploadFolder throws; it returns false only when that request
            // completes normally.
            val ref = UploadRouteManager.getInstance(context).
                    connectionFor(true)
            val urlPrefix = ref.deviceUrl

            if (urlPrefix.isEmpty()) {
                return true
            }

            val token = TokenStore.INSTANCE.getValidToken(context, true, false)

            val task = UploadTask().apply {
                accessToken = token
                deviceURL = urlPrefix
            }

            return try {
                val sdkWrapper = RestSdkWrapper()
                sdkWrapper.getOrCreateUploadFolder(context, task)
                false
            } catch (e: Exception) {
                true
            }
        }

        /**
         * Checks whether the set of backup-eligible local IDs changed since the last stored key
         * list. It uses the same selection and skip rules as queryMediaItems with a smaller
         * projection. For example, a stored [42, 41] and a current [43, 42, 41] give true. A
         * folder lookup failure is reported and gives false.
         */
        private fun hasCameraUpdates(context: Context): Boolean {
            var cursor: Cursor? = null
            val folders = try {
                getScanFolders(context)
            } catch (e: Exception) {
                val message = if (UploadAnalytics.hideDetails(context)) "checkCameraRollUpdates failed" else "checkCameraRollUpdates failed ${e.message}"
                UploadAnalytics.sendError(
                    context,
                    SumoLogicMessage.SCAN_FOLDERS_ERROR,
                    message
                )
                null
            }

            if (folders == null || folders.isEmpty()) {
                return false
            } else {
                val encodedFiles: MutableList<String> = mutableListOf()
                val selection =
                    buildSelection(folders)
                val args = buildLikeArgs(folders)
                val order = MediaStore.Files.FileColumns._ID + " DESC"
                val projection = arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.SIZE
                )
                Logger.d("Starting scan folders $folders")
                try {
                    cursor = context.contentResolver.query(
                        MediaStore.Files.getContentUri("external"),
                        projection,
                        selection,
                        args,
                        order
                    )

                    // The IDs serve as the fingerprint compared with the last stored key list, so
                    // rows are skipped as queryMediaItems skips them.
                    val uploadManager = AutoBackupUploadManager.getInstance(context)
                    while (cursor != null && cursor.moveToNext()) {
                        // Get the file ID
                        val pk = cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                MediaStore.Files.FileColumns._ID
                            )
                        )
                        val name: String? = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))
                        val mime: String? = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE))
                        val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))
                        if (name == null || mime == null || size == 0L ||
                            uploadManager.isFileUploaded(pk)
                        ) {
                            continue
                        }
                        encodedFiles.add(pk)
                    }
                } catch (exception: Exception) {
                    val message = if (UploadAnalytics.hideDetails(context)) "Photo scan failed" else "Photo scan failed ${exception.message}"
                    Logger.e(message)
                    UploadAnalytics.sendError(
                        context,
                        SumoLogicMessage.SCAN_FOLDERS_ERROR,
                        message
                    )
                } finally {
                    try {
                        cursor?.close()
                    } catch (exception: Exception) {
                        Logger.e(exception.message, exception)
                    }
                }
                val autoBackupUploadManager = AutoBackupUploadManager.getInstance(context)

                val lastKeyList = autoBackupUploadManager.getKeyList()
                // The new list is stored before returning, so a second call with no changes in
                // between returns false.
                autoBackupUploadManager.setKeyList(encodedFiles)
                return encodedFiles != lastKeyList
            }
        }

        /**
         * Walks by code point, so Character.isDigit accepts any Unicode decimal digit, not only
         * ASCII 0-9; an empty sequence returns true.
         */
        private fun isAllDigits(s: CharSequence): Boolean {
            var i = 0
            val len = s.length
            while (i < len) {
                val cp = Character.codePointAt(s, i)
                if (!Character.isDigit(cp)) {
                    return false
                }
                i += Character.charCount(cp)
            }
            return true
        }

        /**
         * Only the first character changes: "phone" becomes "Phone", and an already upper-case
         * first character returns the string unchanged.
         */
        private fun capitalize(s: String): String {
            if (s.isEmpty()) {
                return ""
            }

            val first = s[0]
            return if (Character.isUpperCase(first)) {
                s
            } else {
                Character.toUpperCase(first).toString() + s.substring(1)
            }
        }

        /**
         * The manufacturer is omitted when the model already starts with it, ignoring case:
         * manufacturer "maker" with model "maker X1" gives "Maker X1 Camera Backup", while model
         * "Phone 2" gives "Maker Phone 2 Camera Backup".
         */
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL

            val deviceName = if (model.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT))) {
                capitalize(model)
            } else {
                capitalize(manufacturer) + " " + model
            }

            return "$deviceName Camera Backup"
        }

        /**
         * Falls back to the literal "root" when no root folder ID is stored in settings.
         */
        fun getOwnerName(context: Context):String {
            val rootFolderId = AutoSettingsStore.getAutobackupRootFolderId(context)
            return if (rootFolderId.isEmpty()) {
                "root"
            } else {
                rootFolderId
            }
        }
    }
}
