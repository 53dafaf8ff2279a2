/*
 * Persists FailedItemMap entities. The nested factory creates one cursor per transaction. put
 * sends only the file id string through the native collect call and then copies the returned id
 * onto the entity.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

public final class FailedItemMapCursor extends Cursor<FailedItemMap> {

    static final class FailedItemMapCursorFactory implements CursorFactory<FailedItemMap> {

        public Cursor<FailedItemMap> createCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
            return new FailedItemMapCursor(tx, cursor, boxStore);
        }
    }

    private static final FailedItemMapEntityInfo.FailedItemMapIdGetter idGetter = FailedItemMapEntityInfo.idGetter;

    /**
     * Cached property id of the file id column. It serves as the slot key in collect313311.
     */
    private static final int fileIdOffset = FailedItemMapEntityInfo.fileIdProperty.id;

    public FailedItemMapCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
        super(tx, cursor, FailedItemMapEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(final FailedItemMap entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(final FailedItemMap entity) {
        final String fileId = entity.getFileId();
        // A null file id becomes slot id 0, so nothing is written for that column. The shown
        // constructors never set the file id to null.
        final int fileIdOffset = fileId != null ? FailedItemMapCursor.fileIdOffset : 0;
        // The single string slot holds the file id. All remaining slots pass property id 0 with
        // empty values.
        final long id = Cursor.collect313311(
            cursor,
            entity.getId(),
            3,
            fileIdOffset, fileId, 0, null, 0, null, 0, null,
            0, 0L, 0, 0L, 0, 0L,
            0, 0, 0, 0, 0, 0,
            0, 0.0F, 0, 0.0
        );

        // Copying the assigned id back means a later put of this object updates its record instead
        // of creating another one.
        entity.setId(id);
        return id;
    }
}
