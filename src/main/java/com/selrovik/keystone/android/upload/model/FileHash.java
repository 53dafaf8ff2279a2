/*
 * ObjectBox entity that links a file id to a hash string, one pair per record. Both strings
 * default to empty, and every constructor that takes them rejects null. The long id is set by the
 * store through setId.
 */
package com.selrovik.keystone.android.upload.model;

import kotlin.jvm.internal.Intrinsics;

import io.objectbox.annotation.Entity;

@Entity
public final class FileHash {

    private long id;

    private String fileId = "";

    private String hash = "";

    public FileHash() {
    }

    public FileHash(final long id, final String fileId, final String hash) {
        Intrinsics.checkNotNullParameter(fileId, "fileId");
        Intrinsics.checkNotNullParameter(hash, "hash");

        this.id = id;
        this.fileId = fileId;
        this.hash = hash;
    }

    /**
     * Meant for new records: id stays 0 until the cursor assigns one on put.
     */
    public FileHash(final String fileId, final String hash) {
        Intrinsics.checkNotNullParameter(fileId, "fileId");
        Intrinsics.checkNotNullParameter(hash, "hash");

        this.fileId = fileId;
        this.hash = hash;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public String getFileId() {
        return fileId;
    }

    public String getHash() {
        return hash;
    }
}
