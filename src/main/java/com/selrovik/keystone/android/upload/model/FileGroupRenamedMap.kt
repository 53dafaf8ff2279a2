/*
 * ObjectBox row holding one file group id; passing an id addresses that row, while leaving it zero
 * makes ObjectBox assign one on put.
 */
package com.selrovik.keystone.android.upload.model

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class FileGroupRenamedMap {
    @Id
    var id: Long = 0
    var fileGroupId : String = ""

    constructor()

    constructor(id: Long, fileGroupId: String) {
        this.id = id
        this.fileGroupId = fileGroupId
    }

    constructor(fileGroupId: String) {
        this.fileGroupId = fileGroupId
    }
}
