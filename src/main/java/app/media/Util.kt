/*
 * Gathers the helpers that the media upload and auto-backup code shares with the React Native
 * bridge: permission checks, storage and battery queries, folder discovery, MediaStore and file
 * metadata, and string and date helpers. Calls from JavaScript hand in a Promise, and the helpers
 * settle it with WritableNativeMap or WritableNativeArray values built from MediaStore queries and
 * StatFs. The stop, root-not-found and device-full paths set flags on the upload manager
 * singletons, post at most one notification per 24 hours, and send a status report through
 * BackupStatusReporter. The only mutable shared state is the lazily cached debug flag and a
 * default Mutex that serializes every runBlockingOperation call that does not pass its own lock.
 */
package app.media

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.uimanager.ThemedReactContext
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.CorIdType
import com.selrovik.keystone.android.upload.model.MediaFileInfo
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel
import app.data.AppDataHolder
import app.upload.AutoBackupUploadManager
import app.upload.ManualUploadManager
import app.upload.UploadService as RestWrapper
import app.upload.error.RouteException
import app.upload.error.UploadException
import logging.Logger
import app.status.BackupStatusReporter
import notifications.UploadNotifier as AnalyticsReporter
import app.upload.alarm.UploadAlarmScheduler
import app.camera.Pair2 as LongPair
import java.io.File
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeSet
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

object Util {

    /**
     * Created once per process, when the object is first touched, so every caller in the same
     * process sees the same value.
     */
    val sessionId: String = UUID.randomUUID().toString()

    /**
     * Cache for the IS_DEBUG manifest metadata; it stays null until a read succeeds with a value,
     * so a failed or absent read is retried on the next call.
     */
    private var debugFlag: String? = null

    /**
     * Default lock for runBlockingOperation, shared by every caller that does not supply its own
     * Mutex.
     */
    private val mutex: Mutex = Mutex()

    /**
     * The context must be a ReactApplicationContext, or the cast throws; the call is a no-op when
     * there is no live activity to post to.
     */
    fun reloadReactApp(context: Context) {
        val activity = (context as ReactApplicationContext).currentActivity
        if (activity == null || activity.isDestroyed || activity.isFinishing) return

        // The reload is posted to the activity's UI thread, so the calling thread does not wait
        // for it.
        activity.runOnUiThread {
            reloadReactAppOnActivity(activity)
        }
    }

    /**
     * Resolves the promise with the getStorageInfo map when the media read permission is held, and
     * rejects it with code PERMISSION_DENIED otherwise.
     */
    fun checkMediaPermission(context: Context, promise: Promise) {
        val permissions = listOf(
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
        )

        val deniedPermissions = permissions.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }

        if (deniedPermissions.isNotEmpty()) {
            promise.reject("PERMISSION_DENIED", "")
        } else {
            promise.resolve(getStorageInfo(context))
        }
    }

    /**
     * Blocks the calling thread until the lock is free and the callback has returned, then passes
     * back its result. The Mutex is not reentrant, so calling this again from inside the callback
     * with the same lock never returns.
     */
    fun <T> runBlockingOperation(
        customMutex: Mutex? = null,
        callback: () -> T
    ): T = runBlocking {
        callbackInvoke(customMutex, callback)
    }

    /**
     * The bare Intent only carries flags that startAutobackup reads: restart, cancel pending
     * uploads, reset routes, and the device id to use.
     */
    fun restartAutobackup(context: Context, deviceID: String) {
        val startIntent = Intent().apply {
            putExtra("RESTART_AUTOBACKUP", true)
            putExtra("CANCEL_UPLOADS", true)
            putExtra("CURRENT_DEVICE_ID", deviceID)
            putExtra("RESET_ROUTES", true)
        }

        val autobackupUploadManager = AutoBackupUploadManager.getInstance(context)
        autobackupUploadManager.startAutobackup(startIntent)
    }

    /**
     * Marks the device as full, reschedules the upload alarm and reports the device-full state
     * with every count set to zero.
     */
    fun resetUploadState(context: Context) {
        val autobackupUploadManager = AutoBackupUploadManager.getInstance(context)
        autobackupUploadManager.setDeviceFull(true)
        UploadAlarmScheduler.getInstance(context).reschedule()
        BackupStatusReporter.report(
            context = context,
            routeId = null,
            numberOfAutoBackupFiles = 0,
            numberOfAlbumBackupFiles = 0,
            savedOnCloudBytes = 0,
            isInFuture = false,
            isLowData = false,
            isDeviceFull = true,
            isLargeFile = false,
            isStopped = false,
            isRootNotFound = false
        )
    }

    /**
     * The flag is set only on the first call; later calls do nothing until something clears it.
     * The notification and report are also throttled: if the last one was shown 10 hours ago, only
     * the flag is set.
     */
    fun notifyRootNotFound(context: Context?) {
        val autobackupUploadManager = AutoBackupUploadManager.getInstance(context!!)
        if (!autobackupUploadManager.isRootNotFound()) {
            autobackupUploadManager.setRootNotFound(true)
            val currentTime = System.currentTimeMillis()
            val notificationTime = AutoSettingsStore.getNotFoundNotificationTime(context)
            // 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffix makes the product a Long.
            val twentyFourHoursInMillis = 24 * 60 * 60 * 1000L
            if ((currentTime - notificationTime) > twentyFourHoursInMillis) {
                AutoSettingsStore.setNotFoundNotificationTime(currentTime, context)

                // The isRootNotFound extra travels with the notification so the opened activity
                // can tell why it was launched.
                val bundle = Bundle()
                bundle.putBoolean("isRootNotFound", true)
                val appData = AppDataHolder.appData

                AnalyticsReporter.showNotification(
                    context = context,
                    activityClass = appData.activityClass,
                    appIcon = appData.appIcon,
                    notificationBody = AutoSettingsStore.getNotFoundNotificationBody(context),
                    notificationTitle = AutoSettingsStore.getNotFoundNotificationTitle(context),
                    bundle = bundle
                )

                BackupStatusReporter.report(
                    context = context,
                    routeId = null,
                    numberOfAutoBackupFiles = 0,
                    numberOfAlbumBackupFiles = 0,
                    savedOnCloudBytes = 0,
                    isInFuture = false,
                    isLowData = false,
                    isDeviceFull = false,
                    isLargeFile = false,
                    isStopped = false,
                    isRootNotFound = true
                )
            }
        }
    }

    /**
     * Sends a stop request to the auto-backup manager through the same startAutobackup entry point
     * that starts it.
     */
    fun stopAutobackup(context: Context) {
        val startIntent = Intent().apply {
            putExtra("STOP_AUTOBACKUP", true)
        }

        val autobackupUploadManager = AutoBackupUploadManager.getInstance(context)
        autobackupUploadManager.startAutobackup(startIntent)
    }

    /**
     * For auto-backup, follows the same pattern as notifyRootNotFound: set the access-denied flag
     * once, and show the notification and stopped report at most once per 24 hours. For manual
     * uploads, it notifies only when the manager is not already marked as working and the app is
     * in the background, and it sends no status report.
     */
    fun handleStopState(context: Context, isAutobackup: Boolean) {
        if (isAutobackup) {
            val autobackupUploadManager = AutoBackupUploadManager.getInstance(context)
            if (!autobackupUploadManager.isAccessDenied()) {
                autobackupUploadManager.setAccessDenied(true)
                val currentTime = System.currentTimeMillis()
                val notificationTime = AutoSettingsStore.getStoppedNotificationTime(context)
                val twentyFourHoursInMillis = 24 * 60 * 60 * 1000L
                if ((currentTime - notificationTime) > twentyFourHoursInMillis) {
                    AutoSettingsStore.setStoppedNotificationTime(currentTime, context)
                    val bundle = Bundle()
                    bundle.putBoolean("isAutobackupStopped", true)
                    val appData = AppDataHolder.appData

                    AnalyticsReporter.showNotification(
                        context = context,
                        activityClass = appData.activityClass,
                        appIcon = appData.appIcon,
                        notificationBody = AutoSettingsStore.getStoppedNotificationBody(context),
                        notificationTitle = AutoSettingsStore.getStoppedNotificationTitle(context),
                        bundle = bundle
                    )

                    BackupStatusReporter.report(
                        context = context,
                        routeId = null,
                        numberOfAutoBackupFiles = 0,
                        numberOfAlbumBackupFiles = 0,
                        savedOnCloudBytes = 0,
                        isInFuture = false,
                        isLowData = false,
                        isDeviceFull = false,
                        isLargeFile = false,
                        isStopped = true,
                        isRootNotFound = false
                    )
                }
            }
        } else {
            val manualUploadManager = ManualUploadManager.getInstance(context)
            if (!manualUploadManager.isWorking() && AutoSettingsStore.getAppBackground(context)) {
                // Setting the working flag first keeps repeated stop events from posting the
                // manual-upload notification more than once.
                manualUploadManager.setWorking(true)
                val bundle = Bundle().apply {
                    putBoolean("isAutobackupStopped", true)
                    putBoolean("isManualUpload", true)
                }
                val appData = AppDataHolder.appData

                AnalyticsReporter.showNotification(
                    context = context,
                    activityClass = appData.activityClass,
                    appIcon = appData.appIcon,
                    notificationBody = AutoSettingsStore.getStoppedManualNotificationBody(context),
                    notificationTitle = AutoSettingsStore.getStoppedManualNotificationTitle(context),
                    bundle = bundle
                )
            }
        }
    }

    /**
     * Rejects when no storage root can be found. Otherwise it gathers the parent folders of every
     * image and video, groups them by volume and resolves the promise with the nested native
     * array.
     */
    private fun getAutoBackupFoldersInternal(context: Context, promise: Promise) {
        try {
            val roots = getStorageRoots(context)
            if (roots.isNullOrEmpty()) {
                val msg = "getAutoBackupFoldersInternal failed with error: No phone folders found"
                Logger.e(msg)
                promise.reject(Throwable(msg))
                return
            }

            // The TreeSet sorts the paths and drops a folder that holds both images and videos
            // down to a single entry.
            val allFolders = TreeSet<String>()
            collectFolders(context, allFolders, isVideo = false)
            collectFolders(context, allFolders, isVideo = true)

            val writableArray = toWritableArray(buildFolderArray(allFolders, roots))
            promise.resolve(writableArray)

        } catch (error: Exception) {
            val msg = "getAutoBackupFoldersInternal failed with error: ${error.message}"
            Logger.e(msg)
            promise.reject(Throwable(msg))
        }
    }

    /**
     * Runs the MediaStore scans on Dispatchers.IO, so the promise is settled from a background
     * thread.
     */
    fun getAutoBackupFolders(context: Context, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            getAutoBackupFoldersInternal(context, promise)
        }
    }

    /**
     * Reports through the listener in every case. It sends PERMISSION_DENIED when no activity is
     * available, and PERMISSION_GRANTED straight away when every permission is already held.
     * Otherwise it asks the activity for only the missing permissions.
     */
    fun requestPermissions(context: Context, requiredPermissions: List<String>, listener: PermissionListener) {
        val permissionsToRequest = mutableListOf<String>()

        // Only these two React context types expose the current activity; any other Context is
        // treated as denied.
        val activity = when (context) {
            is ThemedReactContext -> context.currentActivity
            is ReactApplicationContext -> context.currentActivity
            else -> null
        }

        if (activity == null) {
            listener.onRequestPermissionsResult(PackageManager.PERMISSION_DENIED, null, null)
            return
        }

        for (permission in requiredPermissions) {
            val status = activity.checkSelfPermission(permission)
            if (status != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            // The wrapper sends the raw grant results through handlePermissionResult, which
            // reduces them to a single granted or denied status for the caller.
            val listenerWrapper = PermissionListener { i, strings, grantResults ->
                handlePermissionResult(listener, i, strings, grantResults)
            }

            val permissionAwareActivity = activity as PermissionAwareActivity
            // Request code 1 must match the check in handlePermissionResult, or the listener is
            // never called back.
            permissionAwareActivity.requestPermissions(permissionsToRequest.toTypedArray(), 1, listenerWrapper)
        } else {
            try {
                // A listener that throws on the granted status is called a second time, with
                // denied.
                listener.onRequestPermissionsResult(PackageManager.PERMISSION_GRANTED, null, null)
            } catch (e: Exception) {
                listener.onRequestPermissionsResult(PackageManager.PERMISSION_DENIED, null, null)
            }
        }
    }

    /**
     * Formats the epoch milliseconds as ISO-8601 in UTC, where the offset prints as Z; seconds are
     * omitted when they are zero, and 1500 ms prints its time part as 00:00:01.5Z.
     */
    fun formatTimestamp(timestamp: Long): String {
        val utcFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            .withZone(ZoneId.of("UTC"))
        return utcFormatter.format(Instant.ofEpochMilli(timestamp))
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast, since registering a null receiver returns
     * the last broadcast Intent without subscribing.
     */
    fun getBatteryStatus(context: Context): LongPair<Boolean, Int> {
        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = context.registerReceiver(null, ifilter)

        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging, as well as one that is actively charging.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL

        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Level 30 on scale 200 gives 15 percent. With no sticky intent, both values are null and
        // the result is 100, while the status is null, so the device counts as not charging.
        val batteryPct = if (level != null && scale != null) {
            (level.toDouble() / scale * 100).toInt()
        } else {
            100
        }

        return LongPair(isCharging, batteryPct)
    }

    /**
     * Returns true when the device is not charging and the battery is at or below the critical
     * level. For a test report it still returns true, but skips the low-data report and the alarm
     * reschedule.
     */
    fun shouldSkipForBattery(
        context: Context,
        isTestReport: Boolean
    ): Boolean {
        val (isCharging, batteryPercentage) = getBatteryStatus(context)

        if (!isCharging && batteryPercentage <= BatteryLevel.CRITICAL.level) {
            if (!isTestReport) {
                BackupStatusReporter.report(
                    context = context,
                    routeId = null,
                    numberOfAutoBackupFiles = 0,
                    numberOfAlbumBackupFiles = 0,
                    savedOnCloudBytes = 0,
                    isInFuture = false,
                    isLowData = true,
                    isDeviceFull = false,
                    isLargeFile = false,
                    isStopped = false,
                    isRootNotFound = false
                )
                UploadAlarmScheduler.getInstance(context).reschedule()
            }
            return true
        }

        return false
    }

    /**
     * The application context must be a ReactApplication; the React context is recreated off the
     * UI thread.
     */
    private fun reloadReactAppOnActivity(activity: Activity) {
        val application = activity.applicationContext as ReactApplication
        val reactNativeHost = application.reactNativeHost
        val reactInstanceManager = reactNativeHost.reactInstanceManager
        reactInstanceManager.recreateReactContextInBackground()
    }

    /**
     * Converts entries shaped [label, [{path, title}, ...]] into native arrays, copying only the
     * path and title keys of each map.
     */
    private fun toWritableArray(javaOnlyArray: JavaOnlyArray): WritableNativeArray {
        val writableArray = WritableNativeArray()
        for (i in 0 until javaOnlyArray.size()) {
            val item = WritableNativeArray().apply {
                pushString(javaOnlyArray.getArray(i).getString(0))
            }

            val propArray = WritableNativeArray()
            val array = javaOnlyArray.getArray(i).getArray(1)
            for (j in 0 until array.size()) {
                val record = WritableNativeMap().apply {
                    putString("path", array.getMap(j).getString("path"))
                    putString("title", array.getMap(j).getString("title"))
                }
                propArray.pushMap(record)
            }

            item.pushArray(propArray)
            writableArray.pushArray(item)
        }
        return writableArray
    }

    // Storage root of every volume, including the trailing slash
    fun getStorageRoots(context: Context): List<String>? {
        // Entries of the result can be null for an unavailable volume; the safe calls and
        // mapNotNull skip those entries.
        val storageVolumes = context.getExternalFilesDirs("")
        return storageVolumes?.mapNotNull { file ->
            file?.absolutePath?.let { absolutePath ->
                val index = absolutePath.indexOf("/Android/data/")
                // Keeps the text up to and including the slash before Android/data, so
                // /storage/emulated/0/Android/data/x/files becomes /storage/emulated/0/. A path
                // without that segment, or one where it sits at index 0, is dropped.
                if (index > 0) absolutePath.substring(0, index + 1).trim { it <= ' ' } else null
            }
        }
    }

    /**
     * Any single denied result reports PERMISSION_DENIED. An empty grantResults array skips the
     * loop and reports PERMISSION_GRANTED. The method returns true for every request code.
     */
    private fun handlePermissionResult(
        permissionListener: PermissionListener,
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == 1) {
            for (res in grantResults) {
                if (res == PackageManager.PERMISSION_DENIED) {
                    permissionListener.onRequestPermissionsResult(PackageManager.PERMISSION_DENIED, null, null)
                    return true
                }
            }

            try {
                permissionListener.onRequestPermissionsResult(PackageManager.PERMISSION_GRANTED, null, null)
            } catch (e: Exception) {
                permissionListener.onRequestPermissionsResult(PackageManager.PERMISSION_DENIED, null, null)
            }

            return true
        }

        return true
    }

    // Text after the last '±' marker
    private fun stripBeforeMarker(name: String): String {
        // For example, a±b±c gives c, and a name without the marker comes back unchanged.
        val markerIdx = name.lastIndexOf("±")
        return if  (markerIdx != -1) name.substring(markerIdx + 1) else name
    }

    /**
     * Values from 1 to max are returned as they are; anything else becomes max. With max 10, 5
     * gives 5, while 0 and 15 both give 10.
     */
    fun clampToRange(value: Long, max: Long): Long {
        val range = 1L..max

        return if (value in range) value else max
    }

    // Text before the last '±' marker
    fun stripAfterMarker(name: String): String {
        // For example, a±b±c gives a±b.
        val markerIdx = name.lastIndexOf("±")
        return if  (markerIdx != -1) name.substring(0, markerIdx) else name
    }

    fun adjustModifiedTime(modified: Long, created: Long): Long {
        // Returns created, raised to modified when it is earlier. Modified 40 and created 70 give
        // 70, and modified 70 and created 40 also give 70.
        return created.coerceAtLeast(modified)
    }

    /**
     * Picks the caller's lock, or else the shared one, and holds it only for the duration of the
     * callback.
     */
    private suspend fun <T> callbackInvoke(customMutex: Mutex?, callback: () -> T): T {
        val lock = customMutex ?: mutex
        return lock.withLock { callback() }
    }

    /**
     * Adds up total and used bytes for at most the first two external volumes, converts them to
     * GiB and formats them to three decimals. It also adds the MediaStore row counts for images,
     * videos and audio as strings.
     */
    private fun getStorageInfo(context: Context): WritableMap {
        var deviceSpace = 0.0
        var deviceUsedSpace = 0.0
        val decimalFormat = DecimalFormat("0.000")
        val allDevices = context.getExternalFilesDirs(null)
        if (allDevices != null && allDevices.isNotEmpty()) {
            val firstDeviceAbsPath = allDevices[0].absolutePath
            val stat = StatFs(firstDeviceAbsPath)
            deviceSpace = stat.totalBytes.toDouble()
            // Used space is total bytes minus free blocks times block size; a 64 GiB volume with
            // 16 GiB available reports 48.000.
            deviceUsedSpace = stat.totalBytes.toDouble() - stat.blockSizeLong.toDouble() * stat.availableBlocksLong

            if (allDevices.size > 1) {
                val secondDevice = allDevices[1]
                if (secondDevice != null) {
                    val secondDevAbsPath = secondDevice.absolutePath
                    val secondStat = StatFs(secondDevAbsPath)
                    deviceSpace += secondStat.totalBytes.toDouble()
                    deviceUsedSpace += secondStat.totalBytes.toDouble() - secondStat.blockSizeLong.toDouble() * secondStat.availableBlocksLong
                }
            }

            // Divides by 1024^3, so 2,147,483,648 bytes become 2.000.
            deviceSpace /= 1024.0 * 1024.0 * 1024.0
            deviceUsedSpace /= 1024.0 * 1024.0 * 1024.0
        }

        return WritableNativeMap().apply {
            putString("diskTotalSpace", decimalFormat.format(deviceSpace))
            putString("diskUsedSpace", decimalFormat.format(deviceUsedSpace))
            putString("totalNumberOfPhotos", countRows(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
            putString("totalNumberOfVideos", countRows(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
            putString("totalNumberOfAudios", countRows(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
        }
    }

    /**
     * Counts rows by querying only the _ID column; a null cursor is reported as "0".
     */
    private fun countRows(context: Context, uri: Uri): String {
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
        var count = 0
        if (cursor != null) {
            count = cursor.count
            cursor.close()
        }
        return count.toString()
    }

    /**
     * Adds the parent directory of each image or video whose file still exists on disk, so entries
     * for deleted files are left out.
     */
    fun collectFolders(context: Context, folders: MutableSet<String>, isVideo: Boolean) {
        val uri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.Files.FileColumns.BUCKET_ID, MediaStore.Files.FileColumns.DATA)

        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, columns, "", null, MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
            while (cursor?.moveToNext() == true) {
                val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))
                val file = File(path)
                if (file.exists()) {
                    folders.add(file.absoluteFile.parent!!)
                }
            }
        } catch (e: Exception) {
            // Query failures are wrapped and rethrown to the caller. Errors raised while closing
            // the cursor are only logged.
            throw Exception(e)
        } finally {
            cursor?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    Logger.e(e.message, e)
                }
            }
        }
    }

    /**
     * Titles are the folder path with the root removed, so /storage/emulated/0/Pictures/Shots
     * becomes Pictures/Shots. Folders whose title starts with DCIM/Camera are left out.
     */
    private fun buildFolderArray(folders: MutableSet<String>, roots: List<String>): JavaOnlyArray {
        val root1 = roots[0]
        // A second root is used only when exactly two roots exist; with more roots, folders on the
        // third and later volumes match neither branch and are dropped.
        val root2 = if (roots.size == 2) roots[1] else null
        val result = JavaOnlyArray()
        val storage1Folders = JavaOnlyArray()
        val storage2Folders = JavaOnlyArray()

        for (folder in folders) {
            val obj = JavaOnlyMap().apply { putString("path", folder) }
            if (folder.contains(root1)) {
                val title = folder.replace(root1, "")
                if (!title.startsWith("DCIM/Camera")) {
                    obj.putString("title", title)
                    storage1Folders.pushMap(obj)
                }
            } else if (root2 != null && folder.contains(root2)) {
                val title = folder.replace(root2, "")
                if (!title.startsWith("DCIM/Camera")) {
                    obj.putString("title", title)
                    storage2Folders.pushMap(obj)
                }
            }
        }

        // Only volumes with at least one folder appear, labelled storage1 and storage2; when no
        // folder matches, the result is an empty array.
        if (storage1Folders.size() > 0) result.pushArray(JavaOnlyArray().apply { pushString("storage1"); pushArray(storage1Folders) })
        if (storage2Folders.size() > 0) result.pushArray(JavaOnlyArray().apply { pushString("storage2"); pushArray(storage2Folders) })

        return result
    }

    private fun getAppMetaData(context: Context): Bundle {
        // API 33 and later take the ApplicationInfoFlags overload; older releases use the int-flag
        // call.
        return if (Build.VERSION.SDK_INT > 32) {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
            ).metaData
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            ).metaData
        }
    }

    fun isDebugLogsEnabled(context: Context): Boolean {
        if (debugFlag == null) {
            try {
                debugFlag = getAppMetaData(context).getString("IS_DEBUG")
            } catch (e: Exception) {
                Logger.e("isDebugLogsEnabled error: ${e.message}")
            }
        }
        // Only the exact lowercase string yes enables debug logs; a missing key or a failed read
        // counts as disabled.
        return "yes" == debugFlag
    }

    fun getMediaContentUri(id: String, isVideo: Boolean): String {
        val uri = if (isVideo) {
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toLong())
        }
        else {
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong())
        }

        return uri.toString()
    }

    /**
     * Builds file metadata from a plain filesystem path, taking the MIME type from the lowercased
     * extension. It leaves the MIME type unset when the extension is unknown, and rethrows any
     * failure as IllegalArgumentException.
     */
    private fun buildFileInfo(path: String): MediaFileInfo {
        try {
            val file = File(path)
            return MediaFileInfo()
                .setFileId(file.toString())
                .setSourcePath(file.absolutePath)
                .setFileName(file.name)
                .setDateModified(file.length())
                .setSize(file.lastModified())
                .setDateAdded(file.lastModified())
                .apply {
                    val extension = MimeTypeMap.getFileExtensionFromUrl(
                        Uri.fromFile(file).toString()
                    ).lowercase(Locale.ROOT)
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.let { setMimeType(it) }
                }
        } catch (e: Exception) {
            throw IllegalArgumentException("invalid file object ${e.message}")
        }
    }

    /**
     * For example, video/mp4 gives true, and image/jpeg gives false.
     */
    fun isVideoMimeType(mimeType: String) = mimeType.startsWith("video")

    /**
     * When a task is given, its type overrides corIdType. Passing a null corIdType without a task
     * makes the !! throw. The result has the form ma_<projectType>_<suffix>:<random UUID>.
     */
    fun buildCorrelationId(context: Context, routeTask: UploadTask? = null, corIdType: CorIdType? = CorIdType.CONTENT): String {
        val finalCorIdType = if (routeTask != null) CorIdType.fromTask(routeTask) else corIdType
        return "ma_${ProjectTypeProvider.INSTANCE.getProjectType(context)}_${finalCorIdType!!.suffix}:${UUID.randomUUID()}"
    }

    /**
     * Tries each pattern in order and returns the first successful parse, or null when none
     * matches. The quoted Z is a literal, so every pattern reads the time in the default time
     * zone.
     */
    fun parseDate(dateString: String): Date? {
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy:MM:dd HH:mm:ss"
        )

        for (pattern in patterns) {
            try {
                val dateFormat = SimpleDateFormat(pattern, Locale.US)
                return dateFormat.parse(dateString)
            } catch (e: ParseException) {
                continue
            }
        }

        return null
    }

    /**
     * Returns whatever isAlreadyUploaded reports; a RouteException becomes false, and any other
     * exception propagates.
     */
    fun tryUpload(
        context: Context,
        restWrapper: RestWrapper,
        params: UploadTask
    ) = try {
        restWrapper.isAlreadyUploaded(context, params)
    } catch (e: RouteException) {
        false
    }

    /**
     * Builds file metadata from a file URL, a content URL or a plain path. The cursor is kept in
     * the outer variable so that the finally block closes it on every path, including the throws.
     */
    fun buildFileInfoFromUrl(context: Context, fileUrl: String): MediaFileInfo {
        var cursor: Cursor? = null
        val result = try {
            when {
                // Drops the scheme and keeps the absolute path
                fileUrl.startsWith("file://") -> buildFileInfo(fileUrl.substring(7))
                // Throws UploadException when the query returns no cursor or no row for the URI.
                fileUrl.startsWith("content://") -> {
                    val uri = Uri.parse(fileUrl)
                    val projection = arrayOf(
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                    )

                    val contentCursor = context.contentResolver.query(uri, projection, null, null, null)
                    cursor = contentCursor
                    if (contentCursor == null || !contentCursor.moveToFirst()) {
                        throw UploadException("content:// file not found")
                    }

                    // Local readers that turn a missing column or a failed read into an empty
                    // string or 0.
                    fun getString(column: String) = try {
                        contentCursor.getString(contentCursor.getColumnIndexOrThrow(column))
                    } catch (_: Exception) {
                        ""
                    }

                    // Seconds column read as milliseconds
                    fun getLong(column: String) = try {
                        contentCursor.getLong(contentCursor.getColumnIndexOrThrow(column)) * 1000
                    } catch (_: Exception) {
                        0L
                    }

                    var displayName = getString(MediaStore.MediaColumns.DISPLAY_NAME)
                    // If the _ID column cannot be read, the display name serves as the id; an
                    // empty display name is then replaced by the id.
                    val id = try {
                        contentCursor.getString(contentCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                    } catch (_: Exception) {
                        displayName
                    }
                    if (displayName.isNullOrEmpty()) {
                        displayName = id
                    }
                    var mimeType = getString(MediaStore.Images.Media.MIME_TYPE)
                    val dateAdded = getLong(MediaStore.Images.Media.DATE_ADDED)
                    val dateModified = getLong(MediaStore.Images.Media.DATE_MODIFIED)
                    // A null or all-digit MIME value is replaced by the resolver's type, if any.
                    if (mimeType == null || TextUtils.isDigitsOnly(mimeType)) {
                        mimeType = context.contentResolver.getType(Uri.parse(fileUrl))
                    } else if (mimeType.isEmpty()) {
                        val extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl).lowercase(Locale.ROOT)
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    }

                    // A size of 0, whether stored or missing, falls back to the length of the
                    // asset file descriptor. If that is also unknown or 0, the file is rejected.
                    var fileSize = try {
                        contentCursor.getLong(contentCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
                    } catch (_: Exception) {
                        0L
                    }
                    if (fileSize == 0L) {
                        val afd = context.contentResolver.openAssetFileDescriptor(uri, "r")
                        fileSize = afd?.length ?: 0
                    }

                    if (fileSize == 0L) {
                        throw UploadException("file have 0 size")
                    }

                    MediaFileInfo()
                            .setFileId(id)
                            .setSourcePath(fileUrl)
                            .setFileName(displayName)
                            .setDateModified(fileSize)
                            .setDateAdded(dateModified)
                            .setSize(dateAdded)
                            .setMimeType(mimeType ?: "")
                }
                else -> buildFileInfo(fileUrl)
            }
        } finally {
            cursor?.close()
        }

        return result
    }

    /**
     * Copies the metadata fields onto the task; the upload name is the file name after its last ±
     * marker, so x±photo.jpg becomes photo.jpg.
     */
    fun fillUploadParams(cameraFile: MediaFileInfo, params: UploadTask) {
        params.apply {
            setFileMimeType(cameraFile.mimeType)
                .setFileCreationDate(cameraFile.size)
                .setFileModifiedDate(cameraFile.dateAdded)
                .setFileSize(cameraFile.dateModified)
                .setFileUri(cameraFile.sourcePath)
                .setName(stripBeforeMarker(cameraFile.fileName))
        }
    }

    /**
     * Deletes <app external files dir>/Pictures/<fileName>. A missing file is ignored, and a
     * failed delete is only logged.
     */
    fun deleteFile(context: Context, fileName: String){
        val extContentPath = context.getExternalFilesDir(null)
        val picturesPath = Environment.DIRECTORY_PICTURES
        val filePath = File(extContentPath, picturesPath)
        var file = File("$filePath/$fileName")
        if (file.exists() && !file.delete()) {
            Logger.e("Util.deleteFile failed: Unable to delete $fileName")
        }
    }

    /**
     * Compares case-insensitively, so ROOT and Root both match; null gives false.
     */
    fun isRootPath(path: String?) = "root".equals(path, ignoreCase = true)
}
