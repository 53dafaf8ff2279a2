/*
 * Holds the details of one file to upload, filled in through chainable setters that each return
 * this. equals and hashCode use only name, lastModified and fileSize. Entries that differ only in
 * path, id, parent or MIME type therefore count as duplicates in sets and maps. setMimeType
 * derives the video and image flags from the MIME prefix.
 */
package com.selrovik.keystone.android.upload.model

class UploadFile : Cloneable {

    private var sourcePath: String = ""
    private var id: String = ""
    private var lastModified: Long = 0
    private var name: String = ""
    private var fileSize: Long = 0
    private var parentId: Long? = null
    private var mimeType: String = ""
    private var isVideo: Boolean = false
    private var isImage: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as UploadFile?

        return if (lastModified != that!!.lastModified) {
            false
        } else if (fileSize != that.fileSize) {
            false
        } else {
            name == that.name
        }
    }

    override fun hashCode(): Int {
        var result = 31 + name.hashCode()
        // Folds the 64-bit value into 32 bits by xoring its two halves: 0x100000001 becomes
        // 0x100000000, whose low 32 bits are 0.
        result = 31 * result + (lastModified xor (lastModified ushr 32)).toInt()
        result = 31 * result + (fileSize xor (fileSize ushr 32)).toInt()
        return result
    }

    fun setMimeType(mimeType: String): UploadFile {
        this.mimeType = mimeType
        // The prefix test is case-sensitive: "Video/mp4" sets neither flag, and "application/pdf"
        // leaves both false.
        isVideo = mimeType.startsWith("video/")
        isImage = this.mimeType.startsWith("image/")
        return this
    }

    fun getMimeType(): String {
        return mimeType
    }

    fun getParentId(): Long? {
        return parentId
    }

    fun getName(): String {
        return name
    }

    fun getFileSize(): Long {
        return fileSize
    }

    fun getSourcePath(): String {
        return sourcePath
    }

    fun setId(id: String): UploadFile {
        this.id = id
        return this
    }

    fun setSourcePath(sourcePath: String): UploadFile {
        this.sourcePath = sourcePath
        return this
    }

    fun setLastModified(lastModified: Long): UploadFile {
        this.lastModified = lastModified
        return this
    }

    fun getLastModified(): Long {
        return lastModified
    }

    fun setName(name: String): UploadFile {
        this.name = name
        return this
    }

    fun setFileSize(fileSize: Long): UploadFile {
        this.fileSize = fileSize
        return this
    }

    fun setParentId(parentId: Long?): UploadFile {
        this.parentId = parentId
        return this
    }

    /**
     * super.clone() copies each field, and all of them are Strings, numbers or Booleans. Setters
     * later called on the copy therefore leave the original unchanged.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
