/*
 * ObjectBox entity for one hash shared by many files, linked to HashFileId rows through a ToMany
 * relation.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.relation.ToMany

@Entity
class HashFile {
    @Id
    var id: Long = 0
    var hash: String? = null

    lateinit var fileId: ToMany<HashFileId>

    constructor(id: Long, hash: String, fileId: ToMany<HashFileId>) {
        this.id = id
        this.hash = hash
        this.fileId = fileId
    }

    constructor(hash: String) {
        // The relation must be bound to this object with the generated relation info; both
        // constructors that get no ToMany create it here.
        fileId = ToMany(this, HashFileInfo.hashFileIdsRelation)
        this.hash = hash
    }

    constructor() {
        fileId = ToMany(this, HashFileInfo.hashFileIdsRelation)
        this.hash = ""
    }

    /**
     * Filled by ObjectBox for relation access; reading it before then throws.
     */
    @Transient
    lateinit var __boxStore: BoxStore
}
