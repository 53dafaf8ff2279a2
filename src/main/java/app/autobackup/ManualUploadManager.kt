/*
 * Queues files sent from the React Native side for manual upload and tracks them until they
 * finish. enqueueFiles turns each map entry into an UploadItem: plain items go straight to the
 * queue after a remote existence check, while grouped items without an original file id go into an
 * import list. That list is processed later on a single-thread dispatcher, which resolves a target
 * folder, matches file hashes against existing files and links same-file items so that one result
 * fills them all. onUploadResult moves items between HASHING, PREPARING and finished states. When
 * the queue empties, a paused auto-backup can be restarted.
 */
package app.autobackup

import android.content.Context
import analytics.AnalyticsReporter
import app.backup.bridge.ReactEventSender
import app.camera.CameraScannerUtil
import app.camera.FileHashUtils
import app.camera.ProjectTypeHelper
import app.camera.StorageUtils2
import app.camera.UploadErrorHandler
import auth.token.TokenStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeMap
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.TransferCounters
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.model.UploadItemStatus
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import logging.Logger
import sdk.rest.RestSdkWrapper
import upload2.UploadRouteManager
import upload2.scheduleRouteUpdate
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ManualUploadManager2 private constructor(context: Context) : UploadQueue(context) {
    /**
     * Holds the value written by setPaused and read by isPaused; onItemFinished clears it after
     * every finished item.
     */
    private val pausedFlag = AtomicBoolean()
    /**
     * Set by waitForPendingUploads after auto-backup is stopped; onItemFinished clears it and
     * restarts auto-backup once this device's queue is empty and backup is enabled.
     */
    private var pendingSync = false
    /**
     * Runs processImportList off the caller's thread; with one thread, import lists from separate
     * enqueueFiles calls are handled one at a time in submission order.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Sleep between checks of the auto-backup upload count in waitForPendingUploads.
     */
    private val pollIntervalMs = 1000L

    /**
     * Adds a non-import item to the queue and returns true only if it was added; an item whose
     * file is already found remotely is removed and reported with a true progress event instead.
     */
    @Synchronized
    private fun enqueueItem(item: UploadItem): Boolean {
        if (searchExisting(item)) {
            removeUpload(item, true)
            ReactEventSender.sendUploadProgress(context, true, item)
            return false
        }

        // Items flagged isLocked (from "isMyCloudExtension") get MY_CLOUD_EXTENSION priority and
        // all others get MANUAL; the same rule is repeated in requeueDuplicate and enqueueFiles.
        val priority = if (item.isLocked) {
            JobPriority.MY_CLOUD_EXTENSION
        } else {
            JobPriority.MANUAL
        }

        return super.addToQueue(item.deviceId, item.taskId, priority, false)
    }

    /**
     * Links item to an in-flight upload of the same file rather than uploading it again: the
     * duplicate's database record gains item's task id and item waits as WAITING until
     * propagateToGroup hands it the result.
     */
    private fun requeueDuplicate(duplicateTaskId: String, item: UploadItem) {
        val taskId: String = item.taskId
        if (taskId == duplicateTaskId) {
            return
        }

        val priority = if (item.isLocked) {
            JobPriority.MY_CLOUD_EXTENSION
        } else {
            JobPriority.MANUAL
        }

        val deviceUploads = uploads[item.deviceId]!!

        // A task that is already queued is left alone unless it is still PREPARING, so items past
        // that stage are not pulled back to WAITING.
        if (deviceUploads.containsKey(taskId)) {
            val jobParams: Pair<UploadItemStatus, JobPriority> = deviceUploads.get(taskId)!!
            if (jobParams.first != UploadItemStatus.PREPARING) {
                return
            }
        }

        val duplicateItem = database.getUploadItem(duplicateTaskId)
        // If the duplicate's record is gone, nothing is linked and item keeps its current state in
        // the map.
        if (duplicateItem != null) {
            //found same file in progress - just add new item status and leave it in the database
            duplicateItem.addTaskId(taskId)
            database.updateUploadItem(duplicateTaskId, duplicateItem)

            deviceUploads.put(taskId, Pair(UploadItemStatus.WAITING, priority))
        }
    }

    @Synchronized
    private fun cancelFolderItems(item: UploadItem) {
        val targetFolderId = item.targetFolderId
        val deviceId: String = item.deviceId

        if (targetFolderId.isEmpty()) {
            //just clear all pending uploads
            super.clearUploads(false, deviceId)
        } else {
            var showProgress = false
            val deviceUploads = uploads[deviceId]!!
            for (databaseItem in database.getItemsForAutoBackup(false)) {
                if (databaseItem.uploadParams.targetFolderId == targetFolderId) {
                    val taskId: String = databaseItem.uploadParams.taskId
                    deviceUploads.remove(taskId)
                    database.removeUploadItem(taskId)
                    showProgress = true
                }
            }
            // A progress event is sent only when at least one matching item was removed.
            if (showProgress) {
                ReactEventSender.sendUploadProgress(context, false, item)
            }
        }
    }

    /**
     * Returns the task id of another queued job for the same file (same trimAfterMarker value)
     * that is already past WAITING and PREPARING, or an empty string. For example, if another task
     * id trims to the same value and is UPLOADING, that id is returned; if it is only WAITING, the
     * loop keeps looking.
     */
    private fun findDuplicateTaskId(
        item: UploadItem,
        pendingDeviceDuplicates: Map<String, Pair<UploadItemStatus, JobPriority>>?
    ): String {
        val taskId = item.taskId
        val fileHash = StorageUtils2.trimAfterMarker(taskId)
        if (pendingDeviceDuplicates.isNullOrEmpty()) {
            return ""
        }

        // The first qualifying entry in the map's iteration order is returned.
        for ((processedTaskId, pendingJob) in pendingDeviceDuplicates) {
            if (taskId == processedTaskId) {
                continue
            }

            if (fileHash != (StorageUtils2.trimAfterMarker(processedTaskId))) {
                //different file
                continue
            }

            //an item that is still waiting or preparing is not taken as a duplicate
            if (pendingJob.first != UploadItemStatus.WAITING && pendingJob.first != UploadItemStatus.PREPARING) {
                return processedTaskId
            }
        }

        return ""
    }

    /**
     * Fills each import item's hash and marks items whose hash matches an existing remote file.
     * The hash is kept through fileName; a match sets fileId to the first id listed for that hash
     * and synced to true, so the item is not uploaded again.
     */
    private fun deduplicateItems(
        hashes: MutableMap<String, MutableList<String>>?,
        importList: MutableList<UploadItem>
    ): MutableList<UploadItem> {
        //get hashes only if needed for __ALL__ items
        val fileIdsArray = LinkedList<String>()
        for (item in importList) {
            fileIdsArray.add(StorageUtils2.trimAfterMarker(item.taskId))
        }

        // A null map (device version not compatible) or an empty one leaves the list unchanged,
        // with no hashes filled in.
        if (hashes.isNullOrEmpty()) {
            return importList
        }

        // Hashes already known locally are fetched for every item in one lookup, keyed by the
        // trimmed task id.
        val importHashes = database.getHashesByIds(fileIdsArray)
        for (item in importList) {
            val processedTaskId = StorageUtils2.trimAfterMarker(item.taskId)
            // try to use hash from import
            var importedHash: String? = importHashes?.get(processedTaskId)
            if (importedHash == null) {
                //no such hash for import track - lets calculate it
                try {
                    importedHash = FileHashUtils.computeFileHash(context, item.fileUri)
                    item.fileName(importedHash)
                    // The computed hash is saved under the trimmed task id so later lookups find
                    // it without reading the file again.
                    updateHash(processedTaskId, importedHash!!)
                } catch (e: Exception) {
                    Logger.warn("Deduplication hash calculation failed " + e.message)
                    // An item whose hash cannot be computed stays in the returned list with no
                    // hash and is not matched.
                    continue
                }
            } else {
                item.fileName(importedHash)
            }

            val dups = hashes[importedHash]
            if (dups != null) {
                //this file already has a duplicate: mark item as uploaded and don't send it to SDK
                item.fileId(dups[0]).synced(true)
            }
        }
        return importList
    }

    /**
     * Finishes one upload. propagateToGroup runs before removeUpload because it reads the item's
     * database record to find linked task ids, and removeUpload deletes that record when result is
     * true.
     */
    private fun onItemFinished(item: UploadItem, result: Boolean) {
        setPaused(false)
        propagateToGroup(item, result)
        removeUpload(item, result)
        ReactEventSender.sendUploadProgress(context, result, item)

        // Cleanup, analytics and the optional auto-backup restart happen only once this device has
        // no uploads left.
        if (getUploadCount(item.deviceId) == 0) {
            database.clearRenamedGroups()
            val reporter = AnalyticsReporter

            reporter.reportUploadStart(context, item)
            reporter.clearState()

            if (pendingSync) {
                val prefs = AutoSettingsPrefs.instance
                // If backup is disabled, pendingSync stays true and the restart is attempted again
                // when the queue next empties.
                if (prefs.getEnableBackup(context)) {
                    pendingSync = false
                    StorageUtils2.restartAutoBackup(context, prefs.getAutobackupDeviceId(context))
                }
            }
        }
    }

    /**
     * Returns the folder id from createOrGetFolder, which processImportList sets as the target
     * folder of every import item. When the error handler accepts the exception, the method calls
     * itself again; otherwise it returns an empty string.
     */
    private fun computeHash(item: UploadItem): String {
        try {
            val sdk = RestSdkWrapper()
            return CameraScannerUtil.createOrGetFolder(sdk, item, context)
        } catch (e: Exception) {
            if (UploadErrorHandler.handleImportPreparingException(context, e, item)) {
                return computeHash(item)
            }
        }
        return ""
    }

    /**
     * Collects file ids from the item's target folder into a map keyed so that deduplicateItems
     * can look it up by hash. It returns null when the device firmware and API version are not
     * compatible with hashing.
     */
    private fun lookupHashes(context: Context, item: UploadItem): MutableMap<String, MutableList<String >>? {
        if (!FileHashUtils.isVersionCompatible(item.deviceFirmware, item.deviceApiVersion)) {
            return null
        }

        val hashes = HashMap<String, MutableList<String>>()
        val sdk = RestSdkWrapper()
        try {
            // A fresh access token and session id are put on the item before the SDK call, since
            // that call uses them with !!.
            item.accessToken(TokenStore.getAccessToken(context))
            item.corId(StorageUtils2.generateSessionId(context))
            sdk.collectFileIdsByCustom(hashes,
                item.deviceUrl!!,
                item.accessToken!!,
                item.corId!!,
                item.targetFolderId,
                ""
            )
        } catch (e: Exception) {
            // When the handler accepts the exception the whole lookup is retried; otherwise the
            // map is returned with whatever was filled before the failure.
            if (UploadErrorHandler.handleImportPreparingException(context, e, item)) {
                return lookupHashes(context, item)
            }
        }
        return hashes
    }

    /**
     * Returns true only when the item already has a fileId and the SDK confirms that file exists
     * on the device. Any exception is reported as SEARCH_ERROR and gives false, so the item is
     * queued as normal.
     */
    private fun searchExisting(item: UploadItem): Boolean {
        try {
            val taskId = item.fileId
            if (taskId.isNotEmpty()) {
                item.accessToken(TokenStore.getAccessToken(context))
                UploadRouteManager.getInstance(context).scheduleRouteUpdate(item)
                val sdk = RestSdkWrapper()
                return sdk.checkFileExists(
                    item.deviceUrl!!,
                    item.accessToken!!,
                    taskId,
                    item.corId!!
                )
            }
        } catch (e: Exception) {
            AnalyticsReporter.reportUploadEvent(
                    context, item, UploadEvent(
                    UploadEvent.EventType.SEARCH_ERROR,
                    e.message
                )
            )
        }
        return false
    }

    /**
     * Runs on dispatcher. Gives all import items one target folder (unless the project is a Gza
     * project), deduplicates them, and then either links each one to an in-flight duplicate or
     * sets it to HASHING or PREPARING. The database record is updated for each item.
     */
    private fun processImportList(importList: java.util.ArrayList<UploadItem>) {
        if (importList.isNotEmpty()) {
            if (!ProjectTypeHelper.isGzaProject(context)) {
                // The folder is resolved once from the first item and applied to the whole list.
                val imageMetadataHash = computeHash(importList[0])
                for (fileInfo in importList) {
                    fileInfo.targetFolderId(
                        imageMetadataHash
                    )
                }
            }
            // deduplicate the items and update the status of each file in db
            for (item in deduplicateItems(lookupHashes(context, importList[0]), importList)) {
                val deviceUploads = uploads[item.deviceId]!!

                // The device map is locked so that the duplicate search and the status change see
                // the same map contents.
                synchronized(deviceUploads) {
                    val duplicateTaskId = findDuplicateTaskId(item, deviceUploads)
                    if (duplicateTaskId.isNotEmpty()) {
                        requeueDuplicate(duplicateTaskId, item)
                    } else {
                        // HASHING is chosen only when hash support is on and deduplicateItems
                        // stored a hash in fileName; for example, an item whose hash computation
                        // failed has an empty fileName and goes to PREPARING.
                        if (isActive) {
                            if (!item.fileName.isNullOrEmpty()) {
                                transitionStatus(item.deviceId, item, UploadItemStatus.HASHING)
                            } else {
                                transitionStatus(item.deviceId, item, UploadItemStatus.PREPARING)
                            }
                        } else {
                            transitionStatus(item.deviceId, item, UploadItemStatus.PREPARING)
                        }
                    }

                    database.updateUploadItem(item.taskId, item)
                }
            }
        }
        // Scheduling runs even when the import list is empty, so items queued directly by
        // enqueueFiles are started too.
        scheduleJobs(getDefaultDeviceId())
    }

    /**
     * Applies a finished upload to every task id linked to it by requeueDuplicate. Only linked
     * items still WAITING are touched: on success they copy fileId and fileName and are marked
     * synced; either way they then move to HASHING or PREPARING.
     */
    private fun propagateToGroup(item: UploadItem, result: Boolean) {
        val first: UploadItem? = database.getUploadItem(item.taskId)
        val taskIds: MutableList<String>? = first?.getTaskIds()
        if (!taskIds.isNullOrEmpty()) {
            for (id in taskIds) {
                val uploadItem: UploadItem? = database.getUploadItem(id)
                if (uploadItem != null) {
                    val itemStatus: UploadItemStatus? =
                            getStatus(uploadItem.deviceId, id)
                    if (itemStatus == UploadItemStatus.WAITING) { //only if in good state
                        if (result) {
                            uploadItem.fileId(
                                item.fileId
                            )
                            uploadItem.fileName(item.fileName)
                            uploadItem.synced(true)
                            database.updateUploadItem(id, uploadItem)
                        }

                        // After a failed primary upload the linked item has no copied values, so
                        // it proceeds with its own hash or a full upload.
                        if (!uploadItem.fileName.isNullOrEmpty() && isActive) {
                            //support hash case only if device allows
                            transitionStatus(uploadItem.deviceId, uploadItem, UploadItemStatus.HASHING)
                        } else {
                            //full upload
                            transitionStatus(uploadItem.deviceId, uploadItem, UploadItemStatus.PREPARING)
                        }
                    }
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    fun enqueueFiles(files: ReadableArray) {
        // count is the raw array size, including entries skipped as non-maps; it is used for
        // maxRetries, analytics and the transfer counters.
        val count = files.size()
        if (count == 0) {
            Logger.warn("addAll: No file provided for upload")
            return
        }

        val sessionId = StorageUtils2.generateUuid()
        val type = DeviceType.getDefault()
        var existingIds = StringBuilder()
        var useCamera = false
        var importWaited = false

        val importList: ArrayList<UploadItem> = ArrayList<UploadItem>()
        val uniqueFolderIds: HashSet<String> = HashSet<String>()
        val newQueue: ArrayList<UploadItem> = ArrayList<UploadItem>()

        for (i in 0 until count) {
            val type1 = files.getType(i)
            if (type1 != ReadableType.Map) {
                continue
            }
            val fileData = files.getMap(i)

            Logger.debug(
                "File: " + fileData.getString("fileUri") +
                        " Folder: " + fileData.getString("folderId")
            )

            // A non-empty sharedDeviceId sends the item to that device and sets the uploaded flag;
            // otherwise the manual upload device from settings is used.
            val useWeb: Boolean = fileData.hasKey(
                "sharedDeviceId"
            ) && !fileData.getString("sharedDeviceId")!!.isEmpty()
            val deviceId: String = if (useWeb)
                fileData.getString("sharedDeviceId")!!
            else
                getDefaultDeviceId()

            val isPostProcessOnly: Boolean =
                fileData.hasKey("isPostProcessOnly") &&
                        fileData.getBoolean("isPostProcessOnly")

            val cameraUpload: Boolean =
                fileData.hasKey("isCamera") && fileData.getBoolean("isCamera")

            if (cameraUpload) {
                useCamera = true
            }

            val groupId: String? =
                if (fileData.hasKey(
                        "fileGroupId"
                    )
                )
                    fileData.getString("fileGroupId")
                else
                    null
            val fileId: String =
                if (fileData.hasKey(
                        "originalFileId"
                    )
                )
                    fileData.getString("originalFileId")!!
                else
                    ""

            // The wait for auto-backup happens at most once per call, before the first grouped
            // entry is queued.
            if (!groupId.isNullOrEmpty() && !importWaited) {
                waitForPendingUploads()
                importWaited = true
            }

            val uploadFileId: String = fileData.getString("fileId")!!
            val path: String = fileData.getString("fileUri")!!
            val cloudFileId: String =
                if (fileData.hasKey(
                        "fileUploadId"
                    )
                )
                    fileData.getString("fileUploadId")!!
                else
                    ""
            val groupName: String =
                if (fileData.hasKey(
                        "fileGroupName"
                    )
                )
                    fileData.getString("fileGroupName")!!
                else
                    ""

            // The flags map from JS keys as follows: isCamera to deleted, isMyCloudExtension to
            // locked, sharedDeviceId to uploaded, isPost to shared, isPreview to resumable and
            // isPostProcessOnly to synced; listUploads maps them back the same way.
            val uploadItem: UploadItem = UploadItem()
                .taskId(uploadFileId)
                .fileUri(path)
                .fileId(cloudFileId)
                .fileGroupName(groupName)
                .deleted(cameraUpload)
                .locked(
                    fileData.hasKey("isMyCloudExtension") && fileData.getBoolean("isMyCloudExtension")
                )
                .uploaded(useWeb)
                .deviceId(deviceId)
                .deviceType(type)
                .compressed(groupId.isNullOrEmpty())
                .sessionId(sessionId)
                .maxRetries(count)
                .remoteFileId(fileId)
                .shared(fileData.hasKey("isPost") && fileData.getBoolean("isPost"))
                .resumable(fileData.hasKey("isPreview") && fileData.getBoolean("isPreview"))
                .synced(isPostProcessOnly)
            if (!groupId.isNullOrEmpty()) {
                uploadItem.fileGroupId(groupId)
            }

            val folderId = fileData.getString("folderId")!!
            uploadItem.targetFolderId(folderId)
            uniqueFolderIds.add(folderId)

            //grouped items without an original file id are processed as an import
            val useImport: Boolean = fileId.isEmpty() &&
                    !groupId.isNullOrEmpty() &&
                    !useWeb && !StorageUtils2.isRootFolder(folderId)

            val priority = if (uploadItem.isLocked) {
                JobPriority.MY_CLOUD_EXTENSION
            } else {
                JobPriority.MANUAL
            }
            // Import items join importList whether or not addToQueue accepts them; they are queued
            // with the last argument true, while direct items go through enqueueItem with false.
            if (useImport) {
                // This marker sits among the folder ids only so that the analytics message shows
                // an import took place.
                uniqueFolderIds.add("isImport")
                importList.add(uploadItem)
                val added = addToQueue(
                    uploadItem.deviceId,
                    uploadItem.taskId,
                    priority,
                    true
                )
                if (added) {
                    existingIds.append(uploadItem.taskId + ", ")
                    newQueue.add(uploadItem)
                }
            } else if (enqueueItem(uploadItem)) {
                existingIds.append(uploadItem.taskId + ", ")
                newQueue.add(uploadItem)
            }
        }

        if (newQueue.isNotEmpty()) {
            startUpload(newQueue)
            // The trailing separator is removed only when something was queued; otherwise
            // existingIds is already empty.
            existingIds = StringBuilder(existingIds.removeSuffix(", "))
        }

        AnalyticsReporter.reportEvent(
            context, "ANDROID_M: " + SumoLogicMessage.RCT_UPLOAD_FILES,
            "folderIds: " + uniqueFolderIds + " \n " + count + " items: " + existingIds,
            null, sessionId, count, false, type
        )

        val transfer = TransferCounters()
        transfer.uploadedCount(count).done = useCamera
        AnalyticsReporter.reportSyncState(transfer)

        // Hash support is set before processImportList is launched, because that method and
        // propagateToGroup read isActive to choose HASHING.
        setActive(AutoSettingsPrefs.instance.getDeviceHashSupported(context))
        GlobalScope.launch(dispatcher) {
            processImportList(importList)
        }
    }

    @Throws(InterruptedException::class)
    private fun waitForPendingUploads() {
        val autoBackupService: AutoBackupService2 = AutoBackupService2.getInstance(context)
        autoBackupService.pauseBackup()
        StorageUtils2.stopAutoBackup(context)

        while (autoBackupService.getUploadCount(AutoSettingsPrefs.instance.getAutobackupDeviceId(context)) > 0) {
            Thread.sleep(pollIntervalMs)
        }

        pendingSync = true
    }

    /**
     * Removes the given task ids from the queue map and the database, but only for items present
     * in the database's auto-backup list; unknown ids are ignored and no progress event is sent.
     */
    fun cancelUpload(ids: ReadableArray) {
        val size = ids.size()
        if (0 == size) {
            Logger.warn("cancelUpload: No file provided for cancel")
        } else {
            val cancelUids: ArrayList<String> = ArrayList<String>()

            //fill the list with taskIds for cache lookup
            for (i in 0 until size) {
                val string = ids.getString(i)
                cancelUids.add(string)
            }
            //take a pending jobs and find ones with passed id
            for (databaseItem in database.getItemsForAutoBackup(false)) {
                val importItem: UploadItem = databaseItem.uploadParams
                val uid = importItem.taskId
                if (cancelUids.contains(uid)) {
                    uploads.get(importItem.deviceId)!!.remove(uid)
                    database.removeUploadItem(uid)
                }
            }
        }
    }

    /**
     * Resolves the promise with a map keyed by task id, using the same keys enqueueFiles reads, so
     * queued items can be shown or re-sent from JS.
     */
    fun listUploads(promise: Promise) {
        val list: WritableNativeMap = WritableNativeMap()
        for (databaseItem in database.getItemsForAutoBackup(false)) {
            val importItem: WritableNativeMap = WritableNativeMap()
            val uploadItem: UploadItem = databaseItem.uploadParams
            importItem.putString("fileId", databaseItem.taskId)
            importItem.putString("fileUploadId", uploadItem.fileId)
            importItem.putString("uri", uploadItem.fileUri)
            importItem.putString("folderId", uploadItem.targetFolderId)
            importItem.putString("fileGroupId", uploadItem.fileGroupId)
            importItem.putString("fileGroupName", uploadItem.fileGroupName)
            importItem.putString("originalFileId", uploadItem.remoteFileId)
            // The device id is reported as sharedDeviceId only for items that enqueueFiles flagged
            // as going to a shared device.
            importItem.putString("sharedDeviceId", if (uploadItem.isUploaded) uploadItem.deviceId else "")
            importItem.putBoolean("isCamera", uploadItem.isDeleted)
            importItem.putBoolean("isPost", uploadItem.isShared)
            importItem.putBoolean("isPreview", uploadItem.isResumable)
            importItem.putBoolean("isPostProcessOnly", uploadItem.isSynced)
            importItem.putBoolean("isMyCloudExtension", uploadItem.isLocked)
            list.putMap(databaseItem.taskId, importItem)
        }
        promise.resolve(list)
    }

    @Synchronized
    fun setPaused(isPaused: Boolean) {
        pausedFlag.set(isPaused)
    }

    /**
     * Handles the result of one upload job and then always reschedules jobs for the item's device.
     */
    override fun onUploadResult(
        params: UploadItem, uploadResult: Boolean, isItemRemoved: Boolean, isParamsEqual: Boolean
    ) {
        if (isItemRemoved) {
            // With matching params only the items in the same target folder are dropped; otherwise
            // every upload for the device is cleared and a failure progress event is sent.
            if (isParamsEqual) {
                cancelFolderItems(params)
            } else {
                super.clearUploads(false, params.deviceId)
                val receiver: ReactEventSender = ReactEventSender
                receiver.sendUploadProgress(context, false, params)
            }
        } else {
            val deviceId: String = params.deviceId
            val taskId: String = params.taskId
            Logger.logResult(taskId, uploadResult)
            when (getStatus(deviceId, taskId)) {
                // A missing status is treated the same as a finished upload.
                null, UploadItemStatus.UPLOADING -> {
                    onItemFinished(params, uploadResult)
                }

                UploadItemStatus.HASHING -> {
                    val fileName: String? = params.fileName
                    // A hashing step that failed, or that returned no hash, ends the item as
                    // failed.
                    if (!uploadResult || fileName == null) {
                        onItemFinished(params, false)
                    } else {
                        //update hash in local db
                        updateHash(
                            StorageUtils2.trimAfterMarker(
                                taskId
                            ), fileName
                        )
                        val importItem: UploadItem? = database.getUploadItem(taskId)
                        importItem?.apply {
                            fileName(params.fileName)
                            database.updateUploadItem(taskId, this)
                        }
                        // The status is set to HASHING again with params now carrying the stored
                        // hash; every other status reaching this point is ignored.
                        transitionStatus(deviceId, params, UploadItemStatus.HASHING)
                    }
                }

                else -> {}
            }
        }
        scheduleJobs(params.deviceId)
    }

    /**
     * Schedules this device if it still has uploads; otherwise falls back to getFirstDeviceId, and
     * does nothing when that is null.
     */
    override fun scheduleJobs(deviceId: String) {
        val deviceUploadCount = (getUploadCount(deviceId))
        if (deviceUploadCount > 0) {
            super.scheduleJobs(deviceId)
        } else {
            var deviceIdToUse = getFirstDeviceId()
            if (deviceIdToUse != null) {
                super.scheduleJobs(deviceIdToUse)
            }
        }
    }

    /**
     * Besides the base removal, the database record is deleted when isRemoveItem is true, which is
     * why onItemFinished must read group links first.
     */
    @Synchronized
    override fun removeUpload(params: UploadItem, isRemoveItem: Boolean) {
        super.removeUpload(params, isRemoveItem)
        if (isRemoveItem) {
            database.removeUploadItem(params.taskId)
        }
    }

    /**
     * Passes the newly queued items to the base class's cancelItems with false, which is the step
     * enqueueFiles uses to start them.
     */
    private fun startUpload(importList: MutableList<UploadItem>) {
        super.cancelItems(false, importList)
    }

    private fun getDefaultDeviceId(): String {
        return AutoSettingsPrefs.instance.getManualUploadDeviceId(context)
    }

    fun isPaused(): Boolean {
        return pausedFlag.get()
    }

    /**
     * The constructor is private and is handed to LazyValue, so instances are obtained only
     * through the companion.
     */
    companion object : LazyValue<ManualUploadManager2, Context>(::ManualUploadManager2)
}
