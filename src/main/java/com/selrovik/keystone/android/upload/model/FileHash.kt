/*
 * ObjectBox row pairing a file id with its hash string, both empty by default; only the
 * three-argument constructor sets id, the others leave it zero for ObjectBox to assign.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class FileHash {
    @Id
    var id: Long = 0
    var fileId: String = ""
    var hash: String = ""

    constructor(){
        fileId = ""
        hash = ""
    }

    constructor(id: Long, fileId: String, hash: String) {
        this.id = id
        this.fileId = fileId
        this.hash = hash
    }

    constructor(fileId: String, hash: String) {
        this.fileId = fileId
        this.hash = hash
    }
}
