/*
 * Describes the FileUploadLogMap entity to ObjectBox: its class, database name, entity id, id
 * accessor, cursor factory and six properties. FileUploadLogMapCursor reads the static Property
 * fields for their native ids, while the library calls the getters on the singleton instance to
 * open boxes and build queries. Field order matters, because static fields initialise from top to
 * bottom.
 */
package com.selrovik.keystone.android.upload.analytics;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import analytics.UploadEventLog;

/**
 * Properties for entity "FileUploadLogMap".
 */
public final class FileUploadLogMapEntityInfo implements EntityInfo<FileUploadLogMap> {

    public static final Class<FileUploadLogMap> entityClass = FileUploadLogMap.class;

    public static final CursorFactory<FileUploadLogMap> cursorFactory = new FileUploadLogMapCursor.FileUploadLogMapCursorFactory();


    /**
     * Shared by getIdGetter and by FileUploadLogMapCursor.getId, so both read the id the same way.
     */
    static final FileUploadLogMapIdGetter idGetter = new FileUploadLogMapIdGetter();

    static final class FileUploadLogMapIdGetter implements IdGetter<FileUploadLogMap> {
        @Override
        public long getId(FileUploadLogMap entity) {
            return entity.getId();
        }
    }


    /**
     * Declared before the Property fields because each one is built with this instance; moved
     * below them, it would still be null while they initialise.
     */
    public final static FileUploadLogMapEntityInfo instance = new FileUploadLogMapEntityInfo();

    /**
     * Arguments are the ordinal (position in allProperties), the native property id, the Java
     * type, the name, the id flag and the database name; the cursor reads the second number, here
     * 1.
     */
    public final static Property<FileUploadLogMap> idProperty = new Property<FileUploadLogMap>(instance, 0, 1, long.class, "id", true, "id");

    public final static Property<FileUploadLogMap> taskIdProperty = new Property<FileUploadLogMap>(instance, 1, 2, String.class, "taskId");

    public final static Property<FileUploadLogMap> isAutoBackupProperty = new Property<FileUploadLogMap>(instance, 2, 3, boolean.class, "isAutoBackup");

    public final static Property<FileUploadLogMap> isCompletedProperty = new Property<FileUploadLogMap>(instance, 3, 4, boolean.class, "isCompleted");

    public final static Property<FileUploadLogMap> isFailedProperty = new Property<FileUploadLogMap>(instance, 4, 5, boolean.class, "isFailed");

    /**
     * The column holds a String while the entity field is an UploadEventLog; the named converter
     * class maps between the two on every read and write.
     */
    public final static Property<FileUploadLogMap> fileUploadLogProperty = new Property<FileUploadLogMap>(instance, 5, 6, String.class, "fileUploadLog",
        false ,
        "fileUploadLog", FileUploadLogMap.FileUploadLogConverter.class, UploadEventLog.class);

    /**
     * Order must follow each property's ordinal, 0 to 5, so index and ordinal stay the same.
     */
    @SuppressWarnings("unchecked")
    public final static Property<FileUploadLogMap>[] allProperties = new Property[]{
            idProperty,
            taskIdProperty,
            isAutoBackupProperty,
            isCompletedProperty,
            isFailedProperty,
            fileUploadLogProperty
    };

    /**
     * Alias returned by getIdProperty, so the library finds the key without searching
     * allProperties.
     */
    public final static Property<FileUploadLogMap> primaryKeyProperty = idProperty;

    @Override
    public IdGetter<FileUploadLogMap> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<FileUploadLogMap>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<FileUploadLogMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "FileUploadLogMap";
    }

    @Override
    public CursorFactory<FileUploadLogMap> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "FileUploadLogMap";
    }

    @Override
    public int getEntityId() {
        return 8;
    }

    @Override
    public Property<FileUploadLogMap> getIdProperty() {
        return primaryKeyProperty;
    }
}
