/*
 * ObjectBox row holding one file id; the constructors without an id leave it zero, which makes
 * ObjectBox assign one on put.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class FailedItemMap {
    @Id
    var id: Long = 0
    var fileId : String = ""

    constructor()

    constructor(id: Long, fileId: String) {
        this.id = id
        this.fileId = fileId
    }

    constructor(fileId: String) {
        this.fileId = fileId
    }
}
