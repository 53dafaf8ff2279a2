package com.selrovik.keystone.android.upload.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.relation.ToOne;

import qj.b_2;
import qj.c_2;
import qj.g_2;
import qj.h_2;
import tj.a_2;

import java.util.List;

/**
 * There is no column for the link to HashFileId rows. It exists only through
 * HashFileIdInfo.hashFileIdProp, so allProps lists just id and hash.
 */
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
    public final static b_2<HashFile> cursorFactory = new HashFileCursor.HashFileCursorFactory();
    static final HashFileIdGetter idGetter = new HashFileIdGetter();

    // To-many relation from HashFile to the HashFileIds that point back to it via hashFileId
    public final static a_2<HashFile, HashFileId> hashFileIdsRelation = new a_2<>(instance, HashFileIdInfo.instance,
            new g_2<HashFile>() {
                @Override
                public List<HashFileId> f(HashFile source) {
                    // getFileId() supplies the List of HashFileId rows that belong to this
                    // HashFile.
                    return source.getFileId();
                }
            },
            HashFileIdInfo.hashFileIdProp,
            new h_2<HashFileId>() {
                // This is the same getter that HashFileIdInfo.hashFileRelation uses, so both
                // directions go through one ToOne per HashFileId.
                @Override
                public ToOne<HashFile> s(HashFileId object) {
                    return object.getHashFile();
                }
            });

    @Override
    public int z() {
        return 3;
    }

    @Override
    public String u() {
        return "HashFile";
    }

    @Override
    public Class<HashFile> o() {
        return entityClass;
    }

    @Override
    public String y() {
        return "HashFile";
    }

    @Override
    public b_2<HashFile> v() {
        return cursorFactory;
    }

    @Override
    public Property<HashFile>[] m() {
        return allProps;
    }

    @Override
    public c_2<HashFile> h() {
        return idGetter;
    }

    static final class HashFileIdGetter implements c_2<HashFile> {
        @Override
        public long a(HashFile hashFile) {
            return hashFile.getId();
        }
    }

}
