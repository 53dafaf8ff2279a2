/*
 * Keeps an in-memory table of upload tasks, per device and then per task id, each holding a status
 * and a priority, and turns those tasks into jobs on the shared UploadJobManager. Callers add
 * tasks with addToQueue and then call scheduleJobs. While active, PENDING tasks go to FileHashJob
 * and HASHED tasks go to UploadJob, within the maxHashJobs and maxUploadJobs limits. While
 * inactive, PENDING tasks go straight to UploadJob. Item data and hashes live in UploadDatabase,
 * which is separate from the in-memory table.
 */
package app.autobackup

import android.content.Context
import app.upload.db.UploadDatabase
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.model.UploadItemStatus
import com.selrovik.keystone.android.upload.upload.enums.JobPriority
import upload.UploadJobManager
import logging.Logger
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

abstract class UploadQueue(
    val context: Context
) : UploadCallback {
    private val maxHashJobs: Int = 3
    private val maxUploadJobs: Int = 3
    val database: UploadDatabase = UploadDatabase.getOrCreate(context)
    val tracker: NetworkRateTracker = NetworkRateTracker()
    private val active: AtomicBoolean = AtomicBoolean(false)
    /**
     * Next status for each current status while active; for example, transitionStatus with PENDING
     * stores HASHING, and both WAITING and HASHING lead to HASHED.
     */
    private val onlineStatusMap: Map<UploadItemStatus, UploadItemStatus> = mapOf(
        UploadItemStatus.PREPARING to UploadItemStatus.PENDING,
        UploadItemStatus.PENDING to UploadItemStatus.HASHING,
        UploadItemStatus.WAITING to UploadItemStatus.HASHED,
        UploadItemStatus.HASHING to UploadItemStatus.HASHED,
        UploadItemStatus.HASHED to UploadItemStatus.UPLOADING
    )
    /**
     * While inactive only PREPARING and PENDING have a next status; any other status is logged and
     * the entry keeps its old status.
     */
    private val offlineStatusMap: Map<UploadItemStatus, UploadItemStatus> = mapOf(
        UploadItemStatus.PREPARING to UploadItemStatus.PENDING,
        UploadItemStatus.PENDING to UploadItemStatus.UPLOADING
    )
    /**
     * Inner maps are created by putJob as synchronized insertion-ordered maps, so tasks of one
     * priority group are taken in the order they were added.
     */
    protected val uploads: ConcurrentHashMap<String, MutableMap<String, Pair<UploadItemStatus, JobPriority>>> = ConcurrentHashMap()

    val isActive: Boolean
        get() = active.get()

    /**
     * Replaces only the status and keeps the priority; an unknown device or task is ignored, so a
     * removed task is never added back here.
     */
    private fun updateStatus(deviceId: String, taskId: String, status: UploadItemStatus) {
        uploads[deviceId]?.let { jobMap ->
            if (jobMap.containsKey(taskId)) {
                jobMap[taskId] = jobMap[taskId]!!.copy(first = status)
            }
        }
    }

    override fun onUploadResult(params: UploadItem, success: Boolean, retryable: Boolean, cancelled: Boolean) {
    }

    /**
     * Fills free hashing slots: with one task HASHING, at most two PENDING tasks are taken,
     * extension-priority ones first, and each moves to HASHING before its job is added.
     */
    private fun addHashJobs(jobManager: UploadJobManager, deviceId: String) {
        val hashingCount = countJobsWithStatus(deviceId, UploadItemStatus.HASHING)
        val pendingJobs = getJobsWithStatus(deviceId, UploadItemStatus.PENDING)
        pendingJobs.entries
            .take(maxHashJobs - hashingCount)
            .forEach {
                // A task whose item is missing from the database stays PENDING in the table and is
                // only logged.
                database.getUploadItem(it.key)?.let { uploadItem ->
                    transitionStatus(deviceId, uploadItem, UploadItemStatus.PENDING)
                    jobManager.addJob(FileHashJob(uploadItem, this))
                } ?: run {
                    Logger.error("addHashJobs: taskId ${it.key} doesn't exist")
                }
            }
    }

    private fun addUploadJobs(jobManager: UploadJobManager, deviceId: String) {
        val uploadingCount = countJobsWithStatus(deviceId, UploadItemStatus.UPLOADING)
        val availableJobs = getJobsWithStatus(deviceId, UploadItemStatus.HASHED)
        val resultCallback = null
        availableJobs.entries
            .take(maxUploadJobs - uploadingCount)
            .forEach {
                database.getUploadItem(it.key)?.let { uploadItem ->
                    transitionStatus(deviceId, uploadItem, UploadItemStatus.HASHED)
                    jobManager.addJob(UploadJob(uploadItem, this, resultCallback))
                } ?: run {
                    Logger.error("addUploadJobs: taskId ${it.key} doesn't exist")
                }
            }
    }

    /**
     * The limit pairs maxHashJobs with the UPLOADING count, and the inactive map turns PENDING
     * into UPLOADING; tasks missing from the database are skipped without a log.
     */
    private fun addUploadJobsFromPending(jobManager: UploadJobManager, deviceId: String) {
        val uploadingCount = countJobsWithStatus(deviceId, UploadItemStatus.UPLOADING)
        val availableJobs = getJobsWithStatus(deviceId, UploadItemStatus.PENDING)
        val resultCallback = null
        availableJobs.entries
            .take(maxHashJobs - uploadingCount)
            .forEach {
                database.getUploadItem(it.key)?.let { uploadItem ->
                    transitionStatus(deviceId, uploadItem, UploadItemStatus.PENDING)
                    jobManager.addJob(UploadJob(uploadItem, this, resultCallback))
                }
            }
    }

    /**
     * Worked cases with maxJobs 3: one extension task with this status returns 3, so callers take
     * no new jobs; no extension tasks with this status means every task with the status is
     * counted; four extension tasks return 4.
     */
    private fun countJobsWithStatus(deviceId: String, status: UploadItemStatus): Int {
        val maxJobs = if (status == UploadItemStatus.HASHING) maxHashJobs else maxUploadJobs
        // IMPORTANT: ALWAYS prioritize extension uploads over all other priorities
        var jobs = uploads[deviceId]?.filter { it.value.first == status && it.value.second == JobPriority.MY_CLOUD_EXTENSION }
        if (jobs.isNullOrEmpty()) {
            jobs = uploads[deviceId]?.filter { it.value.first == status }
        } else if (jobs.size < maxJobs) {
            return maxJobs
        }
        return jobs?.size ?: 0
    }

    /**
     * Result order is extension-priority tasks first, then all others, each group in inner-map
     * order; an unknown device gives an empty map.
     */
    private fun getJobsWithStatus(deviceId: String, status: UploadItemStatus): Map<String, Pair<UploadItemStatus, JobPriority>> {
        val results = LinkedHashMap<String, Pair<UploadItemStatus, JobPriority>>()

        // Add MY_CLOUD_EXTENSION jobs first
        val extensionJobs = uploads[deviceId]?.filter { it.value.first == status && it.value.second == JobPriority.MY_CLOUD_EXTENSION }
        if (!extensionJobs.isNullOrEmpty()) {
            results.putAll(extensionJobs)
        }

        // Add all other jobs
        val otherJobs = uploads[deviceId]?.filter { it.value.first == status && it.value.second != JobPriority.MY_CLOUD_EXTENSION }
        if (!otherJobs.isNullOrEmpty()) {
            results.putAll(otherJobs)
        }
        return results
    }

    /**
     * getOrElse does not store the new map, so the assignment at the end is what registers it;
     * calling this for an existing task resets its status.
     */
    private fun putJob(deviceId: String, taskId: String, priority: JobPriority, preparing: Boolean) {
        val jobMap = uploads.getOrElse(deviceId) {
            Collections.synchronizedMap(mutableMapOf<String, Pair<UploadItemStatus, JobPriority>>())
        }
        jobMap[taskId] = Pair(if (preparing) UploadItemStatus.PREPARING else UploadItemStatus.PENDING, priority)
        uploads[deviceId] = jobMap
    }

    /**
     * Returns false and leaves status and priority unchanged when the device already holds this
     * task id.
     */
    @Synchronized
    open fun addToQueue(deviceId: String, taskId: String, priority: JobPriority, preparing: Boolean = false): Boolean {
        if (hasUpload(deviceId, taskId)) {
            return false
        }
        putJob(deviceId, taskId, priority, preparing)
        return true
    }

    @Synchronized
    fun setActive(isActive: Boolean) {
        this.active.set(isActive)
    }

    /**
     * Cancels jobs by priority name: AUTOBACKUP for auto backup, otherwise MANUAL and
     * MY_CLOUD_EXTENSION. Task ids are read from the database before its rows are deleted, because
     * they are needed to drop the entries from the table.
     */
    @Synchronized
    open fun clearUploads(autoBackup: Boolean, deviceId: String) {
        // clear queue and cancel jobs
        if (autoBackup) {
            UploadJobManager.getInstance(context).cancelJob(JobPriority.AUTOBACKUP.name)
        } else {
            UploadJobManager.getInstance(context).cancelJob(JobPriority.MANUAL.name)
            UploadJobManager.getInstance(context).cancelJob(JobPriority.MY_CLOUD_EXTENSION.name)
        }
        val jobMap = uploads[deviceId]
        val items = database.getItemsForAutoBackup(autoBackup)
        for (item in items) {
            // remove item from job queue
            jobMap?.remove(item.uploadParams.taskId)
        }
        database.removeItemsByAutoBackup(autoBackup)
        database.removeUploadLogs(autoBackup)
    }

    fun putItem(params: UploadItem) {
        database.updateUploadItem(params.taskId, params)
    }

    fun getUploadCount(deviceId: String): Int {
        return uploads[deviceId]?.size ?: 0
    }

    /**
     * Order follows ConcurrentHashMap iteration, not the order in which devices were added.
     */
    fun getFirstDeviceId(): String? {
        return uploads.entries.firstOrNull { it.value.isNotEmpty() }?.key
    }

    fun getStatus(deviceId: String, id: String): UploadItemStatus? {
        return uploads[deviceId]?.get(id)?.first
    }

    fun hasUpload(deviceId: String, taskId: String): Boolean {
        return uploads[deviceId]?.containsKey(taskId) ?: false
    }

    /**
     * The active flag picks the path; a later change of the flag also changes which map
     * transitionStatus uses.
     */
    @Synchronized
    open fun scheduleJobs(deviceId: String) {
        val jobManager = UploadJobManager.getInstance(context)
        if (isActive) {
            addHashJobs(jobManager, deviceId)
            addUploadJobs(jobManager, deviceId)
        } else {
            addUploadJobsFromPending(jobManager, deviceId)
        }
    }

    /**
     * Drops the task from the in-memory table only; database rows are kept.
     */
    @Synchronized
    open fun removeUpload(params: UploadItem, autoBackup: Boolean) {
        uploads[params.deviceId]?.let {
            it.remove(params.taskId)
        }
    }

    /**
     * currentStatus is what the caller passes, not read from the table; for example, while active,
     * HASHED stores UPLOADING.
     */
    fun transitionStatus(deviceId: String, params: UploadItem, currentStatus: UploadItemStatus) {
        val statusMap = if (isActive) {
            onlineStatusMap
        } else {
            offlineStatusMap
        }

        val newStatus = statusMap[currentStatus]

        if (newStatus != null) {
            updateStatus(deviceId, params.taskId, newStatus)
        } else {
            // Log an error if a status mapping isn't found
            Logger.error("Unknown status mapping for status: $currentStatus")
        }
    }

    open fun cancelItems(autoBackup: Boolean, items: List<UploadItem>) {
        database.addToUpload(autoBackup, items)
    }

    /**
     * Stores the hash in the database only; the task's status in the table is unchanged.
     */
    fun updateHash(id: String, hash: String) {
        database.setSha256Hash(id, hash)
    }
}
