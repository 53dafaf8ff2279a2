/*
 * Keeps the upload module's local ObjectBox store, which holds queued upload items, file hash
 * lookups in both directions, date and size pairs, failed and renamed markers, and upload event
 * logs. When the object is built, the store files are wiped if the installed version name differs
 * from the saved one. The store then opens, and if the files are corrupt it wipes them and tries
 * once more. Each table has its own box, and string lookups use the case-insensitive equalTo and
 * inStrings helpers. Hashes are kept both as id-to-hash rows and as hash rows that list their ids,
 * and setSha256Hash writes both.
 */
package app.upload.db

import android.content.Context
import analytics.UploadEventLog
import app.autobackup.LazyValue
import app.camera.Pair2
import app.data.ObjectBoxSchema
import com.selrovik.keystone.android.upload.analytics.FileUploadLogMap
import com.selrovik.keystone.android.upload.analytics.FileUploadLogMapEntityInfo
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.DateSizeMap
import com.selrovik.keystone.android.upload.model.DateSizeMapEntityInfo
import com.selrovik.keystone.android.upload.model.FailedItemMap
import com.selrovik.keystone.android.upload.model.FailedItemMapEntityInfo
import com.selrovik.keystone.android.upload.model.FileGroupRenamedMap
import com.selrovik.keystone.android.upload.model.FileGroupRenamedMapEntityInfo
import com.selrovik.keystone.android.upload.model.FileHash
import com.selrovik.keystone.android.upload.model.FileHashInfo
import com.selrovik.keystone.android.upload.model.HashFile
import com.selrovik.keystone.android.upload.model.HashFileId
import com.selrovik.keystone.android.upload.model.HashFileInfo
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.model.UploadItemMap
import com.selrovik.keystone.android.upload.model.UploadItemMapInfo
import io.objectbox.BoxStore
import io.objectbox.exception.FileCorruptException
import io.objectbox.exception.UniqueViolationException
import logging.Logger

/**
 * This class is responsible for reading and writing information to a local object box upload database
 */
class UploadDatabase private constructor(private var context: Context) {
    /**
     * The constructor is private, so instances come from this companion, whose lambda builds one
     * from a Context.
     */
    companion object FACTORY: LazyValue<UploadDatabase, Context>({ UploadDatabase(it) })

    // Must run before the store is opened, as it may delete the database files
    init {
        checkAppVersion()
    }

    /**
     * Kotlin runs init blocks and property initializers in textual order, so the store opens only
     * after checkAppVersion. The boxes below need the open store, so they must stay after this
     * line.
     */
    private val store: BoxStore = openStore()

    private val fileHashBox = store.boxFor(FileHash::class.java)
    private val hashFileBox = store.boxFor(HashFile::class.java)
    private val dateSizeBox = store.boxFor(DateSizeMap::class.java)
    private val uploadItemBox = store.boxFor(UploadItemMap::class.java)
    private val failedItemBox = store.boxFor(FailedItemMap::class.java)
    private val fileGroupRenamedBox = store.boxFor(FileGroupRenamedMap::class.java)
    private val fileUploadLogBox = store.boxFor(FileUploadLogMap::class.java)

    /**
     * Compares the installed version name with the one saved in preferences. On any difference it
     * deletes every store file and saves the new name, so a version change starts with empty
     * tables.
     */
    private fun checkAppVersion() {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionName = pInfo.versionName
        val appPrefs = AutoSettingsPrefs.instance
        if (versionName != appPrefs.getLastAppVersionNumber(context)) {
            BoxStore.deleteAllFiles(context, null)
            appPrefs.setLastAppVersionNumber(versionName ?: "", context)
        }
    }

    /**
     * Tries to open the object box store and if it fails to open will delete the box store and try to reopen it.
     */
    private fun openStore(): BoxStore {
        // The size cap is 100 * 1024 * 1024 KB, which is 104,857,600 KB, or 100 GB.
        val builder = ObjectBoxSchema.createModel().androidContext(context).maxSizeInKByte(100 * 1024 * 1024L)
        return try {
            builder.build()
        } catch (e: FileCorruptException) {
            BoxStore.deleteAllFiles(context, null)
            builder.build()
        }
    }

    /**
     * Clears all upload item rows where the auto backup parameter matches and each item is older than the given threshold
     */
    fun removeOldItems(isAutoBackup: Boolean, removeItemAfterDuration: Long) {
        // The duration is in seconds. With 86400 the cut-off is now minus 86,400,000 ms, so
        // matching rows created more than a day ago are removed.
        uploadItemBox.query().equal(UploadItemMapInfo.isAutoBackupProp, isAutoBackup)
                .less(UploadItemMapInfo.dateCreatedProp, System.currentTimeMillis() - removeItemAfterDuration * 1000)
                .build().remove()
    }

    /**
     * Deletes all upload item rows where the auto backup parameter matches the given value
     */
    fun removeItemsByAutoBackup(isAutoBackup: Boolean) {
        uploadItemBox.query().equal(UploadItemMapInfo.isAutoBackupProp, isAutoBackup).build().remove()
    }

    /**
     * Writes the hash in two tables: a FileHash row for the id, then a HashFile row listing every
     * id with that hash. A duplicate in the first put is only logged, so the second step still
     * runs and either adds the id to an existing hash's list or makes a new HashFile.
     */
    fun setSha256Hash(localId: String, hash: String) {
        try {
            fileHashBox.put(FileHash(localId, hash))
        } catch (exception: UniqueViolationException) {
            Logger.log("setSha256Hash: unable to add not unique id-hash pair:" + localId + "-" + hash)
        }

        try {
            var hashFile = hashFileBox.query().equalTo(HashFileInfo.hashProp, hash).build().findFirst()
            val hashFileId = HashFileId(localId)

            if (hashFile != null) {
                // The contains check keeps an id from being listed twice under one hash.
                // applyChangesToDb then writes the changed list of the stored row.
                if (!hashFile.fileId!!.contains(hashFileId)) {
                    hashFile.fileId!!.add(hashFileId)
                    hashFile.fileId!!.applyChangesToDb()
                }
            } else {
                hashFile = HashFile(hash)
                hashFile.fileId!!.add(hashFileId)
                hashFileBox.put(hashFile)
            }
        } catch (exception: UniqueViolationException) {
            Logger.log("setSha256Hash: unable to add not unique hash: " + hash)
        }
    }

    fun addIdsToHash(hash : String, fileIds : List<String>) {
        try {
            // Returns without change when no row has the hash. The ids are appended without a
            // duplicate check, and the row is put back.
            val hashFile = hashFileBox.query().equalTo(HashFileInfo.hashProp, hash).build().findFirst() as HashFile? ?: return
            hashFileBox.remove(hashFile)
            for (id in fileIds) {
                hashFile.fileId!!.add(HashFileId(id))
            }
            hashFileBox.put(hashFile)
        } catch (exception: UniqueViolationException) {
            Logger.log("setSha256Hash: unable to add not unique hash: " + hash)
        }
    }

    /**
     * Returns null for an empty id list. Otherwise it returns a map from file id to hash that
     * holds only ids with a stored hash. For example, with ids a and b where only a is stored with
     * hash h, the result is {a=h}.
     */
    fun getHashesByIds(fileIds: List<String>): Map<String, String>? {
        val hashQuery = fileHashBox.query().inStrings(FileHashInfo.fileIdProp, fileIds.toTypedArray())
        val fileHashes = hashQuery.build().find()
        var result: MutableMap<String, String>? = null
        if (fileIds.isNotEmpty()) {
            result = HashMap()
            for (fh in fileHashes) {
                result[fh.fileId] = fh.hash
            }
        }
        return result
    }

    /**
     * Reads the ids of the first matching HashFile only, and returns null rather than an empty
     * list when no row has the hash.
     */
    fun getIdsByHash(hash: String): MutableList<String>? {
        val idsQuery = hashFileBox.query().equalTo(HashFileInfo.hashProp, hash)
        val hashFileIds = idsQuery.build().find()
        val listOfFileIds = mutableListOf<String>()

        return if (hashFileIds.size > 0) {
            val fileIds = hashFileIds[0].fileId!!
            for (fileId in fileIds)
                listOfFileIds.add(fileId.fileId!!)
            listOfFileIds
        } else null
    }

    fun saveDateSizes(itemsList: Map<String, Pair2<Long, Long>>) {
        // Replaces the whole table in one transaction, so a failure partway through the loop
        // leaves the previous rows in place.
        store.runInTx {
            dateSizeBox.removeAll()
            for (item in itemsList)
                dateSizeBox.put(DateSizeMap(item.key, item.value))
        }
    }

    fun saveUploadLogs(items: MutableList<FileUploadLogMap>) {
        // The reported logs go; a copy, as callers empty their list before this transaction runs.
        val reported = items.toList()
        // The removal runs in the background with no callback, so this method returns before the
        // rows are gone.
        store.runInTxAsync({ fileUploadLogBox.remove(reported) }, null)
    }

    /**
     * Returns the failed logs whose auto backup flag equals isUploadLog.
     */
    fun getUploadLogsOfType(isUploadLog: Boolean): MutableList<FileUploadLogMap> {
        return fileUploadLogBox.query().equal(FileUploadLogMapEntityInfo.isAutoBackupProperty, isUploadLog)
            .equal(FileUploadLogMapEntityInfo.isFailedProperty, true).build().find()
    }

    fun getDateSize(id: String): Pair2<Long, Long>? {
        val dateSize = dateSizeBox.query().equalTo(DateSizeMapEntityInfo.fileIdProperty, id).build().findFirst()
        return dateSize?.pair
    }

    /**
     * Returns the completed logs for the given auto backup flag.
     */
    fun getUploadLogs(isAutoBackup: Boolean): MutableList<FileUploadLogMap> {
        return fileUploadLogBox.query().equal(FileUploadLogMapEntityInfo.isAutoBackupProperty, isAutoBackup).equal(FileUploadLogMapEntityInfo.isCompletedProperty, true).build().find()
    }

    fun saveUploadLog(completed: Boolean, failed: Boolean, uploadLog: UploadEventLog) {
        // findUnique throws if more than one log shares the task id, so this relies on one row per
        // task. An existing row is updated in place; otherwise a new row is added.
        val fileUploadLogMapNew = fileUploadLogBox.query().equalTo(FileUploadLogMapEntityInfo.taskIdProperty, uploadLog.uploadId).build().findUnique()
        if (fileUploadLogMapNew != null) {
            fileUploadLogMapNew.isCompleted = completed
            fileUploadLogMapNew.isFailed = failed
            fileUploadLogMapNew.fileUploadLog = uploadLog
            fileUploadLogBox.put(fileUploadLogMapNew)
        } else {
            fileUploadLogBox.put(FileUploadLogMap(completed, failed, uploadLog))
        }
    }

    fun getUploadLog(taskId: String): UploadEventLog? {
        val fileUploadLogMap = fileUploadLogBox.query().equalTo(FileUploadLogMapEntityInfo.taskIdProperty, taskId).build().findUnique()
        return fileUploadLogMap?.fileUploadLog
    }

    /**
     * Deletes every log of one kind, whatever its completed or failed state.
     */
    fun removeUploadLogs(isAutoBackup: Boolean) {
        val removeQuery = fileUploadLogBox.query().equal(FileUploadLogMapEntityInfo.isAutoBackupProperty, isAutoBackup)
        removeQuery.build().remove()
    }

    /**
     * Does nothing when no item has the task id, and only the first match is updated.
     */
    fun updateUploadItem(taskId: String, uploadItem: UploadItem) {
        val uploadItemQuery = uploadItemBox.query().equalTo(UploadItemMapInfo.taskIdProp, taskId)
        val uploadItemMap = uploadItemQuery.build().findFirst() as UploadItemMap?

        if (uploadItemMap != null) {
            uploadItemMap.uploadParams = uploadItem
            uploadItemBox.put(uploadItemMap)
        }
    }

    /**
     * Returns the stored parameters of the first item with this task id, or null when there is
     * none.
     */
    fun getUploadItem(taskId: String): UploadItem? {
        val uploadItemQuery = uploadItemBox.query().equalTo(UploadItemMapInfo.taskIdProp, taskId)
        val uploadItemMap = uploadItemQuery.build().findFirst() as UploadItemMap?

        if (uploadItemMap != null) {
            return uploadItemMap.uploadParams
        }
        return null
    }

    /**
     * Removes every item whose task id matches, ignoring case.
     */
    fun removeUploadItem(taskId: String) {
        val removeQuery = uploadItemBox.query().equalTo(UploadItemMapInfo.taskIdProp, taskId)
        removeQuery.build().remove()
    }

    fun addToUpload(isAutoBackup: Boolean, items: List<UploadItem>) {
        // Each put has its own catch, so a duplicate task id is logged and skipped while the rest
        // of the batch still commits.
        store.runInTx {
            for (item in items) {
                val taskId = item.taskId
                try {
                    uploadItemBox.put(UploadItemMap(taskId, isAutoBackup, item))
                } catch (ex: UniqueViolationException) {
                    Logger.log("addToUpload: unable to add not unique taskId: " + taskId)
                }
            }
        }

        // Logs are made only when the Sumolog preference is on, in a second transaction after the
        // items are stored. Each log starts with an ADDED event and is marked neither completed
        // nor failed.
        if(AutoSettingsPrefs.instance.getSumologEnabled(context)) {
            store.runInTx {
                for (item in items) {
                    try {
                        val uploadLog = UploadEventLog(item)
                        uploadLog.addEvent(UploadEvent(UploadEvent.EventType.ADDED))
                        fileUploadLogBox.put(FileUploadLogMap(false, false, uploadLog))
                    } catch (ex: UniqueViolationException) {
                        Logger.log("addToUpload: unable to add not unique log: " + item.taskId)
                    }
                }
            }
        }
    }

    /**
     * Adds a marker row, after which isFailed reports true for this id.
     */
    fun addFailedItem(localId: String) {
        failedItemBox.put(FailedItemMap(localId))
    }

    /**
     * Adds a marker row, after which isGroupRenamed reports true for this group id.
     */
    fun addRenamedGroup(groupId: String) {
        fileGroupRenamedBox.put(FileGroupRenamedMap(groupId))
    }

    /**
     * Completely clears all failed item records
     */
    fun clearFailedItems() {
        failedItemBox.removeAll()
    }

    fun clearRenamedGroups() {
        fileGroupRenamedBox.removeAll()
    }

    /**
     * Gets all the active upload items for the given auto backup parameter
     */
    fun getItemsForAutoBackup(isAutoBackup: Boolean): MutableList<UploadItemMap> {
        return uploadItemBox.query().equal(UploadItemMapInfo.isAutoBackupProp, isAutoBackup).build().find()
    }

    /**
     * Checks whether or not the given local id is recorded as failed
     */
    fun isFailed(localId: String): Boolean {
        // The match ignores case, so ids that differ only in letter case count as the same.
        return failedItemBox.query().equalTo(FailedItemMapEntityInfo.fileIdProperty, localId).build().findFirst() != null
    }

    fun isGroupRenamed(groupId: String): Boolean {
        // Like isFailed, this is true for any stored group id that matches when case is ignored.
        return fileGroupRenamedBox.query().equalTo(FileGroupRenamedMapEntityInfo.fileGroupIdProperty, groupId).build().findFirst() != null
    }

}
