/*
 * Writes FileHash entities through ObjectBox. The nested factory makes one cursor per transaction.
 * put passes the file id and the hash as two string slots in one native collect call, then copies
 * the assigned id back onto the entity.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

public final class FileHashCursor extends Cursor<FileHash> {

    static final class FileHashCursorFactory implements CursorFactory<FileHash> {

        public Cursor<FileHash> createCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
            return new FileHashCursor(tx, cursor, boxStore);
        }
    }

    /**
     * Property ids for both string columns are resolved once, when the class loads.
     */
    private static final FileHashInfo.FileHashIdGetter idGetter = FileHashInfo.idGetter;

    private static final int fileIdOffset = FileHashInfo.fileIdProp.id;

    private static final int hashOffset = FileHashInfo.hashProp.id;


    public FileHashCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
        super(tx, cursor, FileHashInfo.instance, boxStore);
    }

    @Override
    public long getId(final FileHash entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(final FileHash entity) {
        final String fileId = entity.getFileId();
        // Each string is checked on its own. A null value sends slot id 0 for that column only, so
        // the other column is still written.
        final int fileIdOffset = fileId != null ? FileHashCursor.fileIdOffset : 0;
        final String hash = entity.getHash();
        final int hashOffset = hash != null ? FileHashCursor.hashOffset : 0;
        // The first two string slots carry file id and hash. All remaining slots pass property id
        // 0 with empty values.
        final long id = Cursor.collect313311(
            cursor,
            entity.getId(),
            3,
            fileIdOffset, fileId, hashOffset, hash, 0, null, 0, null,
            0, 0L, 0, 0L, 0, 0L,
            0, 0, 0, 0, 0, 0,
            0, 0.0F, 0, 0.0
        );

        // Storing the returned id makes the next put of this object update its row instead of
        // inserting a new one.
        entity.setId(id);
        return id;
    }
}
