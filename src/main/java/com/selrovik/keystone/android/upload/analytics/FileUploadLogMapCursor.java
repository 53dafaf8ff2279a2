/*
 * Writes FileUploadLogMap entities to the ObjectBox store through native cursor calls. A factory
 * builds one cursor per transaction handle, and the property ids come once from
 * FileUploadLogMapEntityInfo. put then flattens the entity into a single native call, turning the
 * upload log object into a string on the way.
 */
package com.selrovik.keystone.android.upload.analytics;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import analytics.UploadEventLog;

/**
 * Cursor for FileUploadLogMap.
 */
public final class FileUploadLogMapCursor extends Cursor<FileUploadLogMap> {
    /**
     * Registered as FileUploadLogMapEntityInfo.cursorFactory; ObjectBox calls it with the
     * transaction's native cursor handle whenever it needs a cursor for this entity.
     */
    static final class FileUploadLogMapCursorFactory implements CursorFactory<FileUploadLogMap> {
        @Override
        public Cursor<FileUploadLogMap> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new FileUploadLogMapCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private final static FileUploadLogMapEntityInfo.FileUploadLogMapIdGetter idGetter = FileUploadLogMapEntityInfo.idGetter;

    /**
     * Native property ids taken from the entity info, e.g. taskIdProperty was built with id 2, so
     * this holds 2; sending an id together with a value tells the native side which column to
     * write.
     */
    private final static int __ID_taskId = FileUploadLogMapEntityInfo.taskIdProperty.id;
    private final static int __ID_isAutoBackup = FileUploadLogMapEntityInfo.isAutoBackupProperty.id;
    private final static int __ID_isCompleted = FileUploadLogMapEntityInfo.isCompletedProperty.id;
    private final static int __ID_isFailed = FileUploadLogMapEntityInfo.isFailedProperty.id;
    private final static int __ID_fileUploadLog = FileUploadLogMapEntityInfo.fileUploadLogProperty.id;
    /**
     * One converter per cursor, used only when the entity's log is non-null.
     */
    private final FileUploadLogMap.FileUploadLogConverter fileUploadLogConverter = new FileUploadLogMap.FileUploadLogConverter();

    public FileUploadLogMapCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FileUploadLogMapEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(FileUploadLogMap entity) {
        return idGetter.getId(entity);
    }

    // Writes all properties in one native call and stores the id assigned by the database.
    @Override
    public final long put(FileUploadLogMap entity) {
        String taskId = entity.getTaskId();
        // An id of 0 marks a slot unused, so a null taskId is left out of the write instead of
        // being sent as a value.
        int __id1 = taskId != null ? __ID_taskId : 0;
        UploadEventLog fileUploadLog = entity.fileUploadLog;
        int __id6 = fileUploadLog != null ? __ID_fileUploadLog : 0;
        // The converter runs only for a non-null log, so it never has to handle null.
        String fileUploadLogProperty = __id6 != 0 ? fileUploadLogConverter.convertToDatabaseValue(fileUploadLog) : null;

        // Slots run as string pairs (two used, two empty), then three long pairs holding the
        // booleans as 1 or 0, then unused numeric pairs left at 0; flags 3 mark this single call
        // as both first and complete for the entity.
        long __assignedId = collect313311(this.cursor, entity.getId(), 3,
                                         __id1, taskId, __id6, fileUploadLogProperty, 0, null, 0, null,
                                         __ID_isAutoBackup, entity.isAutoBackup() ? 1 : 0, __ID_isCompleted, entity.isCompleted() ? 1 : 0, __ID_isFailed, entity.isFailed() ? 1 : 0,
                                         0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the assigned id back means a new entity (id 0) now carries its real id, so a
        // later put updates that row instead of inserting another.
        entity.setId(__assignedId);
        return __assignedId;
    }
}
