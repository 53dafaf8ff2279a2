/*
 * ObjectBox entity that records one file id next to a long id assigned by the store. The
 * no-argument constructor leaves the file id empty and the id at 0.
 */
package com.selrovik.keystone.android.upload.model;

import kotlin.jvm.internal.Intrinsics;

import io.objectbox.annotation.Entity;

@Entity
public final class FailedItemMap {

    private long id;

    private String fileId = "";

    public FailedItemMap() {
    }

    public FailedItemMap(final long id, final String fileId) {
        Intrinsics.checkNotNullParameter(fileId, "fileId");

        this.id = id;
        this.fileId = fileId;
    }

    /**
     * Leaves id at 0, so the first put of this object inserts a new record.
     */
    public FailedItemMap(final String fileId) {
        Intrinsics.checkNotNullParameter(fileId, "fileId");

        this.fileId = fileId;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public String getFileId() {
        return this.fileId;
    }
}
