/*
 * Describes the HashFileId entity to the ObjectBox store: an id, a fileId string, and hashFileId,
 * the long that holds the id of a linked HashFile. One shared instance supplies the fixed model
 * id, names, cursor factory and id getter, and the static hashFileRelation lets the store resolve
 * each object's to-one link through getHashFile. HashFileInfo's to-many relation reads the same
 * hashFileId property in the other direction, so this property and that relation must change
 * together.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.relation.ToOne;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;

public final class HashFileIdInfo implements EntityInfo<HashFileId> {

    public final static HashFileIdInfo instance = new HashFileIdInfo();

    public final static Property<HashFileId> idProp = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<HashFileId> fileIdProp = new Property<>(instance, 1, 2, java.lang.String.class, "fileId");
    /**
     * Ordinal 2 matches its place in allProps. Both hashFileRelation and
     * HashFileInfo.hashFileIdsRelation name this field as the link column; for example, a value of
     * 5 points at the HashFile whose id is 5.
     */
    public final static Property<HashFileId> hashFileIdProp = new Property<>(instance, 2, 3, long.class, "hashFileId", true);

    public final static Property<HashFileId>[] allProps = new Property[]{
            idProp,
            fileIdProp,
            hashFileIdProp
    };

    public final static Property<HashFileId> primaryKeyProp = idProp;

    public final static Class<HashFileId> entityClass = HashFileId.class;
    public final static CursorFactory<HashFileId> cursorFactory = new HashFileIdCursor.HashFileIdCursorFactory();
    static final HashFileIdIdGetter idGetter = new HashFileIdIdGetter();

    // To-one relation from HashFileId to HashFile, stored in hashFileId
    public final static RelationInfo<HashFileId, HashFile> hashFileRelation = new RelationInfo<>(instance, HashFileInfo.instance,
            hashFileIdProp,
            new ToOneGetter<HashFileId, HashFile>() {
                @Override
                public ToOne<HashFile> getToOne(HashFileId object) {
                    return object.getHashFile();
                }
            });

    @Override
    public int getEntityId() {
        return 7;
    }

    @Override
    public String getEntityName() {
        return "HashFileId";
    }

    @Override
    public Class<HashFileId> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getDbName() {
        return "HashFileId";
    }

    @Override
    public CursorFactory<HashFileId> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public Property<HashFileId>[] getAllProperties() {
        return allProps;
    }

    @Override
    public IdGetter<HashFileId> getIdGetter() {
        return idGetter;
    }

    static final class HashFileIdIdGetter implements IdGetter<HashFileId> {
        @Override
        public long getId(HashFileId hashFileId) {
            return hashFileId.getId();
        }
    }

    @Override
    public Property<HashFileId> getIdProperty() {
        return primaryKeyProp;
    }
}
