/*
 * Describes the UploadItemMap entity to the ObjectBox store: an id, a taskId string, an
 * isAutoBackup flag, a dateCreated long, and uploadParams, an UploadItem kept in the database as a
 * string. One shared instance serves the fixed model id, names, cursor factory and id getter. The
 * static Property fields also serve as query handles on these columns.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class UploadItemMapInfo implements EntityInfo<UploadItemMap> {

    public final static UploadItemMapInfo instance = new UploadItemMapInfo();

    public final static Property<UploadItemMap> idProp = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<UploadItemMap> taskIdProp = new Property<>(instance, 1, 2, java.lang.String.class, "taskId");
    public final static Property<UploadItemMap> isAutoBackupProp = new Property<>(instance, 2, 3, boolean.class, "isAutoBackup");
    public final static Property<UploadItemMap> dateCreatedProp = new Property<>(instance, 3, 4, long.class, "dateCreated");
    /**
     * The last two arguments route this field through UploadItemMap.UploadItemConverter, which
     * turns the entity's UploadItem into the stored String and back. Here the type argument is the
     * database type, not the field's own type. A change to that converter's format affects rows
     * that are already stored.
     */
    public final static Property<UploadItemMap> uploadParamsProp = new Property<>(instance, 4, 5, java.lang.String.class, "uploadParams", false, "uploadParams", UploadItemMap.UploadItemConverter.class, UploadItem.class);

    /**
     * Indexes here match each property's ordinal, from 0 for id through 4 for uploadParams.
     */
    public final static Property<UploadItemMap>[] allProps = new Property[]{
            idProp,
            taskIdProp,
            isAutoBackupProp,
            dateCreatedProp,
            uploadParamsProp
    };

    public final static Property<UploadItemMap> primaryKeyProp = idProp;

    public final static Class<UploadItemMap> entityClass = UploadItemMap.class;
    public final static CursorFactory<UploadItemMap> cursorFactory = new UploadItemMapCursor.UploadItemMapCursorFactory();
    static final UploadItemMapIdGetter idGetter = new UploadItemMapIdGetter();

    @Override
    public int getEntityId() {
        return 4;
    }

    @Override
    public String getEntityName() {
        return "UploadItemMap";
    }

    @Override
    public Class<UploadItemMap> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getDbName() {
        return "UploadItemMap";
    }

    @Override
    public CursorFactory<UploadItemMap> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public Property<UploadItemMap>[] getAllProperties() {
        return allProps;
    }

    @Override
    public IdGetter<UploadItemMap> getIdGetter() {
        return idGetter;
    }

    static final class UploadItemMapIdGetter implements IdGetter<UploadItemMap> {
        @Override
        public long getId(UploadItemMap uploadItemMap) {
            return uploadItemMap.getId();
        }
    }

    @Override
    public Property<UploadItemMap> getIdProperty() {
        return primaryKeyProp;
    }
}
