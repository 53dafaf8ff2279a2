/*
 * Saves FileGroupRenamedMap entities through ObjectBox. The factory builds a cursor bound to each
 * transaction. put hands the file group id to the native collect call as its only value and stores
 * the returned id back into the entity.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

public final class FileGroupRenamedMapCursor extends Cursor<FileGroupRenamedMap> {

    static final class FileGroupRenamedMapCursorFactory implements CursorFactory<FileGroupRenamedMap> {

        public Cursor<FileGroupRenamedMap> createCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
            return new FileGroupRenamedMapCursor(tx, cursor, boxStore);
        }
    }

    private static final FileGroupRenamedMapEntityInfo.FileGroupRenamedMapIdGetter idGetter = FileGroupRenamedMapEntityInfo.idGetter;

    /**
     * Property id of the file group id column, looked up once from the entity info and used as its
     * slot key.
     */
    private static final int fileGroupIdOffset = FileGroupRenamedMapEntityInfo.fileGroupIdProperty.id;

    public FileGroupRenamedMapCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
        super(tx, cursor, FileGroupRenamedMapEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(final FileGroupRenamedMap entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(final FileGroupRenamedMap entity) {
        final String fileGroupId = entity.getFileGroupId();
        // A null file group id turns into slot id 0, so the column is skipped rather than written.
        final int fileGroupIdOffset = fileGroupId != null ? FileGroupRenamedMapCursor.fileGroupIdOffset : 0;
        // Only the first string slot is filled. Every other slot is marked unused with property id
        // 0.
        final long id = Cursor.collect313311(
            cursor,
            entity.getId(),
            3,
            fileGroupIdOffset, fileGroupId, 0, null, 0, null, 0, null,
            0, 0L, 0, 0L, 0, 0L,
            0, 0, 0, 0, 0, 0,
            0, 0.0F, 0, 0.0
        );

        // Without this step, the entity would keep id 0 and a second put would add a duplicate
        // record.
        entity.setId(id);
        return id;
    }
}
