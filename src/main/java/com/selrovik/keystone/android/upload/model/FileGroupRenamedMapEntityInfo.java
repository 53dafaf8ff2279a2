/*
 * Describes the FileGroupRenamedMap entity to ObjectBox: an id and a single string fileGroupId
 * column, with the class, database name, entity id, id accessor and cursor factory. ObjectBox
 * reads all of this through the getters of the singleton instance. The static fields initialise in
 * order, so instance must come before the properties that take it as their first argument.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "FileGroupRenamedMap".
 */
public final class FileGroupRenamedMapEntityInfo implements EntityInfo<FileGroupRenamedMap> {

    public static final Class<FileGroupRenamedMap> entityClass = FileGroupRenamedMap.class;

    public static final CursorFactory<FileGroupRenamedMap> cursorFactory = new FileGroupRenamedMapCursor.FileGroupRenamedMapCursorFactory();


    static final FileGroupRenamedMapIdGetter idGetter = new FileGroupRenamedMapIdGetter();

    /**
     * Returns the entity's own id; ObjectBox uses it to tell a new object (id 0) from one already
     * stored.
     */
    static final class FileGroupRenamedMapIdGetter implements IdGetter<FileGroupRenamedMap> {
        @Override
        public long getId(FileGroupRenamedMap entity) {
            return entity.getId();
        }
    }


    /**
     * Placed ahead of the Property fields, since each receives it during static initialisation and
     * would otherwise get null.
     */
    public final static FileGroupRenamedMapEntityInfo instance = new FileGroupRenamedMapEntityInfo();

    /**
     * Ordinal 0, native id 1, flagged as the primary key.
     */
    public final static Property<FileGroupRenamedMap> idProperty = new Property<FileGroupRenamedMap>(instance, 0, 1, long.class, "id", true, "id");

    public final static Property<FileGroupRenamedMap> fileGroupIdProperty = new Property<FileGroupRenamedMap>(instance, 1, 2, String.class, "fileGroupId");

    /**
     * Must list the properties by ordinal, 0 then 1.
     */
    @SuppressWarnings("unchecked")
    public final static Property<FileGroupRenamedMap>[] allProperties = new Property[]{
            idProperty,
            fileGroupIdProperty
    };

    public final static Property<FileGroupRenamedMap> primaryKeyProperty = idProperty;

    @Override
    public IdGetter<FileGroupRenamedMap> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<FileGroupRenamedMap>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<FileGroupRenamedMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "FileGroupRenamedMap";
    }

    @Override
    public CursorFactory<FileGroupRenamedMap> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "FileGroupRenamedMap";
    }

    @Override
    public int getEntityId() {
        return 1;
    }

    @Override
    public Property<FileGroupRenamedMap> getIdProperty() {
        return primaryKeyProperty;
    }
}
