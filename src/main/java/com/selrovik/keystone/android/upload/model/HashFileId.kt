/*
 * ObjectBox entity for one file id, pointing back to its HashFile through a ToOne relation.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToOne

@Entity
class HashFileId {
    @Id
    var id: Long = 0
    var fileId: String? = null

    var hashFile: ToOne<HashFile> = ToOne(this, HashFileIdInfo.hashFileRelation)

    constructor() {}

    constructor(fileId: String) {
        this.fileId = fileId
    }

    /**
     * Equal only when the other fileId is non-null, non-empty and matches this one, so rows with
     * empty or null ids never compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is HashFileId) {
            val objectHashFile = other as HashFileId?
            objectHashFile?.fileId != null && objectHashFile.fileId!!.length > 0 && objectHashFile.fileId == this.fileId
        } else false
    }

    /**
     * Throws on a null fileId, which a no-argument instance has until it is set.
     */
    override fun hashCode(): Int {
        return fileId!!.hashCode()
    }

    @Transient
    lateinit var __boxStore: BoxStore
}
