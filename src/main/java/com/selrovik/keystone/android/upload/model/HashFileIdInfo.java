package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.relation.ToOne;

import qj.b_2;
import qj.c_2;
import qj.h_2;
import tj.a_2;

public final class HashFileIdInfo implements EntityInfo<HashFileId> {

    public final static HashFileIdInfo instance = new HashFileIdInfo();

    public final static Property<HashFileId> idProp = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<HashFileId> fileIdProp = new Property<>(instance, 1, 2, java.lang.String.class, "fileId");
    /**
     * The long column holding the target HashFile's id. Both hashFileRelation and
     * HashFileInfo.hashFileIdsRelation key on this property, so renaming or retyping it changes
     * both directions.
     */
    public final static Property<HashFileId> hashFileIdProp = new Property<>(instance, 2, 3, long.class, "hashFileId", true);

    public final static Property<HashFileId>[] allProps = new Property[]{
            idProp,
            fileIdProp,
            hashFileIdProp
    };

    public final static Property<HashFileId> primaryKeyProp = idProp;

    public final static Class<HashFileId> entityClass = HashFileId.class;
    public final static b_2<HashFileId> cursorFactory = new HashFileIdCursor.HashFileIdCursorFactory();
    static final HashFileIdIdGetter idGetter = new HashFileIdIdGetter();

    // To-one relation from HashFileId to HashFile, stored in hashFileId
    public final static a_2<HashFileId, HashFile> hashFileRelation = new a_2<>(instance, HashFileInfo.instance,
            hashFileIdProp,
            new h_2<HashFileId>() {
                @Override
                public ToOne<HashFile> s(HashFileId object) {
                    return object.getHashFile();
                }
            });

    @Override
    public int z() {
        return 7;
    }

    @Override
    public String u() {
        return "HashFileId";
    }

    @Override
    public Class<HashFileId> o() {
        return entityClass;
    }

    @Override
    public String y() {
        return "HashFileId";
    }

    @Override
    public b_2<HashFileId> v() {
        return cursorFactory;
    }

    @Override
    public Property<HashFileId>[] m() {
        return allProps;
    }

    @Override
    public c_2<HashFileId> h() {
        return idGetter;
    }

    static final class HashFileIdIdGetter implements c_2<HashFileId> {
        @Override
        public long a(HashFileId hashFileId) {
            return hashFileId.getId();
        }
    }

}
