/*
 * ObjectBox entity for one upload task record: a task id, an auto-backup flag, the task parameters
 * and a creation time in milliseconds. The nested converter turns the parameters into JSON with
 * Gson for the database and parses them back when reading.
 */
package com.selrovik.keystone.android.upload.model;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.Gson;

import io.objectbox.annotation.Entity;
import io.objectbox.converter.PropertyConverter;

@Entity
public final class UploadItemMap {

    private long id;

    private String taskId = "";

    private boolean isAutoBackup;

    private UploadTask uploadParams;

    /**
     * Taken from the wall clock when the object is constructed. There is no setter.
     */
    private long dateCreated = System.currentTimeMillis();

    /**
     * Leaves uploadParams null and taskId empty.
     */
    public UploadItemMap() {
    }

    public UploadItemMap(final long id, final String taskId, final boolean isAutoBackup, final UploadTask uploadParams) {
        Intrinsics.checkNotNullParameter(taskId, "taskId");
        Intrinsics.checkNotNullParameter(uploadParams, "uploadParams");

        this.id = id;
        this.taskId = taskId;
        this.isAutoBackup = isAutoBackup;
        this.uploadParams = uploadParams;
    }

    /**
     * Leaves id at 0, so the first put creates a new record.
     */
    public UploadItemMap(final String taskId, final boolean isAutoBackup, final UploadTask uploadParams) {
        Intrinsics.checkNotNullParameter(taskId, "taskId");
        Intrinsics.checkNotNullParameter(uploadParams, "uploadParams");

        this.taskId = taskId;
        this.isAutoBackup = isAutoBackup;
        this.uploadParams = uploadParams;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public boolean isAutoBackup() {
        return this.isAutoBackup;
    }

    public UploadTask getUploadParams() {
        return this.uploadParams;
    }

    public void setUploadParams(UploadTask uploadTask) {
        this.uploadParams = uploadTask;
    }

    public long getDateCreated() {
        return this.dateCreated;
    }

    public static final class UploadItemConverter implements PropertyConverter<UploadTask, String> {
        @Override
        public UploadTask convertToEntityProperty(final String str) {
            UploadTask uploadTask;
            try {
                // Null text gives null. Any parse failure also yields null, so a broken JSON value
                // reads back as a missing task instead of throwing.
                uploadTask = str != null ? new Gson().fromJson(str, UploadTask.class) : null;
            } catch (final Exception e) {
              uploadTask = null;
            }

            return uploadTask;
        }

        @Override
        public String convertToDatabaseValue(final UploadTask uploadTask) {
            // Null maps to null, so the column stays empty. A new Gson instance is created for
            // each call.
            return uploadTask == null ? null : new Gson().toJson(uploadTask);
        }
    }
}
