/*
 * Describes the DateSizeMap entity to ObjectBox: its class, database name, entity id, id accessor,
 * cursor factory and three properties. A Pair2 value is kept in a string column through
 * DateSizeMap.DateSizeConverter. The library calls the getters on this singleton, and the static
 * fields must keep their order, since each Property is built with the instance declared above it.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import app.camera.Pair2;

/**
 * Properties for entity "DateSizeMap".
 */
public final class DateSizeMapEntityInfo implements EntityInfo<DateSizeMap> {

    public static final Class<DateSizeMap> entityClass = DateSizeMap.class;

    public static final CursorFactory<DateSizeMap> cursorFactory = new DateSizeMapCursor.DateSizeMapCursorFactory();


    static final DateSizeMapIdGetter idGetter = new DateSizeMapIdGetter();

    static final class DateSizeMapIdGetter implements IdGetter<DateSizeMap> {
        @Override
        public long getId(DateSizeMap entity) {
            return entity.getId();
        }
    }


    /**
     * Has to come before the Property fields, which pass it to their constructors during static
     * initialisation.
     */
    public final static DateSizeMapEntityInfo instance = new DateSizeMapEntityInfo();

    /**
     * Ordinal 0 and native id 1, flagged as the id so ObjectBox treats it as the primary key.
     */
    public final static Property<DateSizeMap> idProperty = new Property<DateSizeMap>(instance, 0, 1, long.class, "id", true, "id");

    public final static Property<DateSizeMap> fileIdProperty = new Property<DateSizeMap>(instance, 1, 2, String.class, "fileId");

    /**
     * Stored as a String column while the entity holds a Pair2; DateSizeConverter converts between
     * them on read and write.
     */
    public final static Property<DateSizeMap> pairProperty = new Property<DateSizeMap>(instance, 2, 3, String.class, "pair",
        false ,
        "pair", DateSizeMap.DateSizeConverter.class, Pair2.class);

    /**
     * Listed in ordinal order, 0 to 2, so each property's index matches its ordinal.
     */
    @SuppressWarnings("unchecked")
    public final static Property<DateSizeMap>[] allProperties = new Property[]{
            idProperty,
            fileIdProperty,
            pairProperty
    };

    public final static Property<DateSizeMap> primaryKeyProperty = idProperty;

    @Override
    public IdGetter<DateSizeMap> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<DateSizeMap>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<DateSizeMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "DateSizeMap";
    }

    @Override
    public CursorFactory<DateSizeMap> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "DateSizeMap";
    }

    @Override
    public int getEntityId() {
        return 5;
    }

    @Override
    public Property<DateSizeMap> getIdProperty() {
        return primaryKeyProperty;
    }
}
