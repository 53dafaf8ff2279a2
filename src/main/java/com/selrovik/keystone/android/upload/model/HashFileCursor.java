/*
 * Persists HashFile entities together with their to-many links. put first writes the hash string
 * through the native collect call and sets the returned id on the entity. It then attaches the
 * store to the entity and applies pending changes of the fileId relation to the database.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

public final class HashFileCursor extends Cursor<HashFile> {

    private void attachBoxStore(HashFile entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    static final class HashFileCursorFactory implements CursorFactory<HashFile> {

        public Cursor<HashFile> createCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
            return new HashFileCursor(tx, cursor, boxStore);
        }
    }

    private static final HashFileInfo.HashFileIdGetter idGetter = HashFileInfo.idGetter;

    /**
     * Property id of the hash column, used as its slot key. The value 0 stands for an absent hash.
     */
    private static final int hashOffset = HashFileInfo.hashProp.id;

    public HashFileCursor(
            Transaction tx,
            long cursor,
            BoxStore boxStore
    ) {
        super(tx, cursor, HashFileInfo.instance, boxStore);
    }

    public long getId(HashFile entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(final HashFile entity) {
        final String hash = entity.getHash();
        final int hashOffset = hash != null ? HashFileCursor.hashOffset : 0;
        // Only the hash occupies a slot. Every other slot passes property id 0.
        final long id = Cursor.collect313311(cursor, entity.getId(), 3, hashOffset, hash, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);


        // The id has to be set before the relation is applied, because the stored links refer to
        // this entity's id.
        entity.setId(id);
        // The store is attached before applying the relation so that its HashFileId targets can be
        // resolved and written.
        this.attachBoxStore(entity);
        checkApplyToManyToDb(entity.getFileId(), HashFileId.class);
        return id;
    }
}
