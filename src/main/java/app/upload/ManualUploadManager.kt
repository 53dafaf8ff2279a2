package app.upload

import android.content.Context
import app.analytics.UploadAnalytics
import app.auth.TokenStore
import logging.Logger
import app.media.FileHashResolver
import app.media.ProjectTypeProvider
import app.media.RetryUtils
import app.media.Util
import app.autobackup.LazyValue as SingletonHolder
import app.status.BackupStatusReporter
import app.upload.data.RestSdkWrapper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeMap
import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.LocalyticsParams
import com.selrovik.keystone.android.upload.model.UploadItemStatus
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import upload2.UploadRouteManager
import java.util.LinkedList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Upload queue for user-initiated uploads.
 */
class ManualUploadManager: BaseUploadQueue {

	private val pollDelay = 1000L
	private var paused = false
	/**
	 * A single thread, so import batches launched by addAll never overlap.
	 */
	private val scope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
	fun isWorking() = working.get()
	@Synchronized
	fun setWorking(isWorking: Boolean) {
		working.set(isWorking)
	}
	private val working = AtomicBoolean(false)

	companion object: SingletonHolder<ManualUploadManager, Context>(::ManualUploadManager)

	private constructor (context: Context): super(context)

	private fun getDeviceId(): String {
		return AutoSettingsStore.getManualUploadDeviceId(context)
	}

	/**
	 * If the file is already present on the target device, the job is finished right away,
	 * otherwise the task is enqueued.
	 */
	private fun tryStartItem (task: UploadTask): Boolean {
		return Util.runBlockingOperation(mutex) {
			if (searchOnDevice(task)) {
				cancelJob(task, true)
				BackupStatusReporter.report(context, true, task)
				// False tells addAll to skip the item. It is already on the device, so its job was
				// removed with success.
				return@runBlockingOperation false
			}
			val priority = if (task.isMyCloudExtensionUpload) JobPriority.MY_CLOUD_EXTENSION else JobPriority.MANUAL
			return@runBlockingOperation super.enqueueIfNew(task.deviceId, task.taskId, priority, false)
		} as Boolean
	}

	private fun enqueueItems(tasks: List<UploadTask>) {
		return super.saveItems(false, tasks)
	}

	/**
	 * Set the state of an item to WAITING, so that when current upload is done, the metadata
	 * of the current item is shared with the duplicate one.
	 * @param currentTaskId Task id in uploadingTasks.
	 * @param task New task.
	 */
	private fun markWaiting (currentTaskId: FileId, task: UploadTask) {
		val waitingTaskId = task.taskId
		if (waitingTaskId == currentTaskId) {
			// Same task, nothing to wait for
			return
		}
		val priority = if (task.isMyCloudExtensionUpload) JobPriority.MY_CLOUD_EXTENSION else JobPriority.MANUAL
		val pendingJobs = uploadsByDevice[task.deviceId]!!
		if (pendingJobs.containsKey(waitingTaskId)) {
			val pendingJob = pendingJobs[waitingTaskId]!!
			// A job that is already HASHING, UPLOADING or in another state is left alone. A task
			// not yet in the map is added as WAITING.
			if (pendingJob.first != UploadItemStatus.PREPARING) {
				// Only a PREPARING job may be switched to WAITING
				return
			}
		}
		val currentJob = database.getJob(currentTaskId)
		// If the current job is no longer stored, the new task is not marked WAITING.
		if (currentJob != null) {
			currentJob.addWaitingUpload(waitingTaskId)
			database.putJob(currentTaskId, currentJob)
			pendingJobs[waitingTaskId] = Pair(UploadItemStatus.WAITING, priority)
		}
	}

	private fun removeMatchingTasks (task: UploadTask) {
		Util.runBlockingOperation(mutex) {
			val targetFolderId = task.targetFolderId
			val deviceId = task.deviceId
			// Without a target folder, every job of the device is cleared.
			if (targetFolderId.isEmpty()) {
				super.clearDevice(false, deviceId)
				return@runBlockingOperation
			}
			var removedRows = false
			val pendingJobs = uploadsByDevice[deviceId]!!
			val storedTasks = database.loadItems(false)
			for (storedTask in storedTasks) {
				val storedTaskFull = storedTask.task!!
				val storedFolderId = storedTaskFull.targetFolderId
				if (storedFolderId == targetFolderId) {
					val storedTaskId = storedTask.task!!.taskId
					pendingJobs.remove(storedTaskId)
					database.removeJob(storedTaskId)
					removedRows = true
				}
			}
			// Status is reported only when at least one stored task was removed.
			if (removedRows) {
				BackupStatusReporter.report(context, false, task)
			}
		}
	}

	/**
	 * Look in the pending jobs for another task with the same task id (ignoring the part after
	 * the marker) that is not marked for WAITING or PREPARING.
	 * @return TaskId that identifies the enqueued item, or an empty string.
	 */
	private fun findDuplicateTaskId (task: UploadTask, pendingJobs: MutableMap<FileId, Pair<UploadItemStatus, JobPriority>>): FileId {
		val taskId = task.taskId
		val taskIdWithoutCollection = Util.stripAfterMarker(taskId)
		if (pendingJobs.isNotEmpty()) {
			for (pending in pendingJobs.entries) {
				if (taskId == pending.key) {
					continue
				}
				// Two ids that differ only after the marker count as the same file. Entries still
				// WAITING or PREPARING are passed over, so a task only waits on one that has moved
				// past those states.
				if (taskIdWithoutCollection == Util.stripAfterMarker(pending.key)
					&& pending.value.first != UploadItemStatus.WAITING
					&& pending.value.first != UploadItemStatus.PREPARING) {
					return pending.key
				}
			}
		}
		// An empty string means no duplicate. importBatch checks for this with isNotEmpty.
		return ""
	}

	/**
	 * Look up or calculate the hash of each task and mark tasks whose hash is already
	 * stored remotely as post process only.
	 */
	private fun resolveDuplicates (remoteHashes: Map<String, List<String>>?, tasks: MutableList<UploadTask>): MutableList<UploadTask> {
		val taskIdsWithoutCollectionIds = LinkedList<FileId>()
		tasks.forEach { taskIdsWithoutCollectionIds.add(Util.stripAfterMarker(it.taskId)) }
		// With no remote hashes, no hash is looked up or calculated, and the tasks come back
		// unchanged.
		if (remoteHashes.isNullOrEmpty()) {
			return tasks
		}
		val storedHashes = database.findHashes(taskIdsWithoutCollectionIds)
		tasks.forEach { inspectedTask ->
			val taskIdForHash = Util.stripAfterMarker(inspectedTask.taskId)
			var hash: String? = storedHashes?.get(taskIdForHash)
			if (hash == null) {
				// No stored hash, calculate it; a failure skips the task
				try {
					hash = FileHashResolver.INSTANCE.hashFromUri(context, inspectedTask.fileUri)
					inspectedTask.setHash(hash)
					saveHash(taskIdForHash, hash!!)
				} catch (e: Exception) {
					Logger.e("Deduplication hash calculation failed ${e.message}")
					// Skips only the deduplication step. The task stays in the returned list
					// without a hash.
					return@forEach
				}
			} else {
				inspectedTask.setHash(hash)
			}
			if (remoteHashes.containsKey(hash)) {
				val jobInfos = remoteHashes[hash]!!
				// When several remote files share the hash, the first id listed is used.
				val remoteId = jobInfos[0]
				// Assign the remoteId to the task and mark it as post process only
				inspectedTask.setFileUploadId(remoteId).setPostProcessOnly(true)
			}
		}
		return tasks
	}

	private fun finishUpload (uploadItem: UploadTask, success: Boolean) {
		// updateSharedTasks must run before cancelJob: it reads the waiting list from this job's
		// database entry, which cancelJob deletes when success is true.
		setWorking(false)
		updateSharedTasks(uploadItem, success)
		cancelJob(uploadItem, success)
		BackupStatusReporter.report(context, success, uploadItem)
		// Once the device queue is empty, the stored jobs are cleared if no other device has jobs,
		// completion is tracked, and autobackup is resumed only if waitForIdle paused it and backup
		// is still enabled.
		if (getJobCount(uploadItem.deviceId) == 0) {
			if (findDeviceWithJobs() == null) {
				database.clear()
			}
			UploadAnalytics.trackCompletion(context, uploadItem)
			UploadAnalytics.trackDetails(uploadItem)
			if (this.paused && AutoSettingsStore.getEnableBackup(context)) {
				this.paused = false
				Util.restartAutobackup(context, AutoSettingsStore.getAutobackupDeviceId(context))
			}
		}
	}

	/**
	 * Get or create the upload folder for the given task.
	 * @return Folder id, or an empty string on failure.
	 */
	private fun computeHash (task: UploadTask): FileId {
		return try {
			val sdkClient = RestSdkWrapper().getOrCreateUploadFolder(context, task)
			sdkClient
		} catch (e: Exception) {
			if (RetryUtils.shouldRetry(context, e, task)) {
				// Retries by recursion for as long as RetryUtils allows. After that, an empty id
				// is returned.
				computeHash(task)
			} else ""
		}
	}

	/**
	 * Request a mapping from hashes to fileIds in the target folder. Best effort.
	 * Returns null if the device firmware or API version is too old.
	 */
	private fun collectDedupKeys (context: Context, task: UploadTask): Map<String, List<String>>? {
		if (!FileHashResolver.INSTANCE.isMinimumVersionMet(task.deviceFirmware, task.deviceApiVersion)) {
			return null
		}
		val fileHashes: MutableMap<String, MutableList<String>> = HashMap()
		val sdkClient = RestSdkWrapper()
		try {
			task.setAccessToken(TokenStore.INSTANCE.getValidToken(context, false, false))
			task.setCorId(Util.buildCorrelationId(context, task))
			sdkClient.collectFilesByHash(fileHashes, task.deviceURL!!, task.accessToken!!, task.corId!!, task.targetFolderId, "")
		} catch (e: Exception) {
			if (RetryUtils.shouldRetry(context, e, task)) {
				return collectDedupKeys(context, task)
			}
		}
		return fileHashes
	}

	/**
	 * Check whether the file identified by the task's fileUploadId is already present on the device.
	 * Does not throw but returns false in case of error.
	 */
	private fun searchOnDevice (task: UploadTask): Boolean {
		try {
			val fileId = task.fileUploadId
			// Without a fileUploadId, no request is made and false is returned.
			if (fileId.isNotEmpty()) {
				task.setAccessToken(TokenStore.INSTANCE.getValidToken(context, false, false))
				UploadRouteManager.getInstance(context).scheduleRouteUpdate(task)
				val sdkClient = RestSdkWrapper()
				return sdkClient.fileExists(task.deviceURL!!, task.accessToken!!, fileId, task.corId!!)
			}
		} catch (e: Exception) {
			// Silent catch, false is returned so that upload continues
			UploadAnalytics.trackEvent(context, task, UploadEvent(UploadEvent.EventType.SEARCH_ERROR, e.message))
		}
		return false
	}

	/**
	 * Handle batch of imported files and folders.
	 * Sort the items to their corresponding queues, ready to kick the queue processing.
	 * Compute shared target folder ID for non-GZA projects and enqueue appropriately.
	 */
	private fun importBatch (importTasks: ArrayList<UploadTask>) {
		if (importTasks.isNotEmpty()) {
			if (!ProjectTypeProvider.INSTANCE.isGzaProject(context)) {
				// For non-GZA projects, every task in the batch gets the folder resolved for the
				// first task.
				val targetFolderId = computeHash(importTasks[0])
				for (item in importTasks) {
					item.setTargetFolderId(targetFolderId)
				}
			}
			val dedupKeys = collectDedupKeys(context, importTasks[0])
			val finalTasks = resolveDuplicates(dedupKeys, importTasks)
			for (prepared in finalTasks) {
				val pendingJobs = uploadsByDevice[prepared.deviceId]!!
				// Holding the device's job map makes the duplicate lookup and the status change
				// one step for other code that locks the same map.
				synchronized(pendingJobs) {
					val waitingJobId = findDuplicateTaskId(prepared, pendingJobs)
					if (waitingJobId.isNotEmpty()) {
						markWaiting(waitingJobId, prepared)
					} else {
						// Tasks with a known hash start in HASHING state when hashing is enabled
						val initialStatus = if (this.isEnabled && !prepared.hash.isNullOrEmpty()) {
							UploadItemStatus.HASHING
						} else {
							UploadItemStatus.PREPARING
						}
						updateJobStatus(prepared.deviceId, prepared, initialStatus)
					}
					// Both branches store the task, including one that was only marked WAITING.
					database.putJob(prepared.taskId, prepared)
				}
			}
		}
		// Runs even for an empty batch, so every addAll call ends by scheduling the queue.
		this.scheduleJobs(getDeviceId())
	}

	/**
	 * Share hash and fileUploadId of the uploaded file with the tasks waiting for it.
	 * Waiting tasks are moved to HASHING or PREPARING state.
	 */
	private fun updateSharedTasks (current: UploadTask, success: Boolean) {
		val uploadingJob = database.getJob(current.taskId)
		val waitingTasks = uploadingJob?.waitingUploads
		if (waitingTasks?.isNotEmpty() == true) {
			for (waitingTaskId in waitingTasks) {
				val waitingTask = database.getJob(waitingTaskId)
				if (waitingTask != null && this.getStatusOfJob(waitingTask.deviceId, waitingTaskId)
					== UploadItemStatus.WAITING) {
					// On failure, waiting tasks keep their own data and are only released, so each
					// one uploads by itself.
					if (success) {
						waitingTask.setFileUploadId(current.fileUploadId)
						waitingTask.setHash(current.hash)
						waitingTask.setPostProcessOnly(true)
						database.putJob(waitingTaskId, waitingTask)
					}
					// HASHING needs both a hash and hashing enabled on this queue. Otherwise the
					// task goes to PREPARING.
					val status = if (!waitingTask.hash.isNullOrEmpty() && this.isEnabled) {
						UploadItemStatus.HASHING
					} else {
						UploadItemStatus.PREPARING
					}
					updateJobStatus(waitingTask.deviceId, waitingTask, status)
				}
			}
		}
	}

	private fun waitForIdle() {
		val manager = AutoBackupUploadManager.getInstance(this.context)
		manager.markPaused()
		Util.stopAutobackup(manager.context)
		while (manager.getJobCount(AutoSettingsStore.getAutobackupDeviceId(manager.context)) > 0) {
			// Wait for active autobackup operations to finish
			Thread.sleep(pollDelay)
		}
		// This flag lets finishUpload restart autobackup once the manual queue is empty.
		this.paused = true
	}

	/**
	 * Kick the upload queue processing for the given device, or for another device
	 * that still has jobs if the given one has none.
	 */
	override fun scheduleJobs (deviceId: DeviceId) {
		if (getJobCount(deviceId) > 0) {
			super.scheduleJobs(deviceId)
		} else {
			// With nothing queued for deviceId, another device with jobs is scheduled. If there is
			// none, nothing is scheduled.
			val currentDevice = findDeviceWithJobs() ?: return
			super.scheduleJobs(currentDevice)
		}
	}

	/**
	 * Remove the item identified by task from queued uploads and, if success is set, from database.
	 * @param task Task to remove from uploads.
	 * @param success Whether the task is also removed from database.
	 */
	override fun cancelJob (task: UploadTask, success: Boolean) {
		Util.runBlockingOperation(mutex) {
			super.removeJobEntry(task)
			// A failed job leaves its queue entry but stays in the database.
			if (success) {
				database.removeJob(task.taskId)
			}
		}
	}

	/**
	 * Bulk upload. Create tasks for each file and register into queue.
	 * Items of a file group are imported in a background batch.
	 * @param files ReadableArray of ReadableMap items.
	 */
	fun addAll (files: ReadableArray) {
		val sessionFileCount = files.size()
		if (sessionFileCount == 0) {
			Logger.e("addAll: No file provided for upload")
			return
		}
		val sessionId = Util.sessionId
		val defaultDeviceType = DeviceType.getDefault()
		var deviceType = defaultDeviceType
		var options = StringBuilder()
		val folders: MutableSet<FolderId> = HashSet()
		val directoryTasks = ArrayList<UploadTask>()
		val prepared = ArrayList<UploadTask>()
		var waitingCompletions = false
		var isFromCamera = false
		// Entries that are not maps are skipped but still counted in sessionFileCount.
		for (fileIndex in 0 until sessionFileCount) {
			val fileItem = files.getType(fileIndex)
			if (fileItem != ReadableType.Map) {
				continue
			}
			val receivedFile = files.getMap(fileIndex)
			Logger.d("File: ${receivedFile.getString("fileUri")} Folder: ${receivedFile.getString("folderId")}")
			// An empty sharedDeviceId counts as not shared, and the manual upload device is used.
			val isSharedUpload = receivedFile.hasKey("sharedDeviceId") && receivedFile.getString("sharedDeviceId")!!.length > 0
			val itemDeviceId = if (isSharedUpload) receivedFile.getString("sharedDeviceId")!! else getDeviceId()
			val isCamera = receivedFile.hasKey("isCamera") && receivedFile.getBoolean("isCamera")
			if (isCamera) {
				isFromCamera = true
			}
			val groupId = if (receivedFile.hasKey("fileGroupId")) {
				receivedFile.getString("fileGroupId")
			} else {
				null
			}
			val originalFileId = if (receivedFile.hasKey("originalFileId")) {
				receivedFile.getString("originalFileId")!!
			} else {
				""
			}
			if (!groupId.isNullOrEmpty() && !waitingCompletions) {
				// Blocks the calling thread, polling once per pollDelay (1000 ms), until
				// autobackup has no jobs left. waitingCompletions limits this to the first grouped
				// item of each call.
				waitForIdle()
				waitingCompletions = true
			}
			deviceType = if (receivedFile.hasKey("deviceType")) {
				DeviceType.fromTitle(receivedFile.getString("deviceType")!!)
			} else {
				defaultDeviceType
			}
			val task = UploadTask()
				.setTaskId(receivedFile.getString("fileId")!!)
				.setFileUri(receivedFile.getString("fileUri")!!)
				.setFileUploadId(if (receivedFile.hasKey("fileUploadId")) receivedFile.getString("fileUploadId")!! else "")
				.setFileGroupName(if (receivedFile.hasKey("fileGroupName")) receivedFile.getString("fileGroupName")!! else "")
				.setCameraUpload(isCamera)
				.setMyCloudExtensionUpload(if (receivedFile.hasKey("isMyCloudExtension")) receivedFile.getBoolean("isMyCloudExtension") else false)
				.setSharedFolderUpload(isSharedUpload)
				.setDeviceId(itemDeviceId)
				.setDeviceType(deviceType)
				.setResolveNameConflict(groupId.isNullOrEmpty())
				.setSessionId(sessionId)
				.setSessionCount(sessionFileCount)
				.setOriginalFileId(originalFileId)
				.setPost(if (receivedFile.hasKey("isPost")) receivedFile.getBoolean("isPost") else false)
				.setPreview(if (receivedFile.hasKey("isPreview")) receivedFile.getBoolean("isPreview") else false)
				.setPostProcessOnly(if (receivedFile.hasKey("isPostProcessOnly")) receivedFile.getBoolean("isPostProcessOnly") else false)
			if (!groupId.isNullOrEmpty()) {
				task.setFileGroupId(groupId)
			}
			val targetFolderId = receivedFile.getString("folderId")!!
			task.setTargetFolderId(targetFolderId)
			folders.add(targetFolderId)
			// Grouped items with no originalFileId, not shared and not at a root path are deferred
			// to importBatch instead of being checked on the device now.
			val isDirectoryRoot = originalFileId.isEmpty() && !groupId.isNullOrEmpty() && !isSharedUpload && !Util.isRootPath(targetFolderId)
			val queuePriority = if (task.isMyCloudExtensionUpload) JobPriority.MY_CLOUD_EXTENSION else JobPriority.MANUAL
			if (isDirectoryRoot) {
				// Group items are imported in a background batch
				folders.add("isImport")
				directoryTasks.add(task)
				val enqueued = addToQueue(task.deviceId, task.taskId, queuePriority, true)
				if (!enqueued) {
					continue
				} else {
					options.append("${task.taskId}, ")
				}
			} else {
				val enqueued = this.tryStartItem(task)
				if (!enqueued) {
					continue
				} else {
					options.append("${task.taskId}, ")
				}
			}
			prepared.add(task)
		}
		if (prepared.size > 0) {
			enqueueItems(prepared)
			// Drops the trailing separator, e.g. "a, b, " becomes "a, b".
			options = StringBuilder(options.removeSuffix(", "))
		}
		UploadAnalytics.trackUploadStart(context, "ANDROID_M: ${SumoLogicMessage.RCT_UPLOAD_FILES}", "folderIds: $folders \n $sessionFileCount items: $options", null, sessionId, sessionFileCount, false, deviceType)
		// Localytics
		val params = LocalyticsParams()
		params.totalCount = sessionFileCount
		params.isCamera = isFromCamera
		params.correlationId = sessionId
		UploadAnalytics.trackStats(params)
		val deviceHasHash = AutoSettingsStore.getDeviceHashSupported(context)
		// Set before the import is launched, so importBatch chooses HASHING or PREPARING using
		// this value.
		setEnabled(deviceHasHash)
		// The scope argument supplies the dispatcher, so the batch runs on the single executor
		// thread rather than on Dispatchers.Default. Imports from separate addAll calls therefore
		// run one after another.
		CoroutineScope(Dispatchers.Default).launch(scope) {
			importBatch(directoryTasks)
		}
	}

	/**
	 * Cancel upload for currently waiting and uploading items.
	 * Items are removed from database and from uploadingTasks, but they may still proceed
	 * in their current uploading attempt.
	 */
	fun cancelUpload (fileIds: ReadableArray) {
		val idCount = fileIds.size()
		if (idCount == 0) {
			Logger.e("cancelUpload: No file provided for cancel")
			return
		}
		val ids = ArrayList<FileId>()
		for (i in 0 until idCount) {
			val fileId = fileIds.getString(i)
			ids.add(fileId)
		}
		val storedTasks = database.loadItems(false)
		for (item in storedTasks) {
			val task = item.task!!
			val taskId = task.taskId
			// Stored tasks whose id is not listed are untouched, and listed ids that are not
			// stored are ignored.
			if (ids.contains(taskId)) {
				val uploadTasks = uploadsByDevice[task.deviceId]!!
				uploadTasks.remove(taskId)
				database.removeJob(taskId)
			}
		}
	}

	/**
	 * Get currently stored upload items.
	 * Resolves the promise with a map from fileId to the upload parameters of the item.
	 */
	fun getActiveUploads (promise: Promise) {
		val uploadTasks = WritableNativeMap()
		val storedTasks = database.loadItems(false)
		for (item in storedTasks) {
			// Entries without a task are left out of the result.
			val task = item.task ?: continue
			val data = WritableNativeMap()
			data.putString("deviceType", task.deviceType.title)
			data.putString("fileId", item.fileId)
			data.putString("fileUploadId", task.fileUploadId)
			data.putString("uri", task.fileUri)
			data.putString("folderId", task.targetFolderId)
			data.putString("fileGroupId", task.fileGroupId)
			data.putString("fileGroupName", task.fileGroupName)
			data.putString("originalFileId", task.originalFileId)
			// Keys mirror those read by addAll. sharedDeviceId is empty for non-shared uploads.
			data.putString("sharedDeviceId", if (task.isSharedFolderUpload) task.deviceId else "")
			data.putBoolean("isCamera", task.isCameraUpload)
			data.putBoolean("isPost", task.isPost)
			data.putBoolean("isPreview", task.isPreview)
			data.putBoolean("isPostProcessOnly", task.isPostProcessOnly)
			data.putBoolean("isMyCloudExtension", task.isMyCloudExtensionUpload)
			uploadTasks.putMap(item.fileId, data)
		}
		promise.resolve(uploadTasks)
	}

	/**
	 * Report result of upload item and kick the queue processing again.
	 * @param success True for successful upload, false otherwise.
	 * @param removeDuplicates True if matching tasks are to be removed instead.
	 * @param hashSupported True if matching tasks are looked up by target folder.
	 */
	override fun onJobFinished (params: UploadTask, success: Boolean, metadataOnly: Boolean, removeDuplicates: Boolean, hashSupported: Boolean) {
		if (removeDuplicates) {
			if (hashSupported) {
				removeMatchingTasks(params)
			} else {
				super.clearDevice(false, params.deviceId)
				BackupStatusReporter.report(context, false, params)
			}
		} else {
			val deviceId = params.deviceId
			val jobId = params.taskId
			val currentStatus = getStatusOfJob(deviceId, jobId)
			// A job no longer tracked is finished the same way as an upload.
			if (currentStatus == null || currentStatus == UploadItemStatus.UPLOADING) {
				finishUpload(params, success)
			} else if (currentStatus == UploadItemStatus.HASHING) {
				// Store the calculated hash for the task
				val createdHash = params.hash
				if (success && createdHash != null) {
					// Saved under the id without the part after the marker, so tasks for the same
					// file can reuse it.
					saveHash(Util.stripAfterMarker(jobId), createdHash)
					val databaseTask = database.getJob(jobId)
					if (databaseTask != null) {
						databaseTask.setHash(params.hash)
						database.putJob(jobId, databaseTask)
					}
					updateJobStatus(deviceId, params, currentStatus)
				} else {
					// A hashing failure ends the job as a failed upload.
					finishUpload(params, false)
				}
			}
		}
		// Runs for every outcome, so the queue keeps moving after duplicates are removed as well.
		this.scheduleJobs(params.deviceId)
	}
}
