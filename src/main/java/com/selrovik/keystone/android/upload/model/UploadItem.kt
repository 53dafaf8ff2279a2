/*
 * Mutable, serializable description of one file to upload, holding device, target, status and
 * progress fields, an optional list of task IDs and optional thumbnail bytes. Callers fill it by
 * plain property assignment or by chaining the setters, each of which stores its argument
 * unchanged and returns the same instance, so no setter validates or normalises a value. clone
 * gives a shallow copy.
 */
package com.selrovik.keystone.android.upload.model

import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import java.io.Serializable
import java.util.LinkedList

/** Upload item; values are set directly or through the fluent setters below, which return this item. */
class UploadItem : Serializable, Cloneable {
    /**
     * Created lazily by addTaskId, so an item that never had a task ID added keeps null here;
     * reading goes through getTaskIds, which hides the null.
     */
    private var taskIds: LinkedList<String>? = null
    /**
     * Non-null String fields like this one start as an empty string, while nullable ones start as
     * null, so an unassigned check differs by field type.
     */
    var fileUri: String = ""
    var fileId: String = ""
    /**
     * The fluent setters for accessToken, deviceUrl, deviceFirmware, mimeType, fileGroupId,
     * fileGroupName, corId and sessionId take non-null values.
     */
    var accessToken: String? = null
    var deviceUrl: String? = null
    var deviceFirmware: String? = null
    var targetFolderId: String = ""
    var taskId: String = ""
    var remoteFileId: String = ""
    var displayName: String = ""
    var deviceId: String = ""
    /**
     * Starts as whatever DeviceType.getDefault() returns, evaluated once for each new item.
     */
    var deviceType: DeviceType = DeviceType.getDefault()
    var deviceApiVersion: String = ""
    var fileName: String? = null
    var isShared: Boolean = false
    var isResumable: Boolean = false
    var isTrashed: Boolean = false
    var isDeleted: Boolean = false
    var isOffline: Boolean = false
    var isUploaded: Boolean = false
    var isLocked: Boolean = false
    var isSynced: Boolean = false
    var dateAdded: Long = 0
    var mimeType: String? = null
    var fileSize: Long = 0
    var lastModified: Long = 0
    var fileGroupId: String? = null
    var fileGroupName: String? = null
    var isCompressed: Boolean = false
    var priority: Int = 0
    /**
     * bytesUploaded and resumeOffset are stored separately; nothing here keeps either within
     * fileSize or ties one to the other.
     */
    var bytesUploaded: Long = 0
    var resumeOffset: Long = 0
    /** Per-file correlation ID. */
    var corId: String? = null
    var sessionId: String? = null
    /**
     * maxRetries and retryCount both start at 0 and this class never compares them, so retryCount
     * can exceed maxRetries with no effect here.
     */
    var maxRetries: Int = 0

    var retryCount: Int = 0

    /**
     * Stored by reference rather than copied, so later changes to a mutable map passed in show
     * through here and in clones.
     */
    var thumbnails: Map<ImageThumbnail, ByteArray>? = null

    /**
     * Appends in call order and keeps duplicates; the first call creates the list.
     */
    fun addTaskId(taskId: String) {
        if (taskIds == null) {
            taskIds = LinkedList()
        }
        taskIds!!.add(taskId)
    }

    /**
     * Returns the internal list only once it holds an entry; when null or empty it returns a new
     * empty LinkedList, so items added to that result are lost, while items added to a non-empty
     * result go into this item.
     */
    fun getTaskIds(): LinkedList<String> {
        return if (taskIds == null || taskIds!!.isEmpty()) LinkedList() else taskIds!!
    }

    fun fileUri(fileUri: String): UploadItem {
        this.fileUri = fileUri
        return this
    }

    fun fileId(fileId: String): UploadItem {
        this.fileId = fileId
        return this
    }

    fun accessToken(accessToken: String): UploadItem {
        this.accessToken = accessToken
        return this
    }

    fun deviceUrl(deviceUrl: String): UploadItem {
        this.deviceUrl = deviceUrl
        return this
    }

    fun deviceFirmware(deviceFirmware: String): UploadItem {
        this.deviceFirmware = deviceFirmware
        return this
    }

    fun targetFolderId(targetFolderId: String): UploadItem {
        this.targetFolderId = targetFolderId
        return this
    }

    fun taskId(taskId: String): UploadItem {
        this.taskId = taskId
        return this
    }

    fun remoteFileId(remoteFileId: String): UploadItem {
        this.remoteFileId = remoteFileId
        return this
    }

    fun displayName(displayName: String): UploadItem {
        this.displayName = displayName
        return this
    }

    fun deviceId(deviceId: String): UploadItem {
        this.deviceId = deviceId
        return this
    }

    fun deviceType(deviceType: DeviceType): UploadItem {
        this.deviceType = deviceType
        return this
    }

    fun deviceApiVersion(deviceApiVersion: String): UploadItem {
        this.deviceApiVersion = deviceApiVersion
        return this
    }

    /**
     * Unlike the other setters for nullable fields, this one accepts null, so it can clear
     * fileName.
     */
    fun fileName(fileName: String?): UploadItem {
        this.fileName = fileName
        return this
    }

    fun shared(shared: Boolean): UploadItem {
        this.isShared = shared
        return this
    }

    fun resumable(resumable: Boolean): UploadItem {
        this.isResumable = resumable
        return this
    }

    fun trashed(trashed: Boolean): UploadItem {
        this.isTrashed = trashed
        return this
    }

    fun deleted(deleted: Boolean): UploadItem {
        this.isDeleted = deleted
        return this
    }

    fun offline(offline: Boolean): UploadItem {
        this.isOffline = offline
        return this
    }

    fun uploaded(uploaded: Boolean): UploadItem {
        this.isUploaded = uploaded
        return this
    }

    fun locked(locked: Boolean): UploadItem {
        this.isLocked = locked
        return this
    }

    fun synced(synced: Boolean): UploadItem {
        this.isSynced = synced
        return this
    }

    fun dateAdded(dateAdded: Long): UploadItem {
        this.dateAdded = dateAdded
        return this
    }

    fun mimeType(mimeType: String): UploadItem {
        this.mimeType = mimeType
        return this
    }

    fun fileSize(fileSize: Long): UploadItem {
        this.fileSize = fileSize
        return this
    }

    fun lastModified(lastModified: Long): UploadItem {
        this.lastModified = lastModified
        return this
    }

    fun fileGroupId(fileGroupId: String): UploadItem {
        this.fileGroupId = fileGroupId
        return this
    }

    fun fileGroupName(fileGroupName: String): UploadItem {
        this.fileGroupName = fileGroupName
        return this
    }

    fun compressed(compressed: Boolean): UploadItem {
        this.isCompressed = compressed
        return this
    }

    fun priority(priority: Int): UploadItem {
        this.priority = priority
        return this
    }

    fun bytesUploaded(bytesUploaded: Long): UploadItem {
        this.bytesUploaded = bytesUploaded
        return this
    }

    fun resumeOffset(resumeOffset: Long): UploadItem {
        this.resumeOffset = resumeOffset
        return this
    }

    fun corId(corId: String): UploadItem {
        this.corId = corId
        return this
    }

    fun sessionId(sessionId: String): UploadItem {
        this.sessionId = sessionId
        return this
    }

    fun maxRetries(maxRetries: Int): UploadItem {
        this.maxRetries = maxRetries
        return this
    }

    fun retryCount(retryCount: Int): UploadItem {
        this.retryCount = retryCount
        return this
    }

    fun thumbnails(thumbnails: Map<ImageThumbnail, ByteArray>?): UploadItem {
        this.thumbnails = thumbnails
        return this
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the taskIds list and thumbnails map
     * with the original, and addTaskId on either changes both once the list exists. Because the
     * class implements Cloneable the declared exception is not thrown here; callers must cast the
     * Any result to UploadItem.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }
}
