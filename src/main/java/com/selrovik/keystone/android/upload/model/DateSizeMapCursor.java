/*
 * Writes DateSizeMap entities to an ObjectBox store. The nested factory makes one cursor for each
 * transaction. put converts the entity's pair into a string with DateSizeMap's converter, passes
 * it and the file id in a single native collect call, and then writes the id the store returns
 * back into the entity.
 */
package com.selrovik.keystone.android.upload.model;

import app.camera.Pair2;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

public final class DateSizeMapCursor extends Cursor<DateSizeMap> {

    static final class DateSizeMapCursorFactory implements CursorFactory<DateSizeMap> {

        public Cursor<DateSizeMap> createCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
            return new DateSizeMapCursor(tx, cursor, boxStore);
        }
    }

    /**
     * Property ids are read once from the entity info. Passing 0 in place of a property id marks
     * that slot in the collect call as unused.
     */
    private static final DateSizeMapEntityInfo.DateSizeMapIdGetter idGetter = DateSizeMapEntityInfo.idGetter;

    private final DateSizeMap.DateSizeConverter converter = new DateSizeMap.DateSizeConverter();

    private static final int fileIdOffset = DateSizeMapEntityInfo.fileIdProperty.id;

    private static final int rangeOffset = DateSizeMapEntityInfo.pairProperty.id;

    public DateSizeMapCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
        super(tx, cursor, DateSizeMapEntityInfo.instance, boxStore);
    }

    public long getId(final DateSizeMap entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(final DateSizeMap entity) {
        final String fileId = entity.getFileId();
        // A null file id sends slot id 0, so the column is left out instead of being written.
        final int fileIdOffset = fileId != null ? DateSizeMapCursor.fileIdOffset : 0;

        final Pair2<Long, Long> pair = entity.getPair();
        final int rangeOffset = pair != null ? DateSizeMapCursor.rangeOffset : 0;

        // The converter runs only for a non-null pair, so it never receives null here.
        final String range = rangeOffset != 0 ? converter.convertToDatabaseValue(pair) : null;

        // Only the first two string slots carry data. Every other string, long, int and float slot
        // gets property id 0 and a zero or null value.
        final long id = Cursor.collect313311(
            cursor,
            entity.getId(),
            3,
            fileIdOffset, fileId, rangeOffset, range, 0, null, 0, null,
            0, 0L, 0, 0L, 0, 0L,
            0, 0, 0, 0, 0, 0,
            0, 0.0F, 0, 0.0
        );

        // An entity with id 0 gets a new id from the store. Storing that id back makes a later put
        // update the same row instead of adding a new one.
        entity.setId(id);
        return id;
    }
}
