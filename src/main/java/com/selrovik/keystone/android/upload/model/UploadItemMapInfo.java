package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;

import qj.b_2;
import qj.c_2;

public final class UploadItemMapInfo implements EntityInfo<UploadItemMap> {

    public final static UploadItemMapInfo instance = new UploadItemMapInfo();

    public final static Property<UploadItemMap> idProp = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<UploadItemMap> taskIdProp = new Property<>(instance, 1, 2, java.lang.String.class, "taskId");
    public final static Property<UploadItemMap> isAutoBackupProp = new Property<>(instance, 2, 3, boolean.class, "isAutoBackup");
    public final static Property<UploadItemMap> dateCreatedProp = new Property<>(instance, 3, 4, long.class, "dateCreated");
    /**
     * Stored as a String column and turned into UploadParams by UploadItemMap.UploadItemConverter.
     * Strings already stored are read back through this same converter, so a change to
     * UploadParams must still convert them.
     */
    public final static Property<UploadItemMap> uploadParamsProp = new Property<>(instance, 4, 5, java.lang.String.class, "uploadParams", false, "uploadParams", UploadItemMap.UploadItemConverter.class, UploadParams.class);

    /**
     * Kept in ordinal order 0 to 4. A new property needs its ordinal, its id and this array
     * updated together.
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
    public final static b_2<UploadItemMap> cursorFactory = new UploadItemMapCursor.UploadItemMapCursorFactory();
    static final UploadItemMapIdGetter idGetter = new UploadItemMapIdGetter();

    @Override
    public int z() {
        return 4;
    }

    @Override
    public String u() {
        return "UploadItemMap";
    }

    @Override
    public Class<UploadItemMap> o() {
        return entityClass;
    }

    @Override
    public String y() {
        return "UploadItemMap";
    }

    @Override
    public b_2<UploadItemMap> v() {
        return cursorFactory;
    }

    @Override
    public Property<UploadItemMap>[] m() {
        return allProps;
    }

    @Override
    public c_2<UploadItemMap> h() {
        return idGetter;
    }

    static final class UploadItemMapIdGetter implements c_2<UploadItemMap> {
        @Override
        public long a(UploadItemMap uploadItemMap) {
            return uploadItemMap.getId();
        }
    }

}
