/*
 * Writes UploadItemMap entities through ObjectBox. The factory creates one cursor per transaction.
 * put serialises the task parameters to JSON with the entity's converter and sends them with the
 * task id, creation time and auto-backup flag in one native collect call. It then stores the
 * returned id on the entity.
 */
package com.selrovik.keystone.android.upload.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

public final class UploadItemMapCursor extends Cursor<UploadItemMap> {

    static final class UploadItemMapCursorFactory implements CursorFactory<UploadItemMap> {

        public Cursor<UploadItemMap> createCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
            return new UploadItemMapCursor(tx, cursor, boxStore);
        }
    }

    private static final UploadItemMapInfo.UploadItemMapIdGetter idGetter = UploadItemMapInfo.idGetter;

    /**
     * One converter per cursor, used only on put.
     */
    private final UploadItemMap.UploadItemConverter converter = new UploadItemMap.UploadItemConverter();

    private static final int taskIdOffset = UploadItemMapInfo.taskIdProp.id;

    private static final int autoBackupOffset = UploadItemMapInfo.isAutoBackupProp.id;

    private static final int dateCreatedOffset = UploadItemMapInfo.dateCreatedProp.id;

    private static final int uploadParamsOffset = UploadItemMapInfo.uploadParamsProp.id;

    public UploadItemMapCursor(final Transaction tx, final long cursor, final BoxStore boxStore) {
        super(tx, cursor, UploadItemMapInfo.instance, boxStore);
    }

    @Override
    public long getId(final UploadItemMap entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(final UploadItemMap entity) {
        final String taskId = entity.getTaskId();
        // A null task id becomes slot id 0, so that column is skipped.
        final int taskIdOffset = taskId != null ? UploadItemMapCursor.taskIdOffset : 0;

        final UploadItem uploadTask = entity.getUploadParams();
        final int uploadParmsOffset = uploadTask != null ? UploadItemMapCursor.uploadParamsOffset : 0;
        // The converter runs only when the parameters are non-null. Otherwise the slot is marked
        // unused and no JSON is produced.
        final String uploadParms = uploadParmsOffset != 0 ? converter.convertToDatabaseValue(uploadTask) : null;
        // The strings fill the first two string slots. The creation time and the flag fill the
        // first two long slots, with the flag as 1 for true and 0 for false. Every other slot
        // carries property id 0.
        final long id = Cursor.collect313311(
                cursor,
                entity.getId(),
                3,
                taskIdOffset, taskId, uploadParmsOffset, uploadParms, 0, null, 0, null,
                dateCreatedOffset, entity.getDateCreated(), autoBackupOffset, entity.isAutoBackup() ? 1L : 0L, 0, 0L,
                0, 0, 0, 0, 0, 0,
                0, 0.0F, 0, 0.0
        );

        // Copying the id back lets a later put update this row instead of inserting a duplicate.
        entity.setId(id);
        return id;
    }
}
