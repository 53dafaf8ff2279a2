package app.camera

import app.upload.alarm.UploadAlarmScheduler
import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.BatteryManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.DateUtils
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import app.autobackup.AutoBackupService2 as AutoBackupManager
import app.autobackup.ManualUploadManager2 as ManualUploadManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.GuardedAsyncTask
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.uimanager.ThemedReactContext
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs as AutoBackupSettings
import com.selrovik.keystone.android.upload.model.MediaFileInfo as UploadFile
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.service.AutoBackupService
import com.selrovik.keystone.android.upload.upload.enums.AutoBackupServiceExtra
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import app.data.AppDataHolder
import app.backup.bridge.ReactEventSender
import app.upload.error.HttpStatusException2 as ApiErrorException
import errors.ApiException
import app.upload.error.UploadException as LocalFileMissingException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeSet
import java.util.UUID
import logging.Logger
import mime.MimeTypes
import backup.notification.BackupNotifications
import org.json.JSONException
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import sdk.rest.RestSdkWrapper

object StorageUtils2 {
    /**
     * Cache for the PROJECT_TYPE meta-data value. It stays null until a read finds a value, so a
     * failed lookup or a missing key is retried on the next call.
     */
    private var projectType: String? = null

    @JvmStatic
    fun getProjectType(context: Context): String? {
        // PackageManager is queried only while the cache is empty. After the first non-null value,
        // every call returns the cached string.
        if (projectType == null) {
            try {
                val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                // If the manifest has no meta-data bundle, metaData is null and getString throws.
                // The catch below logs this and the method returns null.
                projectType = applicationInfo.metaData.getString("PROJECT_TYPE")
            } catch (exc: java.lang.Exception) {
                Logger.error("getProjectType error: " + exc.message)
            }
        }
        // Can be null. generateSessionId then puts the text "null" into the session prefix.
        return projectType
    }

    /**
     * Formats epoch milliseconds as an ISO offset date-time in UTC. For example, 1500 becomes
     * "1970-01-01T00:00:01.5Z" and 0 becomes "1970-01-01T00:00:00Z".
     */
    fun formatIsoTimestamp(timestamp: Long): String {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.of("UTC"))
            .format(Instant.ofEpochMilli(timestamp))
    }

    fun reloadOnUiThread(context: Context) {
        // The context must be a ReactApplicationContext, or the cast throws ClassCastException.
        // Without a live activity that is not finishing, the call does nothing.
        val currentActivity = (context as ReactApplicationContext).currentActivity
        if (currentActivity != null && !currentActivity.isDestroyed && !currentActivity.isFinishing) {
            currentActivity.runOnUiThread { reloadReactNative(currentActivity) }
        }
    }

    private fun reloadReactNative(activity: Activity) {
        // Assumes the Application class implements ReactApplication. The React context is rebuilt
        // in the background, and runOnUiThread above makes sure this starts from the UI thread.
        val applicationContext = activity.applicationContext
        (applicationContext as ReactApplication).reactNativeHost.reactInstanceManager.recreateReactContextInBackground()
    }

    // Reads the APPCENTER_DISTRIBUTE_ENABLED flag from the metadata in the AndroidManifest.xml
    @JvmStatic
    fun isAppCenterDistributeEnabled(context: Context): Boolean {
        // Stays false if the lookup throws, for example when metaData is null.
        var result = false
        try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // The comparison is case-sensitive, so only the exact value "yes" enables the flag.
            // "Yes" and a missing key both give false.
            result = "yes".equals(applicationInfo.metaData.getString("APPCENTER_DISTRIBUTE_ENABLED"))
        } catch (exc: Exception) {
            Logger.error("isAppCenterDistributeEnabled error: " + exc.message)
        }
        return result
    }

    /**
     * Cache for IS_DEBUG, with the same retry-while-null behaviour as projectType.
     */
    private var debugFlag: String? = null
    // Reads the IS_DEBUG flag from the metadata in the AndroidManifest.xml
    @JvmStatic
    fun isDebugLogsEnabled(context: Context): Boolean {
        if (debugFlag == null) {
            try {
                val applicationInfo =
                    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                debugFlag = applicationInfo.metaData.getString("IS_DEBUG")
            } catch (exc: java.lang.Exception) {
                Logger.error("isDebugLogsEnabled error: " + exc.message)
            }
        }

        // The check is made on each call against the cached text, and only the exact string "yes"
        // counts.
        return "yes" == debugFlag
    }

    @JvmStatic
    fun getMediaUri(id: String, isVideo: Boolean): String {
        val externalContentUri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val destinationUri = ContentUris.withAppendedId(externalContentUri, id.toLong())
        return destinationUri.toString()
    }

    // Keeps the part of the name before the last "\u00b1" marker
    fun trimAfterMarker(name: String): String {
        // With <m> standing for the marker, "a<m>b<m>c" becomes "a<m>b". A name with no marker is
        // returned whole.
        val index = name.lastIndexOf("\u00b1")
        return if (index != -1) name.substring(0, index) else name
    }

    // Keeps the part of the input after the last "\u00b1" marker
    private fun stripDelimiterPrefix(input: String): String {
        // With <m> standing for the marker, "a<m>b<m>c" becomes "c". fillUploadParams uses this to
        // build the display name.
        val delimiterIndex = input.lastIndexOf("\u00b1")
        return if (delimiterIndex != -1) {
            input.substring(delimiterIndex + 1)
        } else {
            input
        }
    }

    // Builds an UploadFile from a local file path, taking its size, name and modification time
    // from the file and the MIME type from its extension.
    private fun buildUploadFile(path: String): UploadFile {
        // Any exception from the steps below is rethrown as IllegalArgumentException. A path that
        // does not exist does not throw here: File.length and lastModified return 0 for it.
        try {
            val file = File(path)

            // The file id is the path as given, and both date fields come from lastModified
            // because a plain File exposes no creation time.
            val uploadFile = UploadFile()
                .setFileId(file.toString())
                .setSourcePath(file.absolutePath)
                .setFileName(file.name)
                .setSize(file.length())
                .setDateAdded(file.lastModified())
                .setDateModified(file.lastModified())

            // Check if the filename has an extension and use it to determine MIME type
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
                .lowercase(Locale.ROOT)

            val mimeType = MimeTypes.fromExtension(fileExtension)

            // If the extension has no mapping, the MIME type is left at UploadFile's default.
            if (mimeType != null) {
                uploadFile.setMimeType(mimeType)
            }

            return uploadFile
        } catch (e: java.lang.Exception) {
            throw IllegalArgumentException("invalid file object ${e.message}")
        }
    }

    // Builds an UploadFile for a file:// URL, a content:// URI or a plain local path.
    // For content URIs the size, name, dates and MIME type come from the ContentResolver.
    @JvmStatic
    @Throws(FileNotFoundException::class, LocalFileMissingException::class)
    fun getFileInfo(context: Context, fileUrl: String): UploadFile = when {
        fileUrl.startsWith("file://") -> {
            buildUploadFile(fileUrl.substring(7))
        }

        // Handle content:// URIs
        fileUrl.startsWith("content://") -> {
            // Each column below is read in its own try, so a provider that lacks one column still
            // yields the others.
            val uri = Uri.parse(fileUrl)
            val basicInfoProjection = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DATE_MODIFIED
            )

            // use closes the cursor on every path, including the throws inside it. A null cursor
            // reaches the run block below.
            var uploadFile = context.contentResolver.query(uri, basicInfoProjection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Extract filename from DISPLAY_NAME column
                    var filename: String? = try {
                        // A missing DISPLAY_NAME column gives "", which leads to the id fallback
                        // below.
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                    } catch (e: java.lang.Exception) {
                        ""
                    }
                    // Without an _ID column, the id falls back to the filename, which may itself
                    // be "".
                    val id: String? = try {
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
                    } catch (e: java.lang.Exception) {
                        filename
                    }
                    // If DISPLAY_NAME is not available, use the ID instead
                    if (filename.isNullOrEmpty()) {
                        filename = id
                    }

                    // Extract MIME type (may be missing)
                    var mimeType: String? = ""
                    // mimeType stays "" when the column is missing. getString can also return null
                    // for a null cell.
                    try {
                        mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE))
                    } catch (e: java.lang.Exception) {
                    }

                    // Extract date added (in seconds, convert to milliseconds)
                    val dateAddedMillis = try {
                        val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
                        // MediaStore stores these dates in seconds, so 1000 becomes 1000000 ms. A
                        // missing column gives 0.
                        cursor.getLong(dateAddedColumn) * 1000L
                    } catch (e: java.lang.Exception) {
                        0L
                    }

                    // Extract date modified (in seconds, convert to milliseconds)
                    val dateModifiedMillis = try {
                        val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                        cursor.getLong(dateModifiedColumn) * 1000L
                    } catch (e: java.lang.Exception) {
                        0L
                    }

                    // A non-empty, non-numeric column value such as "image/jpeg" is kept. A null
                    // or all-digit value such as "123" is replaced by ContentResolver.getType,
                    // which can also return null.
                    if (mimeType != null && !TextUtils.isDigitsOnly(mimeType)) {
                        if (mimeType.isEmpty()) {
                            // Check if the filename has an extension and use it to determine MIME type
                            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUrl).lowercase(Locale.ROOT)
                            mimeType = MimeTypes.fromExtension(fileExtension)
                        }
                    } else {
                        // A missing or numeric mimeType is fetched from the ContentResolver
                        mimeType = context.contentResolver.getType(Uri.parse(fileUrl))
                    }

                    // A missing SIZE column counts as 0, which triggers the descriptor fallback
                    // below.
                    var fileSize = try {
                        val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                        cursor.getLong(sizeColumn)
                    } catch (e: java.lang.Exception) {
                        0L
                    }

                    // If the SIZE column gives nothing, take the length from openAssetFileDescriptor
                    if (fileSize == 0L) {
                        // If openAssetFileDescriptor returns null, the size stays 0.
                        fileSize = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
                    }

                    // If size is 0, this might indicate a deleted or corrupted file
                    if (fileSize == 0L) {
                        // Thrown inside use, so the cursor is still closed. The caller sees
                        // LocalFileMissingException.
                        throw LocalFileMissingException("file have 0 size")
                    }

                    // The !! operators require a non-null id and filename. If the _ID cell and the
                    // display name are both null, a NullPointerException is thrown.
                    val uploadFile = UploadFile()
                        .setFileId(id!!)
                        .setSourcePath(fileUrl)
                        .setFileName(filename!!)
                        .setSize(fileSize)
                        .setDateModified(dateModifiedMillis)
                        .setDateAdded(dateAddedMillis)
                    // A null MIME type from the lookups above leaves the UploadFile default in
                    // place.
                    mimeType?.let { uploadFile.setMimeType(it) }

                    uploadFile
                } else {
                    // The query returned no rows.
                    throw LocalFileMissingException("content:// file not found")
                }
            } ?: run {
                // The query itself returned null, for example when the provider is unavailable.
                throw LocalFileMissingException("content:// file not found")
            }

            uploadFile
        }

        else -> {
            // Process local file path
            buildUploadFile(fileUrl)
        }
    }


    /**
     * True when the device already holds the same file under its name in the target folder. An
     * ApiException is turned into false, while IOException and the other declared exceptions
     * propagate. deviceUrl and accessToken must be non-null. Each call starts a new session id.
     */
    @Throws(IOException::class, ApiErrorException::class, JSONException::class)
    fun uploadFile(context: Context, restWrapper: RestSdkWrapper, params: UploadItem): Boolean {
        // Stays false when ApiException is caught, so an API error reads as "not already
        // uploaded".
        var uploaded = false
        try {
            // Read before the lookup and passed to isSameFile, which decides how the remote file
            // is compared.
            val hashSupported = AutoBackupSettings.getDeviceHashSupported(context)

            // Look the file up by name in its folder with a new session ID
            val fileId = restWrapper.findFileIdByName(
                params.deviceUrl!!, params.accessToken!!, params.displayName, params.targetFolderId, generateSessionId(context)
            )
            // Compare it with the local file
            uploaded = restWrapper.isSameFile(params, fileId, hashSupported)
        } catch (e: ApiException) {
            // An API error counts as a failed upload
        }
        // IOException, ApiErrorException and JSONException are not caught here and reach the
        // caller.
        return uploaded
    }

    /**
     * Returns the later of the two times. For example, modified 100 with created 200 gives 200.
     */
    fun adjustModifiedTime(modified: Long, created: Long): Long = modified.coerceAtLeast(created)

    /**
     * Accepts values in the range [1, maxExclusive). For example, with maxExclusive 50: 0 gives
     * 50, 49 gives 49, and 50 gives 50.
     */
    fun validOrFallback(value: Long, maxExclusive: Long): Long =
        if (value >= 1L && value < maxExclusive) value else maxExclusive

    /**
     * Copies the UploadFile fields into params unchanged, except the name. With <m> standing for
     * the marker, "x<m>b.jpg" becomes the display name "b.jpg".
     */
    fun fillUploadParams(cameraFile: UploadFile, params: UploadItem) {
        // The display name is the part after the last marker.
        params
            .mimeType(cameraFile.mimeType)
            .fileUri(cameraFile.sourcePath)
            .fileSize(cameraFile.size)
            .dateAdded(cameraFile.dateAdded)
            .lastModified(cameraFile.dateModified)
            .displayName(stripDelimiterPrefix(cameraFile.fileName))
    }

    @JvmStatic
    fun getBatteryStatus(context: Context): Pair2<Boolean, Int> {
        // Get the current battery status from the context
        val batteryStatus = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )

        // Initialize variables to check if the device is charging and to get the battery level
        val isCharging: Boolean
        val batteryLevel: Int

        if (batteryStatus != null) {
            // Get the status of the battery (charging or not)
            val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val statusCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
            val statusFull = status == BatteryManager.BATTERY_STATUS_FULL
            // A full battery counts as charging, so a full device on the charger is never reported
            // as critical.
            isCharging = statusCharging || statusFull

            // Get the current battery level
            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            // Get the maximum battery level
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Calculate the battery percentage
            batteryLevel = (level.toDouble() / scale * 100).toInt()
        } else {
            // Without a sticky intent, the device is treated as not charging at 100 percent, so
            // isBatteryCritical returns false.
            isCharging = false
            batteryLevel = 100
        }
        return Pair2(isCharging, batteryLevel)
    }

    // Returns true when the device is not charging and the battery is at or below the critical level.
    // Unless checkOnly is set, uploads are stopped and the alarm is rescheduled.
    fun isBatteryCritical(context: Context, checkOnly: Boolean): Boolean {
        val batteryStatus = getBatteryStatus(context)
        val isCharging = batteryStatus.first
        val batteryLevel = batteryStatus.second
        // The threshold is inclusive: a level equal to BatteryLevel.CRITICAL.level counts as
        // critical.
        if (!isCharging && batteryLevel <= BatteryLevel.CRITICAL.level) {
            if (!checkOnly) {
                // Runs in this order: the progress event goes out first, then the alarm is
                // rescheduled, then uploads for the saved autobackup device id are cleared. With
                // checkOnly set, only the boolean answer is produced.
                ReactEventSender.sendBackupProgress(
                    context, null, 0, 0, 0, false,
                    true, false, false, false, false
                )
                UploadAlarmScheduler.getInstance(context).reschedule()
                AutoBackupManager.getInstance(context).clearUploads(true, AutoBackupSettings.getAutobackupDeviceId(context))
            }
            return true
        }
        return false
    }

    private fun fetchStorageStats(context: Context): WritableMap {
        val storageStats: WritableMap = WritableNativeMap()
        val format = DecimalFormat("0.000")
        val externalFilesDirs = context.getExternalFilesDirs(null)
        // Index 0 is the primary external volume. A second entry, when present, is added on top of
        // it.
        val primaryStat = StatFs(externalFilesDirs[0].absolutePath)
        var totalBytes = primaryStat.totalBytes.toDouble()
        // Free space is the block size times the number of available blocks, computed as a double
        // so the product cannot overflow.
        var availableBytes = primaryStat.blockSizeLong.toDouble() * primaryStat.availableBlocksLong
        if (externalFilesDirs.size > 1) {
            val secondaryStat = StatFs(externalFilesDirs[1].absolutePath)
            totalBytes += secondaryStat.totalBytes.toDouble()
            availableBytes += secondaryStat.blockSizeLong.toDouble() * secondaryStat.availableBlocksLong
        }
        // Bytes per GiB (2^30). For example, 64424509440 bytes is formatted as "60.000", using the
        // default locale's decimal separator.
        val bytesPerGigabyte = 1073741824.0
        storageStats.putString("diskTotalSpace", format.format(totalBytes / bytesPerGigabyte))
        // Used space is total minus available, summed over both volumes.
        storageStats.putString("diskUsedSpace", format.format((totalBytes - availableBytes) / bytesPerGigabyte))
        // The media counts are sent as strings, as returned by countMediaItems.
        storageStats.putString("totalNumberOfPhotos", countMediaItems(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        storageStats.putString("totalNumberOfVideos", countMediaItems(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
        storageStats.putString("totalNumberOfAudios", countMediaItems(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
        return storageStats
    }

    fun getStorageInfo(context: Context, promise: Promise) {
        val permissions = listOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // The first lambda argument carries the grant outcome, not a request code. If
        // fetchStorageStats throws in the GRANTED branch, requestPermissions or
        // handlePermissionResult catches it and calls again with DENIED, so the promise is
        // rejected with "PERMISSION_DENIED".
        requestPermissions(context, permissions) { requestCode, _, _ ->
            when (requestCode) {
                PackageManager.PERMISSION_GRANTED -> {
                    val storageStats = fetchStorageStats(context)
                    promise.resolve(storageStats)
                }

                PackageManager.PERMISSION_DENIED -> {
                    promise.reject("PERMISSION_DENIED", "")
                }
            }

            // This return value is ignored by requestPermissions and handlePermissionResult.
            false
        }
    }

    fun getAutoBackupFolders(context: Context, promise: Promise) {
        val permissions = listOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Same permission flow as getStorageInfo. Here the promise is settled later by
        // FolderListTask, not in this callback.
        requestPermissions(context, permissions) { requestCode, _, _ ->
            when (requestCode) {
                PackageManager.PERMISSION_GRANTED -> {
                    val task = FolderListTask(context, promise)
                    // The scan runs on the shared AsyncTask thread pool, so MediaStore queries and
                    // File.exists checks stay off the calling thread.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }

                PackageManager.PERMISSION_DENIED -> {
                    promise.reject("PERMISSION_DENIED", "")
                }
            }

            false
        }
    }

    fun deleteTempFile(context: Context, fileName: String) {
        // Targets <external files dir>/Pictures/<fileName>. A missing file is ignored, and a
        // failed delete is only logged.
        val dir = File(
            context.getExternalFilesDir(null),
            Environment.DIRECTORY_PICTURES
        )
        val file = File(dir.toString() + "/" + fileName)
        file.let {
            if (it.exists()) {
                if (!it.delete()) {
                    Logger.error(
                        "Util.deleteFile failed: Unable to delete $fileName"
                    )
                }
            }
        }
    }

    fun getFileLength(fileUrl: String): Long {
        // File.length returns 0 for a missing file, so 0 cannot tell "empty" apart from "absent".
        val file = File(fileUrl)
        return file.length()
    }

    private fun countMediaItems(context: Context, uri: Uri): String {
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        // Only _ID is projected, since just the row count is needed. A null cursor counts as "0".
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
        val count = cursor?.count ?: 0
        cursor?.close()
        return count.toString()
    }

    // Collects the phone's media folders grouped by storage root
    class FolderListTask(context: Context, private val promise: Promise?
    ) : GuardedAsyncTask<Void?, Void?>((context as ReactContext).exceptionHandler) {
        /**
         * Paths whose part after the storage root starts with this prefix are left out of the
         * result.
         */
        private val cameraFolder = "DCIM/Camera"
        /**
         * Labels that head the first and second group arrays sent back to JS.
         */
        private val storageLabel1 = "storage1"
        private val storageLabel2 = "storage2"

        /**
         * Holds the context weakly. If it has been collected, get()!! throws, and
         * doInBackgroundGuarded turns that into a promise rejection.
         */
        private val contextRef: WeakReference<Context> = WeakReference(context)

        @Throws(java.lang.Exception::class)
        private fun getPhoneFoldersList(resultList: MutableSet<String>, isVideo: Boolean) {
            val uri =
                if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA)
            var cursor: Cursor? = null
            try {
                val selection = ""
                // The bucket-name sort does not affect the output, because the caller collects
                // results into a TreeSet ordered by path.
                cursor = contextRef.get()!!.contentResolver.query(
                    uri,
                    projection,
                    selection,
                    null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                )

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        val fileColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                        val fileName = cursor.getString(fileColumn)

                        val file = File(fileName)
                        if (file.exists()) {
                            // For example, "/storage/emulated/0/Pictures/X/a.jpg" adds
                            // "/storage/emulated/0/Pictures/X".
                            resultList.add(file.absoluteFile.parent!!)
                        }
                    }
                }
            } catch (exception: java.lang.Exception) {
                // Wrapped so the caller's single catch builds the rejection message.
                throw java.lang.Exception(exception)
            } finally {
                // The finally block closes the cursor on success and on failure alike. An error
                // while closing is logged and not rethrown.
                cursor?.run {
                    try {
                        close()
                    } catch (exception: java.lang.Exception) {
                        Logger.error(exception.message, exception)
                    }
                }
            }
        }

        /**
         * Converts the JavaOnlyArray built by groupFoldersByRoot into native arrays the bridge can
         * send. Each entry has the shape [label, [{path, title}, ...]].
         */
        private fun toNativeArray(inputArray: JavaOnlyArray): WritableNativeArray {
            val outputArray = WritableNativeArray()
            for (i in 0 until inputArray.size()) {
                val pathTitleArray = WritableNativeArray()
                pathTitleArray.pushString(inputArray.getArray(i)!!.getString(0))

                val pathArray = WritableNativeArray()
                for (j in 0 until inputArray.getArray(i)!!.getArray(1)!!.size()) {
                    val pathMap = WritableNativeMap()

                    pathMap.putString(
                        "path",
                        inputArray.getArray(i)!!.getArray(1)!!.getMap(j)!!.getString("path")
                    )
                    pathMap.putString(
                        "title",
                        inputArray.getArray(i)!!.getArray(1)!!.getMap(j)!!.getString("title")
                    )

                    pathArray.pushMap(pathMap)
                }
                pathTitleArray.pushArray(pathArray)

                outputArray.pushArray(pathTitleArray)
            }
            outputArray.size()
            return outputArray
        }

        override fun doInBackgroundGuarded(vararg params: Void?) {
            try {
                // The storage roots come from the app's external files dirs. Each folder is later
                // matched against them.
                val externalStorageDirectories = getExternalStorageRoots(contextRef.get()!!)
                // No storage root means nothing can be grouped, so the promise is rejected.
                if (externalStorageDirectories == null || externalStorageDirectories.isEmpty()) {
                    Logger.error("GetAutoBackupFoldersTask failed with error: No phone folders found")
                    promise?.reject(Throwable("GetAutoBackupFoldersTask failed with error: No phone folders found"))
                    return
                }

                // Image and video folders merge into one sorted set, so a folder holding both
                // appears once.
                val phoneFolders: TreeSet<String> = TreeSet<String>()
                getPhoneFoldersList(phoneFolders, false)
                getPhoneFoldersList(phoneFolders, true)

                val nativeArray = toNativeArray(
                    groupFoldersByRoot(
                        phoneFolders,
                        externalStorageDirectories
                    )
                )

                // Can resolve with an empty array when every folder is filtered out or matches no
                // root.
                promise?.resolve(nativeArray)
            } catch (exception: java.lang.Exception) {
                val message = "GetAutoBackupFoldersTask failed with error: " + exception.message
                Logger.error(message)
                promise?.reject(Throwable(message))
            }
        }

        /**
         * Splits folders by storage root and turns each into {path, title}, where title is the
         * path without its root. Groups with no entries are left out.
         */
        fun groupFoldersByRoot(folders: Set<String>, rootFolders: List<String>): JavaOnlyArray {
            // rootFolders must not be empty. The second root is used only when there are exactly
            // two; with three or more, only the first is matched.
            val primaryRoot = rootFolders[0]
            val secondaryRoot = if (rootFolders.size == 2) rootFolders[1] else null

            val resultArray = JavaOnlyArray()
            val primaryGroup = JavaOnlyArray()
            val secondaryGroup = JavaOnlyArray()

            for (path in folders) {
                val folderDetail = JavaOnlyMap()
                folderDetail.putString("path", path)

                // Matching uses contains, and replaceFirst removes the first literal occurrence.
                // With root "/storage/emulated/0/", "/storage/emulated/0/Pictures/X" gets the
                // title "Pictures/X".
                if (path.contains(primaryRoot)) {
                    val trimmedPath = path.replaceFirst(primaryRoot, "")

                    // "DCIM/Camera" is skipped, and so is any path starting with it, such as
                    // "DCIM/Camera2".
                    if (trimmedPath.startsWith(cameraFolder)) {
                        continue
                    }

                    folderDetail.putString("title", trimmedPath)
                    primaryGroup.pushMap(folderDetail)
                } else if (secondaryRoot != null && path.contains(secondaryRoot)) {
                    val trimmedPath = path.replaceFirst(secondaryRoot, "")

                    if (trimmedPath.startsWith(cameraFolder)) {
                        continue
                    }

                    folderDetail.putString("title", trimmedPath)
                    secondaryGroup.pushMap(folderDetail)
                }
            }

            // A group container is added only when it has entries, so the result has zero, one or
            // two elements.
            if (primaryGroup.size() > 0) {
                val primaryGroupContainer = JavaOnlyArray()
                primaryGroupContainer.pushString(storageLabel1)
                primaryGroupContainer.pushArray(primaryGroup)
                resultArray.pushArray(primaryGroupContainer)
            }

            if (secondaryGroup.size() > 0) {
                val secondaryGroupContainer = JavaOnlyArray()
                secondaryGroupContainer.pushString(storageLabel2)
                secondaryGroupContainer.pushArray(secondaryGroup)
                resultArray.pushArray(secondaryGroupContainer)
            }

            return resultArray
        }
    }

    /**
     * Case-sensitive prefix check: "video/mp4" gives true, and "Video/mp4" gives false.
     */
    fun isVideoMimeType(mimeType: String): Boolean {
        // Check if the mime type starts with "video"
        return mimeType.startsWith("video")
    }

    private fun startServiceInternal(context: Context, intent: Intent) {
        // On API 26 and later, ContextCompat calls startForegroundService, and the platform
        // expects the service to promote itself to the foreground soon after. On older APIs it
        // calls startService.
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * The default intent carries no extras. stopAutoBackup and restartAutoBackup pass intents that
     * do.
     */
    fun startServiceOnMainThread(
        context: Context,
        intent: Intent = Intent(context, AutoBackupService::class.java)
    ) {
        // The service is started from the main thread
        Handler(Looper.getMainLooper()).post {
            startServiceInternal(context, intent)
        }
    }

    fun reportRootNotFound(context: Context?) {
        // Requires a non-null context, since !! throws otherwise. The rootNotFound flag is set
        // before the day check, so later calls return early while it stays set, even if no
        // notification was shown.
        val autoBackupManager = AutoBackupManager.getInstance(context!!)
        if (!autoBackupManager.isRootNotFound()) {
            autoBackupManager.setRootNotFound(true)
            val currentTimeMS = System.currentTimeMillis()
            val autoBackupSettings = AutoBackupSettings
            // The check is strictly more than one day. For example, with the last notice at T, a
            // call at T plus 23 hours sets the flag but shows nothing.
            if (currentTimeMS - autoBackupSettings.getNotFoundNotificationTime(context) > DateUtils.DAY_IN_MILLIS) {
                // The timestamp is stored before the notification is shown, so the next allowed
                // notice is a day from now.
                autoBackupSettings.setNotFoundNotificationTime(
                    currentTimeMS, context
                )

                val launchOptions = Bundle()
                launchOptions.putBoolean("isRootNotFound", true)

                val appConfig = AppDataHolder.appData
                val activity = appConfig.activityClass
                val appIcon = appConfig.appIcon
                val title = autoBackupSettings.getNotFoundNotificationTitle(context)
                val description = autoBackupSettings.getNotFoundNotificationBody(context)

                BackupNotifications.showNotification(
                    context, activity, appIcon, description, title, launchOptions
                )

                ReactEventSender.sendBackupProgress(
                    context, null, 0, 0, 0, false,
                    false, false, false, false, true
                )
            }
        }
    }

    /**
     * autobackupStopped selects the automatic-backup path, which has a daily throttle and a
     * progress event. Otherwise it takes the manual-upload path, which has neither.
     */
    fun reportAutoBackupStopped(context: Context, autobackupStopped: Boolean) {
        if (autobackupStopped) {
            val autoBackupManager = AutoBackupManager.getInstance(context)
            if (!autoBackupManager.isAccessDenied()) {
                // Set before the day check, as in reportRootNotFound.
                autoBackupManager.setAccessDenied(true)
                val timeMS = System.currentTimeMillis()
                val autoBackupSettings = AutoBackupSettings
                if (timeMS - autoBackupSettings.getStoppedNotificationTime(context) > DateUtils.DAY_IN_MILLIS) {
                    // Saved before notifying, which restarts the one-day window.
                    autoBackupSettings.setStoppedNotificationTime(timeMS, context)

                    val launchOptions = Bundle()
                    launchOptions.putBoolean("isAutobackupStopped", true)

                    val appConfig = AppDataHolder.appData
                    val activity = appConfig.activityClass
                    val appIcon = appConfig.appIcon

                    val title = autoBackupSettings.getStoppedNotificationTitle(context)
                    val description = autoBackupSettings.getStoppedNotificationBody(context)

                    BackupNotifications.showNotification(
                        context, activity, appIcon, description, title, launchOptions
                    )

                    ReactEventSender.sendBackupProgress(
                        context, null, 0, 0, 0, false,
                        false, false, false, true, false
                    )
                }
            }
        } else {
            val manualUploadManager = ManualUploadManager.getInstance(context)
            // Acts only while manual uploads are not paused and the app is flagged as in the
            // background. Only then is the paused flag set and the notification shown.
            if (!manualUploadManager.isPaused()) {
                val autoBackupSettings = AutoBackupSettings
                if (autoBackupSettings.getAppBackground(context)) {
                    manualUploadManager.setPaused(true)

                    val launchOptions = Bundle()
                    launchOptions.putBoolean("isAutobackupStopped", true)
                    launchOptions.putBoolean("isManualUpload", true)

                    val appConfig = AppDataHolder.appData
                    val activity = appConfig.activityClass
                    val appIcon = appConfig.appIcon
                    val title = autoBackupSettings.getStoppedManualNotificationTitle(context)
                    val description = autoBackupSettings.getStoppedManualNotificationBody(context)

                    BackupNotifications.showNotification(
                        context, activity, appIcon, description, title, launchOptions
                    )
                }
            }
        }

    }

    // Returns the storage roots that hold the app's external files directories
    @JvmStatic
    fun getExternalStorageRoots(context: Context): List<String>? {
        // Entries can be null for volumes that are unavailable, which the let below skips.
        val dirs = context.getExternalFilesDirs("")
        if (dirs == null) {
            // No external files dirs
            return null
        } else {
            val list = mutableListOf<String>()
            for (dir in dirs) {
                // We'll only add it to the list if it's a root of external storage
                // by assuming it ends with "/Android/data/xxx.yyy.zzz"
                dir?.let {
                    val path = it.absolutePath
                    // For example, "/storage/emulated/0/Android/data/pkg/files" gives
                    // "/storage/emulated/0/", with the trailing slash kept. The check idx > 0 also
                    // skips a path that starts with the marker.
                    val idx = path.indexOf("/Android/data/")
                    if (idx > 0) {
                        // trim drops leading and trailing characters at or below a space.
                        list.add(path.substring(0, idx + 1).trim { c -> c <= ' ' })
                    }
                }
            }
            return list
        }
    }

    // Case-insensitive match against "root"
    fun isRootFolder(folderName: String?): Boolean = "root".equals(folderName, true)

    // Function to stop auto backup
    fun stopAutoBackup(context: Context) {
        // Create an intent targeted to the AutoBackupService class
        val intent = Intent(context, AutoBackupService::class.java).apply {
            // Set an extra to signal the service to stop auto backup
            putExtra(AutoBackupServiceExtra.STOP_AUTOBACKUP.name, true)
        }

        // Start the service on the main thread
        startServiceOnMainThread(context, intent)
    }

    /**
     * Each format is tried in order and the first successful parse wins. The quoted 'Z' is matched
     * as literal text, so those strings are read in the device's default time zone. For example,
     * "2020:01:02 03:04:05" matches only the last pattern.
     */
    fun parseDate(dateString: String): Date? {
        val formats = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy:MM:dd HH:mm:ss"
        )

        for (format in formats) {
            // A new SimpleDateFormat is built on each pass because instances are not thread-safe.
            val sdf = SimpleDateFormat(format, Locale.US)
            try {
                return sdf.parse(dateString) // Try parsing the date string
            } catch (e: ParseException) {
                continue // Ignore and try the next format
            }
        }

        // Reached only when every format throws ParseException.
        return null // Return null if no format matches
    }

    // Method to generate a random UUID
    @JvmStatic
    fun generateUuid(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun getAppCenterSecret(context: Context): String? {
        // Returns null if the lookup throws or the key is absent.
        return try {
            val applicationInfo = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            applicationInfo.metaData.getString("APPCENTER_APP_SECRET")
        } catch (e: java.lang.Exception) {
            Logger.error("getAppCenterId error: ${e.message}")
            null
        }
    }

    /**
     * Always returns true. For request code 1, the listener is called with DENIED if any result is
     * denied and with GRANTED otherwise. For other codes, the listener is not called.
     */
    private fun handlePermissionResult(
        listener: PermissionListener,
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray
    ): Boolean {
        when (requestCode) {
            // Request code used by requestPermissions
            1 -> {
                // Compute the result of the (batch) permission request only if all
                // requested permissions are granted.
                for (grantResult in grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        // At least one permission has not been granted.
                        listener.onRequestPermissionsResult(
                            PackageManager.PERMISSION_DENIED, null, null
                        )
                        return true
                    }
                }
                try {
                    // All permissions have been granted.
                    listener.onRequestPermissionsResult(
                        PackageManager.PERMISSION_GRANTED, null, null
                    )
                } catch (_: java.lang.Exception) {
                    // If the listener throws while handling GRANTED, it is called again with
                    // DENIED, so the caller still gets a final outcome.
                    listener.onRequestPermissionsResult(
                        PackageManager.PERMISSION_DENIED, null, null
                    )
                }
                return true
            }
        }
        return true
    }

    /**
     * Only ThemedReactContext and ReactApplicationContext supply an activity. Any other context,
     * or a null activity, is reported to the listener as DENIED right away.
     */
    fun requestPermissions(
        context: Context, requiredPermissions: List<String>, listener: PermissionListener
    ) {
        val permissionsToRequest: MutableList<String> = ArrayList()

        val currentActivity: Activity? = when (context) {
            is ThemedReactContext -> context.currentActivity
            is ReactApplicationContext -> context.currentActivity
            else -> null
        }

        if (currentActivity == null) {
            // There is no currentActivity which makes it impossible to ask the user for a permission.
            listener.onRequestPermissionsResult(
                PackageManager.PERMISSION_DENIED, null, null
            )
            return
        }

        // Check each permission to see if it's granted
        for (permission in requiredPermissions) {
            // Only permissions not yet granted are collected, so an already granted set skips the
            // system dialog.
            if (currentActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission was not granted, so we add it to the list to request
                permissionsToRequest.add(permission)
            }
        }

        // If there is at least one permission to request
        if (permissionsToRequest.isNotEmpty()) {
            // Try to request all permissions at once
            (currentActivity as PermissionAwareActivity).requestPermissions(
                permissionsToRequest.toTypedArray(), 1
            ) { requestCode, permissions, grantResults ->
                handlePermissionResult(
                    listener, requestCode, permissions, grantResults
                )
            }
            // In the request branch, the activity must implement PermissionAwareActivity, or the
            // cast throws. The listener then runs later through handlePermissionResult with
            // request code 1, and until then the caller's promise stays pending.
            return
        } else {
            // All permissions are already granted
            try {
                // Runs synchronously on the calling thread when nothing needs to be asked.
                listener.onRequestPermissionsResult(
                    PackageManager.PERMISSION_GRANTED, null, null
                )
            } catch (_: java.lang.Exception) {
                // An exception from the GRANTED handler becomes a DENIED call, as in
                // handlePermissionResult.
                listener.onRequestPermissionsResult(
                    PackageManager.PERMISSION_DENIED, null, null
                )
            }
        }
    }

    /**
     * Sends one intent with the restart, cancel-uploads, device-id and reset-routes extras, so the
     * service gets all of them in a single start command.
     */
    fun restartAutoBackup(context: Context, deviceID: String) {
        // Create an Intent to start the AutoBackupService
        Intent(context, AutoBackupService::class.java).apply {
            // Add extra information to the Intent to restart auto backup
            putExtra(AutoBackupServiceExtra.RESTART_AUTOBACKUP.name, true)

            // Indicate that any ongoing uploads should be canceled
            putExtra(AutoBackupServiceExtra.CANCEL_UPLOADS.name, true)

            // Include the current device ID in the Intent
            putExtra(AutoBackupServiceExtra.CURRENT_DEVICE_ID.name, deviceID)

            // Indicate that routes should be reset
            putExtra(AutoBackupServiceExtra.RESET_ROUTES.name, true)
        }.also { intent ->
            // Start the service on the main thread
            startServiceOnMainThread(context, intent)
        }
    }

    fun resetAutoBackup(context: Context) {
        // Marks the device full before clearing uploads for the saved autobackup device id. The
        // alarm is then rescheduled and the progress event sent last.
        AutoBackupManager.getInstance(context).setDeviceFull(true)
        AutoBackupManager.getInstance(context).clearUploads(true, AutoBackupSettings.getAutobackupDeviceId(context))

        val alarmScheduler = UploadAlarmScheduler.getInstance(context)
        alarmScheduler.reschedule()

        ReactEventSender.sendBackupProgress(
            context, null, 0, 0, 0, false,
            false, true, false, false, false
        )
    }

    // Function to generate a unique session ID that includes the project type.
    // Example output: "ma_<projectType>:f014d5cb-ac4a-45d7-9ea5-842020dfdc08".
    @JvmStatic
    fun generateSessionId(context: Context): String {
        // If getProjectType returns null, the prefix becomes "ma_null".
        val prefix = "ma_${getProjectType(context)}"

        // Generate a random UUID and append it to the prefix
        val uuid = UUID.randomUUID().toString()

        // Return the formatted session ID: prefix + ":" + UUID
        return "$prefix:$uuid"
    }
}
