/*
 * Describes the FileHash entity to the ObjectBox store: a single shared instance exposes its three
 * persisted properties (id, fileId, hash), its fixed model id and names, the cursor factory that
 * reads and writes rows, and an id getter. The store reaches these through the EntityInfo methods,
 * and queries use the public static fields, so both views must stay in step.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class FileHashInfo implements EntityInfo<FileHash> {

    /**
     * Declared before the properties because static fields initialise in source order; if it were
     * moved below them, every Property would receive a null owner.
     */
    public final static FileHashInfo instance = new FileHashInfo();

    public final static Property<FileHash> idProp = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<FileHash> fileIdProp = new Property<>(instance, 1, 2, java.lang.String.class, "fileId");
    public final static Property<FileHash> hashProp = new Property<>(instance, 2, 3, java.lang.String.class, "hash");

    /**
     * Each property's ordinal (second constructor argument) equals its index here, 0 to 2, while
     * the third argument, its model id, runs 1 to 3.
     */
    public final static Property<FileHash>[] allProps = new Property[]{
            idProp,
            fileIdProp,
            hashProp
    };

    public final static Property<FileHash> primaryKeyProp = idProp;

    public final static Class<FileHash> entityClass = FileHash.class;
    public final static CursorFactory<FileHash> cursorFactory = new FileHashCursor.FileHashCursorFactory();
    static final FileHashIdGetter idGetter = new FileHashIdGetter();

    @Override
    public int getEntityId() {
        return 2;
    }

    @Override
    public String getEntityName() {
        return "FileHash";
    }

    @Override
    public Class<FileHash> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getDbName() {
        return "FileHash";
    }

    @Override
    public CursorFactory<FileHash> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public Property<FileHash>[] getAllProperties() {
        return allProps;
    }

    @Override
    public IdGetter<FileHash> getIdGetter() {
        return idGetter;
    }

    static final class FileHashIdGetter implements IdGetter<FileHash> {
        @Override
        public long getId(FileHash fileHash) {
            return fileHash.getId();
        }
    }

    @Override
    public Property<FileHash> getIdProperty() {
        return primaryKeyProp;
    }
}
