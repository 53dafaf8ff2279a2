/*
 * Scans the device's camera folders through MediaStore and queues new photos and videos for
 * automatic backup into a per-device "Camera Backup" folder, reached through the device URL and
 * access token held on an UploadItem. The timer path, startCameraItemsScan, checks the battery and
 * then either starts AutoBackupService with the GET_CAMERA_ITEMS extra or reschedules the upload
 * alarm. The backup path, startBackup, looks up the remote folder and creates it when the lookup
 * returns 404, lists the folder's existing files, queries local media and enqueues only items it
 * does not judge already present. Both paths build the same MediaStore selection from
 * findCameraFolders and write the scanned ID list to AutoBackupService2.sortedIds, so the timer
 * detects camera roll changes against the list the last scan stored. The savedCount written at the
 * end of a backup pass is what the next timer check tests to decide whether to start the service
 * again.
 */
package app.camera

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.backup.bridge.ReactEventSender
import app.autobackup.AutoBackupService2
import app.upload.alarm.UploadAlarmScheduler
import analytics.AnalyticsReporter
import analytics.AutobackupPreparingLogger
import errors.ApiException
import app.upload.error.FolderNotFoundException as ApiNotFoundException
import auth.token.TokenStore
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.BackupResult
import com.selrovik.keystone.android.upload.model.ExistingFiles
import com.selrovik.keystone.android.upload.model.ScanMediaResults
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.service.AutoBackupService
import com.selrovik.keystone.android.upload.upload.enums.AutoBackupServiceExtra
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import logging.Logger
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import androidx.collection.LongSparseArray
import collection.LongKeyedMap
import upload2.UploadRouteManager
import upload2.scheduleRouteUpdate
import sdk.rest.MultipartUploader
import sdk.rest.RestSdkWrapper

// Android photo scan and backup
class CameraScannerUtil private constructor(
    private val context: Context
) {

    /**
     * Holds the entry points and the helpers that need no instance state; an instance is only
     * created inside startBackup, where it carries the Context used by backupCameraItems and
     * queryMediaFiles.
     */
    companion object CameraScannerCompanion {
        /**
         * Runs the battery and change check on the IO dispatcher in GlobalScope and returns at
         * once. Any exception is only logged, so when runAutoBackupCheck throws before reaching
         * scheduleAlarm, this call neither starts the service nor sets an alarm.
         */
        fun startCameraItemsScan(context: Context) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    runAutoBackupCheck(context)
                } catch (e: Exception) {
                    Logger.error("getCameraItems failed: ${e.message}")
                }
            }
        }

        /**
         * Runs a whole backup pass synchronously on the caller's thread. It returns null when
         * backup is disabled in AutoSettingsPrefs and zero counts when no local media is found;
         * exceptions reach the caller after UploadErrorHandler has been given them.
         */
        @Throws(IOException::class, ApiException::class, JSONException::class)
        fun startBackup(
            context: Context,
            deviceId: String,
            manager: AutoBackupService2
        ): BackupResult? {
            return CameraScannerUtil(context).backupCameraItems(deviceId, manager)
        }

        /**
         * Returns false when the local item matches a remote file of the same size, or failing
         * that of the same date, and the names match by containsMatch. Before any matching it
         * records the item's (date, size) pair in fileDateSizeMap under its URI, so duplicates are
         * recorded as well as new items.
         */
        fun isNotDuplicate(
            manager: AutoBackupService2?,
            item: UploadItem,
            sizeMap: LongKeyedMap<List<String>>,
            dateMap: LongKeyedMap<List<String>>,
            fileDateSizeMap: MutableMap<String, Pair2<Long, Long>>
        ): Boolean {
            val localFileName = item.displayName
            // The split uses the first dot. "IMG_001.jpg" gives base "IMG_001" and extension
            // ".jpg", "a.b.jpg" gives base "a" and extension ".b.jpg", and a name without a dot
            // gives an empty extension because replace removes the whole name.
            val localFileNameNoExt = stripExtension(localFileName)
            val localFileNameExt = localFileName.replace(localFileNameNoExt, "")

            var size = 0L
            manager?.let {
                // Without a manager the size stays 0, so the size lookup below only hits remote
                // files recorded with size 0.
                size = resolveSize(item.fileUri, it)
            }
            // dateAdded carries DATE_ADDED in milliseconds, as set in queryMediaFiles, so the date
            // match starts from the MediaStore add time. With a null manager, size stays 0 and the
            // date stays at this value.
            var modified = item.dateAdded
            manager?.let {
                modified = resolveFileDate(item.mimeType, item.fileUri, modified, it)
            }
            fileDateSizeMap[item.fileUri] = Pair2(modified, size)
            // The size map is tried first; the date map is consulted only when the size lookup
            // finds nothing or its names do not match.
            val existingFilesSize = sizeMap[size]
            if (existingFilesSize != null &&
                containsMatch(localFileNameNoExt, localFileNameExt, existingFilesSize)
            ) {
                return false
            }
            val existingFilesDate = dateMap[modified]
            return !(existingFilesDate != null &&
                    containsMatch(localFileNameNoExt, localFileNameExt, existingFilesDate))
        }

        /**
         * Matches either the exact local name or a remote name that reduces to digits once base +
         * "_" and the extension are removed. With base "IMG_001" and extension ".jpg",
         * "IMG_001_2.jpg" reduces to "2" and matches, while "IMG_001_a.jpg" reduces to "a" and
         * does not. An empty remainder also matches, because isDigitsOnly returns true for an
         * empty sequence, so "IMG_001_.jpg" counts as a copy.
         */
        fun containsMatch(
            baseName: String,
            extension: String,
            items: List<String>
        ): Boolean {
            Logger.debug("filesSearch checkItems $items")
            val localFileName = baseName + extension
            if (items.contains(localFileName)) {
                Logger.debug("filesSearch checkItems List.contains $localFileName")
                return true
            }
            for (remoteFileName in items) {
                val diff = remoteFileName
                    .replace(baseName + "_", "")
                    .replace(extension, "")
                if (isDigitsOnly(diff)) {
                    Logger.debug("filesSearch checkItems Util.isDigitsOnly $localFileName diff:$diff name:$remoteFileName")
                    return true
                }
            }
            return false
        }

        private fun stripExtension(name: String): String {
            val dot = name.indexOf('.')
            return if (dot != -1) name.substring(0, dot) else name
        }

        /**
         * Uses getStoredOffset for this URI or path when it is non-null, and reads the file length
         * through StorageUtils2 only when it is null.
         */
        private fun resolveSize(uriOrPath: String, manager: AutoBackupService2): Long =
            manager.getStoredOffset(uriOrPath) ?: StorageUtils2.getFileLength(uriOrPath)

        /**
         * For an image MIME type with no getStoredSize entry, the date comes from the EXIF data
         * through ThumbnailUtils. Videos, a null MIME type and images that have a stored size keep
         * the fallback, which is DATE_ADDED in milliseconds.
         */
        private fun resolveFileDate(
            mime: String?,
            uriOrPath: String,
            fallback: Long,
            manager: AutoBackupService2
        ): Long {
            if (mime?.startsWith("image") == true &&
                manager.getStoredSize(uriOrPath) == null
            ) {
                return ThumbnailUtils.readExifDate(uriOrPath)
            }
            return fallback
        }

        // check battery, pending items, upload folder and camera roll updates
        private fun runAutoBackupCheck(context: Context) {
            // This empty UploadItem is only passed to the analytics reports as the item the
            // message refers to.
            val cameraRoll = UploadItem()
            val analytics = AnalyticsReporter
            analytics.reportOperation(
                context,
                SumoLogicMessage.AUTO_BACKUP_TIMER.toString(),
                "Start checking",
                cameraRoll
            )
            val (isCharging, batteryPercent) = StorageUtils2.getBatteryStatus(context)
            // The service path is open when charging at any level or when on battery strictly
            // above the critical level; a battery exactly at the critical level and not charging
            // goes to the else branch.
            if (isCharging || batteryPercent > BatteryLevel.CRITICAL.level) {
                // Despite its name this is a Boolean: true when the savedCount stored by the last
                // backup pass is above zero.
                val manager = AutoBackupService2.getOrCreate(context).savedCount > 0
                // The || chain short-circuits in order. A positive savedCount skips the network
                // lookup in checkUploadFolder, and hasCameraRollChanged, which also overwrites
                // sortedIds, runs only when both earlier checks are false.
                if (manager ||
                    checkUploadFolder(context) ||
                    hasCameraRollChanged(context)
                ) {
                    analytics.reportOperation(
                        context,
                        SumoLogicMessage.AUTO_BACKUP_TIMER.toString(),
                        "Start scanner service: isCharging - $isCharging, batteryPercent - $batteryPercent",
                        cameraRoll
                    )
                    val i = Intent(context, AutoBackupService::class.java)
                    i.putExtra(AutoBackupServiceExtra.GET_CAMERA_ITEMS.name, true)
                    // Returning here skips the alarm reschedule at the end, so on this path the
                    // next check depends on the started service.
                    StorageUtils2.startServiceOnMainThread(context, i)
                    return
                }
            } else {
                // This branch means not charging and at or below the critical level, so no backup
                // starts and the alarm is rescheduled.
                if (batteryPercent <= BatteryLevel.CRITICAL.level) {
                    analytics.reportOperation(
                        context,
                        SumoLogicMessage.AUTO_BACKUP_TIMER.toString(),
                        "Restart timer with critical battery: batteryPercent - $batteryPercent",
                        cameraRoll
                    )
                    UploadAlarmScheduler.getInstance(context).scheduleAlarm(batteryPercent)
                }
                return
            }
            // Reached when the battery allows a backup but nothing is pending, the folder lookup
            // succeeded and the camera roll IDs are unchanged; the alarm is rescheduled with the
            // current percentage.
            analytics.reportOperation(
                context,
                SumoLogicMessage.AUTO_BACKUP_TIMER.toString(),
                "Restart timer: isCharging - $isCharging, batteryPercent - $batteryPercent",
                cameraRoll
            )
            UploadAlarmScheduler.getInstance(context).scheduleAlarm(batteryPercent)
        }

        /**
         * Returns true when the list of MediaStore IDs found in the camera folders, ordered by
         * descending ID, differs from the list held in sortedIds, and stores the new list in
         * sortedIds as a side effect. It returns false without touching sortedIds when no folder
         * is found or the folder search throws.
         */
        private fun hasCameraRollChanged(context: Context): Boolean {
            var cursor: Cursor? = null
            val folderNames = try {
                findCameraFolders(context)
            } catch (e: Exception) {
                var message = "checkCameraRollUpdates failed"
                // The exception text is appended to the report only when hasDeviceId returns
                // false; otherwise only the fixed message is sent.
                if (!AnalyticsReporter.hasDeviceId(context)) {
                    message = message + " " + e.message
                }
                AnalyticsReporter.sendSumoLogicMessage(
                    context,
                    SumoLogicMessage.SCAN_FOLDERS_ERROR,
                    message
                )
                null
            }
            if (folderNames.isNullOrEmpty()) {
                return false
            }
            val result = ArrayList<String>()
            val whereForSelection = buildSelection(folderNames)
            val args = buildPathArgs(folderNames)

            Logger.debug("Starting scan folders $folderNames")

            // IDs are compared, and the other columns apply the same row filter as queryMediaFiles.
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE
            )

            try {
                cursor = context.contentResolver.query(
                    MediaStore.Files.getContentUri("external"),
                    projection,
                    whereForSelection,
                    args,
                    MediaStore.Files.FileColumns._ID + " DESC"
                )

                val backupService = AutoBackupService2.getOrCreate(context)
                // A null cursor leaves the result empty, and that empty list still replaces
                // sortedIds and is compared below.
                while (cursor != null && cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                    val name: String? = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))
                    val mime: String? = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE))
                    val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))
                    // Skips rows with no name, no MIME type or zero size, and IDs for which
                    // isFileStored returns true, so those files never affect the comparison.
                    if (name == null || mime == null || size == 0L ||
                        backupService.isFileStored(id)
                    ) {
                        continue
                    }
                    result.add(id)
                }
            } catch (e: Exception) {
                // IDs collected before a failure are kept, and that partial list is still stored
                // and compared after the finally block.
                var message = "Photo scan failed"
                if (!AnalyticsReporter.hasDeviceId(context)) {
                    message = message + " " + e.message
                }
                Logger.error(message)
                AnalyticsReporter.sendSumoLogicMessage(
                    context,
                    SumoLogicMessage.SCAN_FOLDERS_ERROR,
                    message
                )
            } finally {
                try {
                    cursor?.close()
                } catch (ex: Exception) {
                    Logger.error(ex.message, ex)
                }
            }

            val manager = AutoBackupService2.getOrCreate(context)
            val prev = manager.sortedIds
            manager.sortedIds = result

            // The comparison uses equals, so for lists the same IDs in the same order count as
            // unchanged: a stored [12, 10] against a new [13, 12, 10] gives true, and an identical
            // list gives false.
            return result != prev
        }

        /**
         * "/storage/emulated/0/DCIM/Camera" becomes "/storage/emulated/0/DCIM/Camera/%", so LIKE
         * matches files in that folder and in any nested subfolder. The arguments are built in
         * folder order, one per placeholder that buildSelection writes.
         */
        private fun buildPathArgs(folderNames: List<String>): Array<String> =
            folderNames.map { "$it/%" }.toTypedArray()

        /**
         * For two folders this yields the image-or-video media type test AND "( (_data LIKE ?) OR
         * (_data LIKE ?))". An empty list would leave "()" after AND, which is why both callers
         * return before building the query when no folder is found.
         */
        private fun buildSelection(folderNames: List<String>): String {
            val conds = StringBuilder()
            for (i in folderNames.indices) {
                if (conds.isNotEmpty()) conds.append(" OR ")
                conds.append(" (${MediaStore.Files.FileColumns.DATA} LIKE ?)")
            }
            return "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=" +
                    "${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR " +
                    "${MediaStore.Files.FileColumns.MEDIA_TYPE}=" +
                    "${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}) AND" +
                    " ($conds)"
        }

        // returns true when the upload folder can't be found
        private fun checkUploadFolder(context: Context): Boolean {
            // An empty device URL counts as a missing folder, so runAutoBackupCheck starts the
            // scanner service.
            val cloudInfo = UploadRouteManager.getInstance(context).connectionFor(true)
            val deviceUrl = cloudInfo.deviceUrl
            if (deviceUrl.isEmpty()) {
                return true
            }
            val token = TokenStore.getAccessToken(context, true)
            val cameraRoll = UploadItem()
            cameraRoll.accessToken = token
            cameraRoll.deviceUrl = deviceUrl
            // Only whether the lookup throws matters here; the folder ID it returns is discarded,
            // so any returned ID, even an empty one, yields false.
            try {
                val sessionId = StorageUtils2.generateSessionId(context)
                val restWrapper = RestSdkWrapper()
                createUploadFolder(
                    context = context,
                    restWrapper = restWrapper,
                    cameraRoll = cameraRoll,
                    sessionId = sessionId
                )
            } catch (e: Exception) {
                // upload folder is missing or unreachable, start the scanner service
                return true
            }
            return false
        }

        /**
         * Walks the sequence by code point so that a digit outside the basic plane is tested as
         * one character. An empty sequence never enters the loop and returns true.
         */
        private fun isDigitsOnly(sequence: CharSequence): Boolean {
            val length = sequence.length
            var i = 0
            while (i < length) {
                val codePoint = Character.codePointAt(sequence, i)
                if (!Character.isDigit(codePoint)) {
                    return false
                }
                i += Character.charCount(codePoint)
            }
            return true
        }

        /**
         * Find Camera folder and check if other folders should be scanned in AutoBackup.
         *
         * @param context context
         * @return All search folders
         */
        private fun findCameraFolders(context: Context): List<String>? {
            val result = ArrayList<String>()

            // No folder list is built when external storage is not mounted or getExternalFilesDirs
            // returns an empty array; the method then returns null, which its callers treat like
            // an empty list.
            val mounted = (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)

            val filesLocations = if (mounted) context.getExternalFilesDirs("") else null

            if (filesLocations != null && filesLocations.isNotEmpty()) {
                val dcim = Environment.DIRECTORY_DCIM.ifEmpty { "DCIM" }
                for (loc in filesLocations) {
                    var root = loc.absolutePath
                    // "/storage/emulated/0/Android/data/<package>/files" is cut after the
                    // character before "/Android/data/", giving "/storage/emulated/0/". The
                    // position must be above zero, so a path that lacks the marker or starts with
                    // it is used whole as the volume root.
                    val androidDataPos = root.indexOf("/Android/data/")
                    if (androidDataPos > 0) {
                        // /storage/XXXX-XXXX/
                        root = root.substring(0, androidDataPos + 1).trim { it <= ' ' }
                    }
                    if (root.isNotEmpty()) {
                        if (!root.endsWith("/")) {
                            root += "/"
                        }
                        // /storage/XXXX-XXXX/DCIM
                        root += dcim
                        // Only three fixed subfolders of DCIM are probed on each volume, and each
                        // is added only if it exists on disk.
                        if (File(root).exists()) {
                            // /storage/XXXX-XXXX/DCIM/Camera
                            var subfolder = "$root/Camera"
                            if (File(subfolder).exists()) {
                                Logger.debug("Scan folder is: $subfolder")
                                result.add(subfolder)
                            }
                            // /storage/XXXX-XXXX/DCIM/100ANDRO
                            subfolder = "$root/100ANDRO"
                            if (File(subfolder).exists()) {
                                Logger.debug("Scan folder is: $subfolder")
                                result.add(subfolder)
                            }
                            // /storage/XXXX-XXXX/DCIM/100MEDIA
                            subfolder = "$root/100MEDIA"
                            if (File(subfolder).exists()) {
                                Logger.debug("Scan folder is: $subfolder")
                                result.add(subfolder)
                            }
                        }
                    }
                }
                // Folders chosen in the settings are appended after the probed ones without
                // removing duplicates. They are returned even when no DCIM folder exists, but only
                // while external storage is mounted.
                val selectedFolders = AutoSettingsPrefs.instance.getFolders(context)
                selectedFolders?.let { result.addAll(it) }
                return result
            }
            return null
        }

        private fun getUploadRoot(context: Context): String {
            val id = AutoSettingsPrefs.instance.getAutobackupRootFolderId(context)
            // Falls back to "root" when no root folder ID is stored, and that ID is used as the
            // parent for both the folder lookup and the folder creation.
            return id.ifEmpty { "root" }
        }

        /**
         * Only the first character changes: "maker x1" becomes "Maker x1", a string that already
         * starts upper case is returned as is, and an empty string stays empty.
         */
        private fun capitalize(s: String): String {
            if (s.isEmpty()) {
                return ""
            }
            val first = s[0]
            return if (Character.isUpperCase(first)) {
                s
            } else {
                Character.toUpperCase(first) + s.substring(1)
            }
        }

        /**
         * search for dir and create on failure
         */
        @Throws(UnsupportedEncodingException::class, ApiException::class)
        fun createOrGetFolder(
            reSTWrapper: RestSdkWrapper,
            params: UploadItem,
            context: Context
        ): String {
            // The access token is always reloaded from TokenStore before any request, whatever
            // params carried before.
            params.accessToken = TokenStore.getAccessToken(context)
            return try {
                // Only a null or empty device URL triggers scheduleRouteUpdate. createUploadFolder
                // then dereferences deviceUrl with !!, so a URL that is still null fails with a
                // NullPointerException that neither catch here handles.
                if (params.deviceUrl.isNullOrEmpty()) {
                    UploadRouteManager.getInstance(context).scheduleRouteUpdate(params)
                }
                createUploadFolder(
                    context = context,
                    restWrapper = reSTWrapper,
                    cameraRoll = params,
                    sessionId = StorageUtils2.generateSessionId(context)
                )
            } catch (e: ApiException) {
                // Only a 404 from the first lookup leads to folder creation; every other
                // ApiException code is rethrown unchanged.
                if (e.code != 404) {
                    throw e
                }
                try {
                    Logger.debug("Upload folder does not exist, creating new")
                    // Each request gets its own ID from generateSessionId, including the
                    // correlation ID set on params before the upload.
                    params.corId = StorageUtils2.generateSessionId(context)
                    val uploader = MultipartUploader(params)
                    // The folder is created by sending a create-file header for the folder name
                    // under the upload root and finishing the upload. The lookup is then repeated
                    // so the method returns the ID that the server now reports.
                    uploader.setHeader(
                        reSTWrapper.buildCreateFileHeader(
                            buildUploadFolderName(),
                            getUploadRoot(context),
                            0L,
                            0L,
                            true,
                            ""
                        )
                    )
                    uploader.finishFile(StorageUtils2.generateSessionId(context))
                    createUploadFolder(
                        context = context,
                        restWrapper = reSTWrapper,
                        cameraRoll = params,
                        sessionId = StorageUtils2.generateSessionId(context)
                    )
                } catch (exc: ApiException) {
                    // When creation or the second lookup fails: with no stored root folder ID the
                    // original 404 is rethrown; a 404 from the retry becomes
                    // FolderNotFoundException; any other ApiException code returns "" as the
                    // folder ID. Exceptions other than ApiException from this block propagate
                    // unchanged.
                    val existingRoot = AutoSettingsPrefs.instance.getAutobackupRootFolderId(context)
                    if (existingRoot.isEmpty()) {
                        throw e
                    }
                    if (exc.code == 404) {
                        throw ApiNotFoundException()
                    }
                    ""
                }
            }
        }

        @Throws(IOException::class, ApiException::class, JSONException::class)
        private fun createUploadFolder(
            context: Context,
            restWrapper: RestSdkWrapper,
            cameraRoll: UploadItem,
            sessionId: String
        ): String {
            // Both !! throw NullPointerException when the field is null; checkUploadFolder and
            // createOrGetFolder set accessToken just before calling.
            val deviceUrl = cameraRoll.deviceUrl!!
            val accessToken = cameraRoll.accessToken!!
            // findFileIdByName encodes the name for the query.
            return restWrapper.findFileIdByName(
                deviceUrl,
                accessToken,
                buildUploadFolderName(),
                getUploadRoot(context),
                sessionId
            )
        }

        /**
         * A model name that already begins with the manufacturer, compared case-insensitively, is
         * used alone. Manufacturer "maker" with model "maker X1" gives "Maker X1 Camera Backup",
         * while model "Z2" gives "Maker Z2 Camera Backup". The name must stay the same between
         * runs, since each lookup finds the folder by this name.
         */
        private fun buildUploadFolderName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL

            val lowerModel = model.lowercase(Locale.ROOT)
            val lowerManufacturer = manufacturer.lowercase(Locale.ROOT)
            val name = if (lowerModel.startsWith(lowerManufacturer)) {
                capitalize(model)
            } else {
                capitalize(manufacturer) + " " + model
            }
            return "$name Camera Backup"
        }
    }

    /**
     * These six columns are the ones queryMediaFiles reads for each row; the shorter projection in
     * hasCameraRollChanged leaves out the two dates.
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
     * Runs one backup pass: it resolves and lists the remote folder, scans local media, filters
     * out items judged already uploaded, enqueues the rest on the manager and stores counters that
     * the timer path reads later. The remote folder is resolved and listed before the local scan,
     * so those requests run even when no local media is found.
     */
    @Throws(IOException::class, ApiException::class, JSONException::class)
    private fun backupCameraItems(deviceId: String, manager: AutoBackupService2): BackupResult? {
        // This item serves as the template whose account and device fields copyItemFields copies
        // onto each scanned item before it is enqueued.
        val items = UploadItem().apply {
            this.deviceId = deviceId
            this.sessionId = manager.getOrCreateDeviceId()
            this.isTrashed = true
        }

        try {
            // modifiedTime is used as a stopwatch start: once for the folder listing and again,
            // reset below, for the duplicate filtering.
            var modifiedTime = System.currentTimeMillis()
            val existingFilesData = prepareUpload(context, items)
            val folder = items.targetFolderId
            // prepareUpload has stored the remote folder ID in targetFolderId by this point,
            // possibly "" when creation failed with an error other than 404.
            manager.mapDeviceFolder(deviceId, folder)

            AutobackupPreparingLogger.recordFiles(
                existingFilesData,
                System.currentTimeMillis() - modifiedTime,
                deviceId, folder
            )

            // When the scan yields nothing, a zeroed progress event is sent and zero counts are
            // returned, before the alarm reschedule and before the enablement check.
            val mediaScanResults: ScanMediaResults =
                scanLocalFiles(manager) ?: run {
                    Logger.error("Unable to get local files")
                    ReactEventSender.sendBackupProgress(context, "", 0, 0, 0, false, false, false, false, false, false)
                    return BackupResult(0, 0, 0, 0)
                }

            val files = mediaScanResults.files

            // reschedule alarm
            UploadAlarmScheduler.getInstance(context).reschedule()
            modifiedTime = System.currentTimeMillis()
            val nameMap = existingFilesData.hashMap
            val sizeMap = existingFilesData.sizeMap
            val dateMap = existingFilesData.dateMap
            val pendingIds = LinkedList<String>()
            val fileDateMap = HashMap<String, Pair2<Long, Long>>()

            if (!AutoSettingsPrefs.instance.getEnableBackup(context)) {
                return null
            }
            // The IDs are in descending MediaStore ID order, and the loops below keep that order
            // when adding to the queue.
            val result = mediaScanResults.fileIds
            // check autobackup persistent storage for uploaded history
            if (nameMap != null) {
                // Hash path: an item whose hash is a key of nameMap is treated as already
                // uploaded. If getStoredEntries returns null, nothing is enqueued.
                val hashes = manager.getStoredEntries(result)
                if (hashes != null) {
                    for (id in result) {
                        val hash = hashes[id]
                        if (hash != null && nameMap.containsKey(hash)) {
                            continue
                        }
                        // Only IDs for which addToQueue returns true become pending, so items the
                        // manager refuses are not enqueued or counted below.
                        if (manager.addToQueue(deviceId, id, JobPriority.AUTOBACKUP, false)) {
                            pendingIds.add(id)
                        }
                    }
                }
            } else {
                // On this path an ID with no scanned item is skipped. The && chain short-circuits,
                // so addToQueue runs only for non-duplicates, while isNotDuplicate records dates
                // and sizes in fileDateMap for every scanned item it checks.
                for (id in result) {
                    val file = files[id]
                    if (file != null &&
                        isNotDuplicate(manager, file, sizeMap, dateMap, fileDateMap) &&
                        manager.addToQueue(deviceId, id, JobPriority.AUTOBACKUP, false)
                    ) {
                        pendingIds.add(id)
                    }
                }
            }
            AutobackupPreparingLogger.setDedup(pendingIds.size, System.currentTimeMillis() - modifiedTime)
            // This count goes into the progress event and the result, and is stored as savedCount,
            // which runAutoBackupCheck tests against zero.
            val retryCount = manager.getUploadCount(deviceId)

            // send current counters and total number
            ReactEventSender.sendBackupProgress(
                context,
                manager.thumbnailFileId,
                retryCount,
                manager.uploadedCount,
                result.size,
                false,
                false,
                false,
                false,
                false,
                false
            )

            if (pendingIds.size > 0) {
                val itemsToUpload = LinkedList<UploadItem>()
                for (id in pendingIds) {
                    // The !! throws if a pending ID has no scanned item; the scanned item is
                    // updated in place with the template's fields and then enqueued.
                    itemsToUpload.add(copyItemFields(items, files[id]!!))
                }
                manager.enqueueItems(itemsToUpload)
            }

            // persist in storage only if hash is not supported
            if (!existingFilesData.isHashSupported) {
                // fileDateMap is only filled on the non-hash branch above, so on the hash branch
                // it is empty.
                manager.updateStoredItems(fileDateMap)
            }

            manager.savedCount = retryCount
            manager.folderAccess = existingFilesData.hashMap
            manager.remoteNames = existingFilesData.nameMap
            // The flag passed is whether the hash-keyed map from the folder listing was present,
            // which also chose the dedup branch above.
            manager.setActive(nameMap != null)

            AnalyticsReporter.reportOperation(
                context,
                "ANDROID_A: " + SumoLogicMessage.AUTO_BACKUP_START,
                "Auto Backup Started",
                items
            )

            // Image and video counts come from the local scan, followed by the upload count read
            // above and the number of local IDs.
            return BackupResult(
                mediaScanResults.imagesCount,
                mediaScanResults.videosCount,
                retryCount,
                result.size
            )
        } catch (e: Exception) {
            // Every exception in the pass, including those from the folder lookup and listing,
            // goes to the error handler and is then rethrown so startBackup's caller sees it too.
            UploadErrorHandler.handleScanFoldersException(context, e, items)
            throw e
        }
    }

    // list the files already present in the upload folder
    @Throws(IOException::class, ApiException::class, JSONException::class)
    private fun prepareUpload(context: Context, item: UploadItem): ExistingFiles {
        // Lists the remote folder into fresh maps. The hash, size and date maps are always
        // allocated, but the name map only when the device firmware and API version pass
        // FileHashUtils.isVersionCompatible, so a null name map tells the consumer that hashing is
        // off.
        val restWrapper = RestSdkWrapper()
        val hashMap = HashMap<String, String>()
        val sizeMap = LongSparseArray<MutableList<String>>()
        val dateMap = LongSparseArray<MutableList<String>>()
        item.accessToken = TokenStore.getAccessToken(context)
        // createOrGetFolder may create the folder first, and it may return "" when creation fails
        // with an error other than 404; the listing then runs with that empty folder ID.
        var folder = createOrGetFolder(restWrapper, item, context)
        item.targetFolderId = folder

        item.corId = StorageUtils2.generateSessionId(context)
        val isHashEnabled = FileHashUtils.isVersionCompatible(
            item.deviceFirmware,
            item.deviceApiVersion
        )

        val nameMap: HashMap<String, MutableList<String>>? =
            if (isHashEnabled) HashMap() else null

        // The !! on deviceUrl, accessToken and corId throw NullPointerException if any is null;
        // accessToken and corId are set above, and deviceUrl must already be present.
        restWrapper.listFilesInto(
            hashMap,
            nameMap,
            sizeMap,
            dateMap,
            item.deviceUrl!!,
            item.accessToken!!,
            item.corId!!,
            folder,
            isHashEnabled,
            ""
        )

        return ExistingFiles(hashMap, nameMap, sizeMap, dateMap, isHashEnabled)
    }

    /**
     * Mutates and returns dst: each scanned item gets the template's token, device fields, session
     * and target folder. The !! throw if the template lacks any of them, and isTrashed is forced
     * to true as in the template.
     */
    private fun copyItemFields(src: UploadItem, dst: UploadItem): UploadItem {
        dst.apply {
            accessToken = src.accessToken!!
            deviceApiVersion = src.deviceApiVersion
            deviceFirmware = src.deviceFirmware!!
            deviceId = src.deviceId
            deviceType = src.deviceType
            deviceUrl = src.deviceUrl!!
            isTrashed = true
            sessionId = src.sessionId!!
            targetFolderId = src.targetFolderId
        }
        return dst
    }

    /**
     * Returns null both when no scan folder exists and when the query yields no usable file; a
     * query error also leads to null here, because queryMediaFiles returns empty results instead
     * of throwing.
     */
    private fun scanLocalFiles(manager: AutoBackupService2): ScanMediaResults? {
        var start = System.currentTimeMillis()
        val folderNames = findCameraFolders(context)
        if (folderNames == null || folderNames.isEmpty()) {
            return null
        }
        val autobackupPreparingLogger = AutobackupPreparingLogger
        autobackupPreparingLogger.setFolders(folderNames.size, System.currentTimeMillis() - start)
        start = System.currentTimeMillis()
        val mediaScanResults = queryMediaFiles(folderNames, manager)
        if (mediaScanResults.files.isEmpty()) {
            return null
        }
        // Storing the IDs here gives the next timer check in hasCameraRollChanged the list it
        // compares against, so a backup pass also resets change detection.
        manager.sortedIds = mediaScanResults.fileIds as MutableList<String>
        autobackupPreparingLogger.setFiles(mediaScanResults.fileIds.size, System.currentTimeMillis() - start)
        return mediaScanResults
    }

    /**
     * Reads each matching row into an UploadItem keyed by its MediaStore ID, in descending ID
     * order, and counts images and videos. On an exception it reports the failure and returns
     * whatever was collected up to that row.
     */
    private fun queryMediaFiles(
        folderNames: List<String>,
        manager: AutoBackupService2
    ): ScanMediaResults {
        var cursor: Cursor? = null
        var imageCount = 0
        var videoCount = 0
        var result: MutableList<String> = ArrayList()

        val mediaFiles = HashMap<String, UploadItem>()

        Logger.debug("Starting scan folders $folderNames")

        val whereForSelection = buildSelection(folderNames)
        val args = buildPathArgs(folderNames)

        try {
            cursor = context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                whereForSelection,
                args,
                MediaStore.Files.FileColumns._ID + " DESC"
            )
            if (cursor != null) {
                // The list is sized to the row count; when the cursor is null it stays the empty
                // list created above.
                result = ArrayList(cursor.count)
                Logger.debug("Camera total count: " + cursor.count)
                while (cursor.moveToNext()) {
                    // Despite its name this holds the _ID value, and it serves as the key, the
                    // task ID and the input for building the content URI.
                    val path: String = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                    )
                    val displayName: String? = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
                    )
                    val mimeType: String? = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
                    )
                    if (displayName == null || mimeType == null) {
                        continue
                    }
                    val uri = StorageUtils2.getMediaUri(
                        path,
                        StorageUtils2.isVideoMimeType(mimeType)
                    )
                    // The isFileStored test runs before the size is read, so such rows are skipped
                    // whatever their size.
                    if (manager.isFileStored(path)) {
                        Logger.debug("Broken file skipped $uri")
                        continue
                    }

                    var size: Long =
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))
                    if (size == 0L) {
                        // filter to reject 0-size video and other files
                        continue
                    }
                    val cameraRoll = UploadItem().apply {
                        fileUri = uri
                        this.mimeType = mimeType
                        this.taskId = path
                        // The fields hold MediaStore values as follows: fileSize gets SIZE,
                        // dateAdded gets DATE_ADDED, and lastModified gets DATE_MODIFIED. Both
                        // timestamps are converted from seconds to milliseconds, e.g. 1_000
                        // becomes 1_000_000.
                        this.fileSize = size
                    }
                    cameraRoll.apply {
                        // Rows with a null display name or MIME type were skipped above.
                        this.displayName = displayName!!
                        this.dateAdded =
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)) * 1L*1000
                        this.lastModified =
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1L*1000
                    }
                    mediaFiles[path] = cameraRoll
                    result.add(path)
                    // Only a MIME type starting with "video/" counts as a video; every other MIME
                    // type allowed by the media type filter is counted as an image.
                    if (mimeType.startsWith("video/")) {
                        videoCount++
                    } else {
                        imageCount++
                    }
                }
            }
        } catch (e: Exception) {
            var message = "Photo scan failed"
            if (!AnalyticsReporter.hasDeviceId(context)) {
                message = message + " " + e.message
            }
            Logger.error(message)
            AnalyticsReporter.sendSumoLogicMessage(
                context,
                SumoLogicMessage.SCAN_FOLDERS_ERROR,
                message
            )
        } finally {
            try {
                cursor?.close()
            } catch (e: Exception) {
                Logger.error(e.message, e)
            }
        }
        return ScanMediaResults(mediaFiles, result, imageCount, videoCount)
    }
}
