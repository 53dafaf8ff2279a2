/*
 * Every write goes through change, which edits the in-memory Contents and rewrites the whole JSON
 * file under the object's lock; reads take the same lock and only read memory. getJob, removeJob,
 * loadItems and getRemoteNames are second names for other methods. Instances come from the
 * companion, a LazyValue given the private constructor.
 */
package storage

import android.content.Context
import app.camera.Pair2
import app.autobackup.LazyValue
import com.google.gson.Gson
import com.selrovik.keystone.android.upload.analytics.FileUploadLogMap
import com.selrovik.keystone.android.upload.analytics.UploadLog
import com.selrovik.keystone.android.upload.model.UploadTask
import java.io.File

/**
 * The WorkManager upload queues' store: the queued upload tasks, their content hashes, the byte
 * counts of scanned files, submitted files, renamed file groups and the upload-event logs. It is
 * kept in memory and written as one JSON file in the app's files folder after each change.
 */
class UploadLogStore private constructor(context: Context) {

    /**
     * fileId holds the task id the entry is stored under, and dateCreated is the epoch millis of
     * its last put, which applyScanWindow compares against.
     */
    class StoredTask(val fileId: String, val isAutoBackup: Boolean, val dateCreated: Long, val task: UploadTask?) {
        fun getUploadTask(): UploadTask? = task
    }

    private class StoredLog(val isCompleted: Boolean, val isFailed: Boolean, val log: UploadLog)

    /**
     * Gson writes and reads these fields by name, so a renamed field loads empty from an older
     * file; the LinkedHashMaps keep tasks and logs in insertion order.
     */
    private class Contents {
        val tasks = LinkedHashMap<String, StoredTask>()
        val hashes = HashMap<String, String>()
        val pendingPaths = HashMap<String, List<String>>()
        val byteCounts = HashMap<String, Pair2<Long, Long>>()
        val submitted = HashSet<String>()
        val renamedGroups = HashSet<String>()
        val logs = LinkedHashMap<String, StoredLog>()
    }

    private val file = File(context.filesDir, "upload_store.json")
    private val gson = Gson()
    /**
     * Read once, at construction; a missing file starts an empty store.
     */
    private val data: Contents =
        if (file.exists()) gson.fromJson(file.readText(), Contents::class.java) else Contents()

    @Synchronized
    fun flush() = file.writeText(gson.toJson(data))

    /**
     * flush takes the same lock again, which reentrant monitors allow, so no reader sees an edit
     * before it is written and writes reach the file in order; the block's result is returned.
     */
    private fun <T> change(block: Contents.() -> T): T = synchronized(this) { data.block().also { flush() } }

    @Synchronized
    fun getUploadTask(taskId: String): UploadTask? = data.tasks[taskId]?.task

    fun getJob(taskId: String): UploadTask? = getUploadTask(taskId)

    fun putJob(taskId: String, task: UploadTask) = change {
        // An existing entry keeps its mode, so a task first queued as auto-backup stays there
        // whatever the new task's isAutoUpload; dateCreated is reset on every put.
        val isAutoBackup = tasks[taskId]?.isAutoBackup ?: task.isAutoUpload
        tasks[taskId] = StoredTask(taskId, isAutoBackup, System.currentTimeMillis(), task)
    }

    fun putItems(isAutoBackup: Boolean, items: List<UploadTask>) = change {
        // Entries with the same taskId are replaced and their time reset, and one flush covers the
        // whole list.
        items.forEach { tasks[it.taskId] = StoredTask(it.taskId, isAutoBackup, System.currentTimeMillis(), it) }
    }

    fun removeTask(taskId: String) = change { tasks.remove(taskId); Unit }

    fun removeJob(taskId: String) = removeTask(taskId)

    @Synchronized
    fun getItemMaps(isAutoBackup: Boolean): List<StoredTask> = data.tasks.values.filter { it.isAutoBackup == isAutoBackup }

    fun loadItems(isAutoBackup: Boolean): List<StoredTask> = getItemMaps(isAutoBackup)

    fun deleteItems(isAutoBackup: Boolean) = change { tasks.values.removeAll { it.isAutoBackup == isAutoBackup }; Unit }

    /** Clears the manual queue's stored tasks. */
    fun clear() = deleteItems(false)

    /** Drops the upload-event logs of one mode. */
    fun deleteFolders(isAutoBackup: Boolean) = change { logs.values.removeAll { it.log.isAutoUpload == isAutoBackup }; Unit }

    /** Drops stored tasks of one mode older than the window, in seconds. */
    fun applyScanWindow(isAutoBackup: Boolean, windowSeconds: Long) = change {
        // A window of 3600 seconds puts oldest 3,600,000 ms before now, so a task put 4,000,000 ms
        // before now is dropped; tasks of the other mode stay whatever their age.
        val oldest = System.currentTimeMillis() - windowSeconds * 1000
        tasks.values.removeAll { it.isAutoBackup == isAutoBackup && it.dateCreated < oldest }; Unit
    }

    /** Forgets the byte counts kept from earlier scans. */
    fun resetScanned(isAutoBackup: Boolean) = change { byteCounts.clear() }

    /** Forgets the hashes of the stored tasks of one mode. */
    fun resetHashed(isAutoBackup: Boolean) = change {
        tasks.values.filter { it.isAutoBackup == isAutoBackup }.forEach { hashes.remove(it.fileId) }
    }

    fun updateHash(id: String, hash: String) = change { hashes[id] = hash; Unit }

    /** Stored hashes of the given ids; null for no ids. */
    @Synchronized
    fun findHashes(ids: List<String>): Map<String, String>? =
        if (ids.isEmpty()) null else ids.mapNotNull { id -> data.hashes[id]?.let { id to it } }.toMap()

    fun getRemoteNames(keys: List<String>): Map<String, String> = findHashes(keys) ?: emptyMap()

    @Synchronized
    fun getPendingPaths(hash: String): List<String>? = data.pendingPaths[hash]

    /**
     * toList stores a copy, so later changes to the caller's list do not reach the store.
     */
    fun updatePendingPaths(hash: String, paths: List<String>) = change { pendingPaths[hash] = paths.toList(); Unit }

    fun saveByteCounts(items: Map<String, Pair2<Long, Long>>) = change { byteCounts.clear(); byteCounts.putAll(items) }

    @Synchronized
    fun getByteCounts(key: String): Pair2<Long, Long>? = data.byteCounts[key]

    fun markSubmitted(fileId: String) = change { submitted.add(fileId); Unit }

    @Synchronized
    fun isUploaded(fileId: String): Boolean = fileId in data.submitted

    @Synchronized
    fun isFileGroupRenamed(groupId: String): Boolean = groupId in data.renamedGroups

    fun markFileGroupRenamed(groupId: String) = change { renamedGroups.add(groupId); Unit }

    @Synchronized
    fun findUploadLog(taskId: String): UploadLog? = data.logs[taskId]?.log

    /**
     * Keyed by uploadId; saving again for an id replaces the entry but keeps its place in the
     * map's order.
     */
    fun saveLog(completed: Boolean, failed: Boolean, log: UploadLog) = change { logs[log.uploadId] = StoredLog(completed, failed, log) }

    /** The completed logs of one mode. */
    fun getLogMaps(isAutoBackup: Boolean): List<FileUploadLogMap> = logMaps(isAutoBackup) { it.isCompleted }

    /** The failed logs of one mode. */
    fun getBatchLogMaps(isAutoBackup: Boolean): List<FileUploadLogMap> = logMaps(isAutoBackup) { it.isFailed }

    @Synchronized
    private fun logMaps(isAutoBackup: Boolean, filter: (StoredLog) -> Boolean): List<FileUploadLogMap> =
        data.logs.values.filter { it.log.isAutoUpload == isAutoBackup && filter(it) }.map {
            FileUploadLogMap().apply {
                taskId = it.log.uploadId
                // this. is needed because the parameter isAutoBackup shadows the property inside
                // apply.
                this.isAutoBackup = isAutoBackup
                isCompleted = it.isCompleted
                isFailed = it.isFailed
                log = it.log
            }
        }

    /**
     * Removes by taskId, which logMaps fills from uploadId, the key saveLog uses; unknown ids are
     * ignored.
     */
    fun remove(logMaps: List<FileUploadLogMap>) = change { logMaps.forEach { logs.remove(it.taskId) } }

    companion object : LazyValue<UploadLogStore, Context>(::UploadLogStore)
}
