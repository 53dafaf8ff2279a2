/*
 * ObjectBox entity holding a hash string and a to-many relation to HashFileId records, so one hash
 * can collect several file ids. The cursor fills __boxStore on put.
 */
package com.selrovik.keystone.android.upload.model;

import kotlin.jvm.internal.Intrinsics;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.relation.ToMany;

@Entity
public final class HashFile {
    private long id;

    private String hash = "";

    public HashFile() {
    }

    /**
     * The passed relation replaces the one made by the field initializer.
     */
    public HashFile(
            long id,
            String hash,
            ToMany<HashFileId> fileId
    ) {
        Intrinsics.checkNotNullParameter(hash, "hash");
        Intrinsics.checkNotNullParameter(fileId, "fileId");
        this.id = id;
        this.hash = hash;
        this.fileId = fileId;
    }

    /**
     * Leaves id at 0 and keeps the empty relation from the field initializer.
     */
    public HashFile(String hash) {
        Intrinsics.checkNotNullParameter(hash, "hash");
        this.hash = hash;
    }

    /**
     * Because this is a field initializer, it runs before every constructor body, so each instance
     * starts with an empty relation bound to itself.
     */
    private ToMany<HashFileId> fileId = new ToMany<>(this, HashFile_.fileId);

    /** Used to resolve relations */
    transient BoxStore __boxStore;

    public void setId(final long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public ToMany<HashFileId> getFileId() {
        return fileId;
    }

    public String getHash() {
        return hash;
    }
}
