/*
 * Saves HashFileId entities with their to-one link to a HashFile. put first writes a new or
 * changed HashFile target through a separate cursor. It then sends the file id and the target id
 * in one native collect call, sets the returned id on the entity and attaches the store.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.relation.ToOne;

import io.objectbox.internal.CursorFactory;

public final class HashFileIdCursor extends Cursor<HashFileId> {

    private void attachBoxStore(HashFileId entity) {
        entity.__boxStore = boxStoreForEntities;
    }



    static final class HashFileIdCursorFactory implements CursorFactory<HashFileId> {

        public Cursor<HashFileId> createCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
            return new HashFileIdCursor(tx, cursor, boxStore);
        }
    }

    private static final HashFileIdInfo.HashFileIdIdGetter idGetter = HashFileIdInfo.idGetter;

    /**
     * Property id of the file id string column.
     */
    private static final int fileIdOffset = HashFileIdInfo.fileIdProp.id;

    /**
     * Property id of the relation column, which stores the target HashFile's id as a long.
     */
    private static final int hashFileOffset = HashFileIdInfo.hashFileIdProp.id;


    public HashFileIdCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
        super(tx, cursor, HashFileIdInfo.instance, boxStore);
    }

    public long getId(HashFileId entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(final HashFileId entity) {
        // Store a new or changed target of the to-one relation first
        final ToOne<HashFile> hashFileToOne = entity.getHashFile();
        // Only a target that is new or changed is written. The cursor for it comes from the same
        // transaction.
        if (hashFileToOne != null && hashFileToOne.internalRequiresPutTarget()) {
            final Cursor<HashFile> targetCursor = this.getRelationTargetCursor(HashFile.class);

            try {
                hashFileToOne.internalPutTarget(targetCursor);
            } finally {
                // Closing in finally releases the target cursor even when writing the target
                // fails.
                targetCursor.close();
            }
        }
        final String fileId = entity.getFileId();
        final int fileIdOffset = fileId != null ? HashFileIdCursor.fileIdOffset : 0;
        // Because the target was written first, getTargetId already holds its assigned id here. A
        // link with no target sends 0.
        final long id = Cursor.collect313311(
            cursor,
            entity.getId(),
            3,
            fileIdOffset, fileId, 0, null, 0, null, 0, null,
            hashFileOffset, entity.getHashFile().getTargetId(), 0, 0L, 0, 0L,
            0, 0, 0, 0, 0, 0,
            0, 0.0F, 0, 0.0
        );
        // The entity keeps the assigned id, so later puts update this record.
        entity.setId(id);
        this.attachBoxStore(entity);
        return id;
    }
}
