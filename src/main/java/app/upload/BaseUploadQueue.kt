/*
 * Tracks upload tasks per device in memory as task id to a (status, priority) pair and starts
 * background hash and upload jobs within per-device limits. Callers register tasks with addToQueue
 * and then call scheduleJobs; each started job reports back through handleHashResult or
 * handleUploadResult, which pass the result to the subclass's onJobFinished. When a job starts,
 * the task's status moves forward using one of two transition tables, chosen by the enabled flag
 * at that moment. Enqueue, cancel, clear and the status snapshot run under one mutex, and task
 * details and persistence go through UploadLogStore.
 */
package app.upload

import android.content.Context
import androidx.work.Data
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import com.selrovik.keystone.android.upload.model.UploadItemStatus
import com.selrovik.keystone.android.upload.model.UploadItemStatus.HASHED
import com.selrovik.keystone.android.upload.model.UploadItemStatus.HASHING
import com.selrovik.keystone.android.upload.model.UploadItemStatus.PENDING
import com.selrovik.keystone.android.upload.model.UploadItemStatus.PREPARING
import com.selrovik.keystone.android.upload.model.UploadItemStatus.UPLOADING
import com.selrovik.keystone.android.upload.model.UploadItemStatus.WAITING
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import app.autobackup.NetworkRateTracker as StateStore
import app.media.Util as LockUtils
import storage.UploadLogStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import upload.BackgroundJobManager
import upload.FileHashJob
import upload.FileUploadJob
import logging.Logger
import app.analytics.UploadAnalytics

abstract class BaseUploadQueue(val context: Context) {

    protected val database: UploadLogStore = UploadLogStore.getInstance(context)
    val stateStore: StateStore = StateStore()
    /**
     * Selects automatic mode (hash, then upload) or manual mode (upload directly); read through
     * isEnabled.
     */
    private val enabled = AtomicBoolean()
    /**
     * Per-device limit on concurrent jobs; scheduling starts at most the limit minus the count
     * from countJobs.
     */
    private val maxHashJobs = 2
    private val maxUploadJobs = 4

    /**
     * Maps the status a task leaves to the one it enters when a job starts, e.g. PENDING becomes
     * HASHING when hashing starts and HASHED becomes UPLOADING when its upload starts.
     */
    private val autoStatusMap = ConcurrentHashMap(
        mapOf(
            PREPARING to PENDING,
            PENDING to HASHING,
            WAITING to HASHED,
            HASHING to HASHED,
            HASHED to UPLOADING,
        ),
    )

    /**
     * Manual mode skips hashing, so PENDING goes straight to UPLOADING; any status not listed here
     * is logged and left unchanged.
     */
    private val manualStatusMap = ConcurrentHashMap(
        mapOf(
            PREPARING to PENDING,
            PENDING to UPLOADING,
        ),
    )

    /**
     * Outer key is the device id and inner key the task id; registerJob creates each inner map as
     * a ConcurrentHashMap.
     */
    protected val uploadsByDevice: ConcurrentHashMap<String, MutableMap<String, Pair<UploadItemStatus, JobPriority>>> = ConcurrentHashMap()
    /**
     * getJobsByStatus takes this lock itself, so it must not be called from a block that already
     * holds it, because a coroutine Mutex is not reentrant.
     */
    protected val mutex = Mutex()

    /**
     * Returns false if the task is already tracked for the device, keeping its existing status and
     * priority.
     */
    fun addToQueue(deviceId: String, taskId: String, priority: JobPriority, isPrepare: Boolean = false): Boolean =
        LockUtils.runBlockingOperation(mutex) {
            return@runBlockingOperation enqueueIfNew(deviceId, taskId, priority, isPrepare)
        } as Boolean

    /**
     * With the flag on, pending tasks are hashed and hashed tasks uploaded; with it off, pending
     * tasks go straight to upload.
     */
    open fun scheduleJobs(deviceId: String) {
        if (isEnabled) {
            addHashJobs(deviceId)
            addUploadJobs(deviceId)
        } else {
            addPendingJobs(deviceId)
        }
    }

    /**
     * Only removes the in-memory entry under the lock; subclasses may override this to do more.
     */
    open fun cancelJob(params: UploadTask, isJobFinished: Boolean) {
        LockUtils.runBlockingOperation(mutex) {
            removeJobEntry(params)
        }
    }

    /**
     * Does nothing when the device or task is unknown.
     */
    protected fun removeJobEntry(params: UploadTask) {
        uploadsByDevice[params.deviceId]?.remove(params.taskId)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled.set(enabled)
    }

    private fun addPendingJobs(deviceId: String) {
        val uploadCount = countJobs(deviceId, UPLOADING)
        // Capacity here is maxHashJobs minus the uploading count, e.g. with 1 upload running at
        // most 1 pending task starts, and with 2 running none do.
        if (maxHashJobs - uploadCount < 0) return
        val pendingCandidates: Map<String, Pair<UploadItemStatus, JobPriority>> = getJobsByStatus(deviceId, PENDING)
        val pendingJobs = pendingCandidates.asSequence().take(maxHashJobs - uploadCount)
        for ((taskId, _) in pendingJobs) {
            val params = database.getUploadTask(taskId)
            // Task ids with no stored task are skipped without a log or callback.
            if (params != null) {
                // The current status is passed and updateJobStatus looks up the next one, so in
                // manual mode PENDING becomes UPLOADING.
                updateJobStatus(deviceId, params, PENDING)
                BackgroundJobManager.enqueueAndObserve(context, FileUploadJob(params)) { workInfo, finished ->
                    handleUploadResult(workInfo, params, finished)
                }
            }
        }
    }

    private fun addUploadJobs(deviceId: String) {
        val activeUploads = countJobs(deviceId, UPLOADING)
        // At exactly the limit take(0) starts nothing; e.g. a limit of 4 with 3 uploads running
        // starts one hashed task.
        if (maxUploadJobs - activeUploads < 0) return

        val hashedCandidates: Map<String, Pair<UploadItemStatus, JobPriority>> = getJobsByStatus(deviceId, HASHED)
        val hashedJobs = hashedCandidates.asSequence().take(maxUploadJobs - activeUploads)
        for ((taskId, _) in hashedJobs) {
            val params = database.getUploadTask(taskId)
            if (params != null) {
                // In automatic mode HASHED advances to UPLOADING before the job is queued.
                updateJobStatus(deviceId, params, HASHED)
                BackgroundJobManager.enqueueAndObserve(context, FileUploadJob(params)) { workInfo, finished ->
                    handleUploadResult(workInfo, params, finished)
                }
            } else {
                Logger.error("addUploadJobs: taskId $taskId doesn't exist")
            }
        }
    }

    private fun addHashJobs(deviceId: String) {
        val activeHashes = countJobs(deviceId, HASHING)
        if (maxHashJobs - activeHashes < 0) return

        val pendingJobs = getJobsByStatus(deviceId, PENDING).asSequence().take(maxHashJobs - activeHashes)
        for ((taskId, _) in pendingJobs) {
            val params = database.getUploadTask(taskId)
            if (params != null) {
                // In automatic mode PENDING advances to HASHING, so the next scheduling pass does
                // not pick this task up again.
                updateJobStatus(deviceId, params, PENDING)
                BackgroundJobManager.enqueueAndObserve(context, FileHashJob(params)) { workInfo, finished ->
                    handleHashResult(workInfo, params, finished)
                }
            } else {
                Logger.error("addHashJobs: taskId ${taskId} doesn't exist")
                // Reports the unknown id to the subclass as an unsuccessful job, using a bare
                // UploadTask that carries only the device and task ids.
                onJobFinished(UploadTask().setDeviceId(deviceId).setTaskId(taskId), false, false, false, false)
            }
        }
    }

    /**
     * The observer's flag is passed on as retryCancelled; on success the worker output must hold
     * fileUploadId, or the !! throws.
     */
    private fun handleUploadResult(workInfo: Data, params: UploadTask, retry: Boolean) {
        with(workInfo) {
            val success = getBoolean("success", false)
            val hasThumbnails = getBoolean("hasThumbnails", false)
            val isCancelAll = getBoolean("isCancelAll", false)
            val isCancelFolder = getBoolean("isCancelFolder", false)
            if (success) {
                if (hasThumbnails) {
                    val map = mapOf(Pair(ImageThumbnail.SIZE_200_C, byteArrayOf(1)))
                    params.setThumbnails(map)
                }
                val fileUploadId = getString("fileUploadId")!!
                params.setFileUploadId(fileUploadId)
                // responseCode is 0 when the worker output does not contain it.
                val responseCode = getInt("responseCode", 0)
                params.setResponseCode(responseCode)
            }
            onJobFinished(params, success, retry, isCancelAll, isCancelFolder)
        }
    }

    /**
     * On success stores the hash and logs a HASHED event timed from the worker's "started" value,
     * which is 0 when absent.
     */
    private fun handleHashResult(workInfo: Data, params: UploadTask, retry: Boolean) {
        with(workInfo) {
            val success = getBoolean("success", false)
            if (success) {
                params.setHash(getString("hash"))
                UploadAnalytics.logEvent(
                    context,
                    params,
                    UploadEvent(getLong("started", 0L), UploadEvent.EventType.HASHED, ""),
                )
            }
            onJobFinished(params, success, retry, false, false)
        }
    }

    /**
     * Keeps the existing priority, and does nothing for an unknown device or task, so entries
     * removed in the meantime are not recreated.
     */
    private fun updateStatus(deviceId: String, taskId: String, newStatus: UploadItemStatus) {
        val map = uploadsByDevice[deviceId] ?: return
        if (map.containsKey(taskId)) {
            val (_, priority) = map[taskId]!!
            map[taskId] = Pair(newStatus, priority)
        }
    }

    /**
     * currentStatus is the status being left, not the new one, and the table is chosen by the mode
     * in effect at the time of the call.
     */
    protected fun updateJobStatus(deviceId: String, params: UploadTask, currentStatus: UploadItemStatus) {
        val statusMap = if (isEnabled) autoStatusMap else manualStatusMap

        val newStatus = statusMap[currentStatus]
        if (newStatus != null) {
            updateStatus(deviceId, params.taskId, newStatus)
        } else {
            Logger.error("Unknown status mapping for status: $currentStatus")
        }
    }

    /**
     * Called for each finished hash or upload job, and also from addHashJobs when the store has no
     * task for a queued id.
     */
    protected abstract fun onJobFinished(
        params: UploadTask,
        success: Boolean,
        retryCancelled: Boolean,
        isCancelAll: Boolean,
        isCancelFolder: Boolean,
    )

    protected fun saveHash(id: String, hash: String) {
        database.updateHash(id, hash)
    }

    protected fun saveItems(isAutoBackup: Boolean, items: List<UploadTask>) {
        database.putItems(isAutoBackup, items)
    }

    protected fun saveJob(uploadTask: UploadTask) {
        database.putJob(uploadTask.taskId, uploadTask)
    }

    /**
     * Stored task ids are read before the database rows are deleted, because they are needed to
     * remove the matching in-memory entries for this device.
     */
    fun clearDevice(isAutoBackup: Boolean, deviceId: String) {
        LockUtils.runBlockingOperation(mutex) {
            if (isAutoBackup) {
                // Cancels background work by tag: AUTOBACKUP for auto backup, otherwise the MANUAL
                // and MY_CLOUD_EXTENSION groups.
                BackgroundJobManager.cancel(context, "AUTOBACKUP")
            } else {
                BackgroundJobManager.cancel(context, "MANUAL")
                BackgroundJobManager.cancel(context, "MY_CLOUD_EXTENSION")
            }
            val deviceQueue = uploadsByDevice[deviceId]
            database.getItemMaps(isAutoBackup).forEach {
                it.getUploadTask()?.let { uploadTask ->
                    deviceQueue?.remove(uploadTask.taskId)
                }
            }
            database.deleteItems(isAutoBackup)
            database.deleteFolders(isAutoBackup)
        }
    }

    protected fun enqueueIfNew(
        deviceId: String,
        taskId: String,
        priority: JobPriority,
        isPrepare: Boolean,
    ): Boolean {
        // A duplicate id is ignored rather than re-registered, so an in-progress status is never
        // reset to PENDING.
        if (containsJob(deviceId, taskId)) return false
        registerJob(deviceId, taskId, priority, isPrepare)
        return true
    }

    /**
     * The limit matches the status, with HASHING using the hash limit and other statuses the
     * upload limit.
     */
    private fun countJobs(deviceId: String, status: UploadItemStatus): Int {
        val maxAllowed = if (status == HASHING) maxHashJobs else maxUploadJobs

        val extensionJobs = uploadsByDevice[deviceId]
            ?.filter { it.value.first == status && it.value.second == JobPriority.MY_CLOUD_EXTENSION }
        // When no extension job holds this status, the result is the plain count, e.g. 3 uploading
        // tasks return 3.
        if (extensionJobs.isNullOrEmpty()) {
            val otherJobs = uploadsByDevice[deviceId]?.filter { it.value.first == status }
            return otherJobs?.size ?: 0
        } else {
            // Below the limit, running extension jobs report all slots as taken so other jobs wait.
            if (extensionJobs.size >= maxAllowed) return extensionJobs.size
            // e.g. with an upload limit of 4 and one extension upload running, this returns 4, so
            // schedulers compute zero free slots.
            return maxAllowed
        }
    }

    protected fun containsJob(deviceId: String, taskId: String): Boolean {
        return uploadsByDevice[deviceId]?.containsKey(taskId) == true
    }

    /**
     * Counts tasks in every status, including PREPARING.
     */
    open fun getJobCount(deviceId: String): Int {
        return uploadsByDevice[deviceId]?.size ?: 0
    }

    protected fun findDeviceWithJobs(): String? {
        // ConcurrentHashMap iteration order is not defined, so any device with tasks may be
        // returned.
        return uploadsByDevice.entries.firstOrNull { it.value.isNotEmpty() }?.key
    }

    /**
     * Returns a copy, so callers can iterate while the live map changes; an unknown device gives
     * an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getJobsByStatus(deviceId: String, status: UploadItemStatus): Map<String, Pair<UploadItemStatus, JobPriority>> =
        LockUtils.runBlockingOperation(mutex) {
            val map = ConcurrentHashMap<String, Pair<UploadItemStatus, JobPriority>>()

            val extensionJobs = uploadsByDevice[deviceId]
                ?.filter { it.value.first == status && it.value.second == JobPriority.MY_CLOUD_EXTENSION }
            if (!extensionJobs.isNullOrEmpty()) {
                map.putAll(extensionJobs)
            }
            val otherJobs = uploadsByDevice[deviceId]?.filter { it.value.first == status && it.value.second != JobPriority.MY_CLOUD_EXTENSION }
            if (!otherJobs.isNullOrEmpty()) {
                map.putAll(otherJobs)
            }
            map
        } as Map<String, Pair<UploadItemStatus, JobPriority>>

    private fun registerJob(deviceId: String, taskId: String, priority: JobPriority, isPrepare: Boolean) {
        // Creates the device's map on first use and overwrites any existing entry, which is why
        // enqueueIfNew checks containsJob first.
        val map = uploadsByDevice[deviceId] ?: ConcurrentHashMap()
        // Tasks added for preparation start at PREPARING and others at PENDING.
        map[taskId] = Pair(if (isPrepare) PREPARING else PENDING, priority)
        uploadsByDevice[deviceId] = map
    }

    protected fun getStatusOfJob(
        deviceId: String,
        taskId: String,
    ): UploadItemStatus? {
        // Null when the device or task is not tracked.
        return uploadsByDevice[deviceId]?.get(taskId)?.first
    }

    val isEnabled: Boolean
        get() = enabled.get()
}
