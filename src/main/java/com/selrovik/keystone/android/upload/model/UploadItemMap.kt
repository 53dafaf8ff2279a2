/*
 * ObjectBox row that stores an UploadItem as a Gson JSON string together with its task id,
 * creation time and auto-backup flag.
 */
package com.selrovik.keystone.android.upload.model

import com.google.gson.Gson
import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.converter.PropertyConverter

@Entity
class UploadItemMap {
    @Id
    var id: Long = 0

    var taskId: String = ""
    /**
     * Defaults to the time the object is built.
     */
    var dateCreated: Long = System.currentTimeMillis()

    var isAutoBackup: Boolean = false

    @Convert(converter = UploadItemConverter::class, dbType = String::class)
    lateinit var uploadParams: UploadItem

    /**
     * Maps null both ways without calling Gson; otherwise writes the whole UploadItem as JSON and
     * reads it back into a new instance.
     */
    class UploadItemConverter : PropertyConverter<UploadItem?, String?> {

        override fun convertToEntityProperty(databaseValue: String?): UploadItem? {
            return if (databaseValue == null) {
                null
            } else Gson().fromJson(databaseValue, UploadItem::class.java)
        }

        override fun convertToDatabaseValue(entityProperty: UploadItem?): String? {
            return if (entityProperty == null) {
                null
            } else Gson().toJson(entityProperty)
        }
    }

    /**
     * Takes an explicit id to address an existing row; the overload below leaves id zero so
     * ObjectBox assigns one on put.
     */
    constructor(id: Long, taskId: String, isAutoBackup: Boolean, uploadParams: UploadItem) {
        this.id = id
        this.taskId = taskId
        this.isAutoBackup = isAutoBackup
        this.uploadParams = uploadParams
    }

    constructor(taskId: String, isAutoBackup: Boolean, uploadParams: UploadItem) {
        this.taskId = taskId
        this.isAutoBackup = isAutoBackup
        this.uploadParams = uploadParams
    }

    constructor() {}
}
