/*
 * Describes the FailedItemMap entity to ObjectBox: an id plus one string fileId column, along with
 * its class, database name, entity id, id accessor and cursor factory. The library calls the
 * getters on the singleton instance. Because static fields initialise from top to bottom, instance
 * has to come before the properties that are built with it.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "FailedItemMap".
 */
public final class FailedItemMapEntityInfo implements EntityInfo<FailedItemMap> {

    public static final Class<FailedItemMap> entityClass = FailedItemMap.class;

    public static final CursorFactory<FailedItemMap> cursorFactory = new FailedItemMapCursor.FailedItemMapCursorFactory();


    static final FailedItemMapIdGetter idGetter = new FailedItemMapIdGetter();

    /**
     * Reads the id straight from the entity; ObjectBox relies on it to decide whether a put
     * inserts a new object (id 0) or updates an existing one.
     */
    static final class FailedItemMapIdGetter implements IdGetter<FailedItemMap> {
        @Override
        public long getId(FailedItemMap entity) {
            return entity.getId();
        }
    }


    /**
     * Must stay above the Property fields, which receive it in their constructors while the class
     * initialises.
     */
    public final static FailedItemMapEntityInfo instance = new FailedItemMapEntityInfo();

    public final static Property<FailedItemMap> idProperty = new Property<FailedItemMap>(instance, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1 with native id 2, a plain String column without a converter.
     */
    public final static Property<FailedItemMap> fileIdProperty = new Property<FailedItemMap>(instance, 1, 2, String.class, "fileId");

    /**
     * Array order follows the ordinals 0 and 1.
     */
    @SuppressWarnings("unchecked")
    public final static Property<FailedItemMap>[] allProperties = new Property[]{
            idProperty,
            fileIdProperty
    };

    /**
     * Alias returned by getIdProperty, pointing at the id property flagged true above.
     */
    public final static Property<FailedItemMap> primaryKeyProperty = idProperty;

    @Override
    public IdGetter<FailedItemMap> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<FailedItemMap>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<FailedItemMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "FailedItemMap";
    }

    @Override
    public CursorFactory<FailedItemMap> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "FailedItemMap";
    }

    @Override
    public int getEntityId() {
        return 6;
    }

    @Override
    public Property<FailedItemMap> getIdProperty() {
        return primaryKeyProperty;
    }
}
