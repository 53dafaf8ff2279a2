/*
 * Describes the HashFile entity, an id plus a hash string, to the ObjectBox store. One shared
 * instance serves the fixed model id, names, cursor factory and id getter. It also defines
 * hashFileIdsRelation, a backlink with no column of its own: the store builds it from the
 * HashFileId objects whose hashFileId holds this HashFile's id. That relation reuses
 * HashFileIdInfo's property and to-one getter, so both files describe the same link.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.relation.ToOne;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;

import java.util.List;

public final class HashFileInfo implements EntityInfo<HashFile> {

    public final static HashFileInfo instance = new HashFileInfo();

    public final static Property<HashFile> idProp = new Property<>(instance, 0, 1, long.class, "id", true, "id");
    public final static Property<HashFile> hashProp = new Property<>(instance, 1, 2, java.lang.String.class, "hash");

    public final static Property<HashFile>[] allProps = new Property[]{
            idProp,
            hashProp
    };

    public final static Property<HashFile> primaryKeyProp = idProp;

    public final static Class<HashFile> entityClass = HashFile.class;
    public final static CursorFactory<HashFile> cursorFactory = new HashFileCursor.HashFileCursorFactory();
    static final HashFileIdGetter idGetter = new HashFileIdGetter();

    // To-many relation from HashFile to the HashFileIds that point back to it via hashFileId
    public final static RelationInfo<HashFile, HashFileId> hashFileIdsRelation = new RelationInfo<>(instance, HashFileIdInfo.instance,
            new ToManyGetter<HashFile, HashFileId>() {
                @Override
                public List<HashFileId> getToMany(HashFile source) {
                    return source.getFileId();
                }
            },
            HashFileIdInfo.hashFileIdProp,
            new ToOneGetter<HashFileId, HashFile>() {
                @Override
                public ToOne<HashFile> getToOne(HashFileId object) {
                    return object.getHashFile();
                }
            });

    @Override
    public int getEntityId() {
        return 3;
    }

    @Override
    public String getEntityName() {
        return "HashFile";
    }

    @Override
    public Class<HashFile> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getDbName() {
        return "HashFile";
    }

    @Override
    public CursorFactory<HashFile> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public Property<HashFile>[] getAllProperties() {
        return allProps;
    }

    @Override
    public IdGetter<HashFile> getIdGetter() {
        return idGetter;
    }

    static final class HashFileIdGetter implements IdGetter<HashFile> {
        @Override
        public long getId(HashFile hashFile) {
            return hashFile.getId();
        }
    }

    @Override
    public Property<HashFile> getIdProperty() {
        return primaryKeyProp;
    }
}
