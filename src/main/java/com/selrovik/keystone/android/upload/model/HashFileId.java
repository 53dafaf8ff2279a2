/*
 * ObjectBox entity for one file id, with a to-one link back to a HashFile. Equality and hashing
 * depend only on the file id string, not on the id or the link.
 */
package com.selrovik.keystone.android.upload.model;

import kotlin.jvm.internal.Intrinsics;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Entity;
import io.objectbox.relation.ToOne;

@Entity
public final class HashFileId {
    private long id;

    private String fileId;

    public HashFileId() {
    }

    /** Used to resolve relations */
    transient BoxStore __boxStore;

    public void setId(final long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getFileId() {
        return fileId;
    }

    /**
     * A non-null file id is required here. The no-argument constructor leaves it null.
     */
    public HashFileId(String fileId) {
        Intrinsics.checkNotNullParameter(fileId, "fileId");
        this.fileId = fileId;
    }

    public ToOne<HashFile> getHashFile() {
        return hashFile;
    }

    /**
     * Initialised per instance, so every constructor gets an empty link bound to this entity.
     */
    private ToOne<HashFile> hashFile = new ToOne<>(this, HashFileId_.hashFile);

    @Override
    public boolean equals(Object obj) {
        // Matches only when the other file id is non-null, non-empty and equal to this one. Two
        // instances with empty file ids are therefore never equal.
        boolean flag = (
                (obj instanceof HashFileId)
                        && (((HashFileId)obj).fileId != null)
                        && ((HashFileId)obj).fileId.length() > 0
        && Intrinsics.areEqual(((HashFileId)obj).fileId, fileId));

        return flag;
    }

    @Override
    public int hashCode() {
        String fileId = this.fileId;
        // Throws when the file id is null, as it is after the no-argument constructor.
        Intrinsics.checkNotNull(fileId);
        return fileId.hashCode();
    }
}
