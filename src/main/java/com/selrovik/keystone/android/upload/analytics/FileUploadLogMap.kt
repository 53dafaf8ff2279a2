/*
 * Persists an UploadEventLog as an ObjectBox row, copying the log's uploadId and isAndroidUpload
 * into their own columns next to completion and failure flags. The log itself is stored as a JSON
 * string through the nested converter, which runs Gson in both directions. A null column or a null
 * log maps straight to null without calling Gson.
 */
package com.selrovik.keystone.android.upload.analytics

import com.google.gson.Gson
import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Transient
import io.objectbox.converter.PropertyConverter
import analytics.UploadEventLog

@Entity
class FileUploadLogMap {
    @Id
    var id: Long = 0
    var taskId: String? = null
    var isAutoBackup: Boolean = false
    var isCompleted: Boolean = false
    var isFailed: Boolean = false
    @Convert(converter = FileUploadLogConverter::class, dbType = String::class)
    lateinit var fileUploadLog: UploadEventLog

    /**
     * The log of a WorkManager upload, for the rows storage.UploadLogStore hands out; ObjectBox
     * does not store it.
     */
    @Transient
    var log: UploadLog? = null

    class FileUploadLogConverter : PropertyConverter<UploadEventLog?, String?> {
        override fun convertToEntityProperty(databaseValue: String?): UploadEventLog? {
            return if (databaseValue == null) {
                null
            } else Gson().fromJson(databaseValue, UploadEventLog::class.java)
        }

        override fun convertToDatabaseValue(entityProperty: UploadEventLog?): String? {
            return if (entityProperty == null) {
                null
            } else Gson().toJson(entityProperty)
        }
    }

    /**
     * Derives taskId and isAutoBackup from the log, so they sit in plain columns beside the JSON.
     */
    constructor(isCompleted: Boolean, isFailed: Boolean, fileUploadLog: UploadEventLog) {
        this.taskId = fileUploadLog.uploadId
        this.isAutoBackup = fileUploadLog.isAndroidUpload
        this.isCompleted = isCompleted
        this.isFailed = isFailed
        this.fileUploadLog = fileUploadLog
    }

    /**
     * Empty constructor used when ObjectBox builds rows; fileUploadLog stays uninitialised until
     * it is set.
     */
    constructor() {}
}
