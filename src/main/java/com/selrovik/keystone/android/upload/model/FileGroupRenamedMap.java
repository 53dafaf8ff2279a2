/*
 * ObjectBox entity that stores one file group id string with a long id assigned by the store. The
 * file group id defaults to an empty string, and both constructors that take it reject null.
 */
package com.selrovik.keystone.android.upload.model;

import kotlin.jvm.internal.Intrinsics;

import io.objectbox.annotation.Entity;

@Entity
public final class FileGroupRenamedMap {

    private long id;

    private String fileGroupId = "";

    public FileGroupRenamedMap() {
    }

    public FileGroupRenamedMap(final long id, final String fileGroupId) {
        Intrinsics.checkNotNullParameter(fileGroupId, "fileGroupId");
        this.id = id;
        this.fileGroupId = fileGroupId;
    }

    /**
     * Starts with id 0, which makes the first put insert a new record and assign its id.
     */
    public FileGroupRenamedMap(final String fileGroupId) {
        Intrinsics.checkNotNullParameter(fileGroupId, "fileGroupId");
        this.fileGroupId = fileGroupId;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public String getFileGroupId() {
        return fileGroupId;
    }
}
