/*
 * Forwards upload progress to ReactEventSender. The first report passes the auto-backup state
 * through unchanged. The second builds an UploadItem for one manual upload: its retryCount carries
 * the task's HTTP status rather than a retry count, and a null fileGroupId is sent as an empty
 * string.
 */
package app.status

import android.content.Context
import app.backup.bridge.ReactEventSender
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.model.UploadTask

/**
 * The name under which the WorkManager upload queues send their progress to JavaScript; the
 * events themselves are ReactEventSender's ("BackupProgress" and "UploadProgress").
 */
object BackupStatusReporter {

    /**
     * The connection flags default to connected and online, so callers that don't know the
     * device's state report it as reachable.
     */
    fun report(
        context: Context,
        routeId: String?,
        numberOfAutoBackupFiles: Int,
        numberOfAlbumBackupFiles: Int,
        savedOnCloudBytes: Int,
        isInFuture: Boolean,
        isLowData: Boolean,
        isDeviceFull: Boolean,
        isLargeFile: Boolean,
        isStopped: Boolean,
        isRootNotFound: Boolean,
        isDeviceConnected: Boolean = true,
        isDeviceOffline: Boolean = false,
    ) = ReactEventSender.sendBackupProgress(
        context, routeId, numberOfAutoBackupFiles, numberOfAlbumBackupFiles, savedOnCloudBytes, isInFuture,
        isLowData, isDeviceFull, isLargeFile, isStopped, isRootNotFound, isDeviceConnected, isDeviceOffline
    )

    /** One manual upload's end; the task's HTTP status tells the error. */
    fun report(context: Context, success: Boolean, task: UploadTask) = ReactEventSender.sendUploadProgress(
        context, success, UploadItem().taskId(task.taskId).targetFolderId(task.targetFolderId)
            .fileGroupId(task.fileGroupId ?: "").retryCount(task.responseCode)
    )
}
