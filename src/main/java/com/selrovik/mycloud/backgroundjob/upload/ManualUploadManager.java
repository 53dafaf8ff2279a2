/*
 * Queues user-requested uploads as jobs and cancels or counts them. A single instance, created on
 * the first getInstance call with that call's context, resolves each file URI to a local file,
 * builds UploadParams, hands an UploadJob to BackgroundJobManager and records the item in
 * UploadStatusStorage. Cancelling removes both storage entries and queued jobs, and the pending
 * count is read straight from storage.
 */
package com.selrovik.mycloud.backgroundjob.upload;

import android.content.Context;

import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.analytics.FileInfo;
import com.selrovik.mycloud.backgroundjob.job.BackgroundJobManager;
import com.selrovik.mycloud.backgroundjob.model.CameraFile;
import com.selrovik.mycloud.backgroundjob.model.UploadItem;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.util.List;

import timber.log.Timber;

public class ManualUploadManager {

    /**
     * Context from the first getInstance call; contexts passed on later calls are ignored.
     */
    private Context mContext;
    private static ManualUploadManager mInstance;

    private ManualUploadManager(Context context) {
        mInstance = this;
        mContext = context;
    }

    public static ManualUploadManager getInstance(Context context) {
        // Checked again inside the class lock so two threads racing on the first call do not both
        // construct an instance.
        if (mInstance == null) {
            synchronized (ManualUploadManager.class) {
                if (mInstance == null) {
                    mInstance = new ManualUploadManager(context);
                }
            }
        }
        return mInstance;
    }

    public void addManualUploadJob(String deviceId, String taskId, String fileUrl, String targetMyCloudFolder,
                                   String corId, String sessionId, int sessionCount, boolean isCameraUpload,
                                   NasType nasType) {
        CameraFile cameraFile;
        try {
            // A URI that cannot be resolved ends the request: nothing is queued or recorded, and
            // analytics gets the URI as file name and the target folder as parent.
            cameraFile = Util.getRealPathFromURI(mContext, fileUrl);
        } catch (Exception e) {
            Timber.e("Requested file is not accessible " + e.getMessage());
            AnalyticsUtil.sendAnalyticsLog(mContext, "ANDROID_M: ERROR", "The requested file is not exist on device " +
                    "anymore " + e.getMessage(), new FileInfo().setFileName(fileUrl).setParentFolder
                    (targetMyCloudFolder), corId, sessionId, sessionCount, false, nasType);
            return;
        }
        UploadParams params = Util.createUploadParams(cameraFile, sessionId, sessionCount);
        params.setDeviceId(deviceId);
        params.setCameraUpload(isCameraUpload);
        // Every manual upload gets priority 200 and name-conflict resolution, whatever the caller
        // passes.
        params.setPriority(200);
        params.setTargetFolderId(targetMyCloudFolder);
        params.setResolveNameConflict(true);
        params.setTaskId(taskId);
        params.setCorid(corId);
        params.setSessionId(sessionId);
        params.setSessionCount(sessionCount);
        params.setNasType(nasType);

        // The job is queued first, then the item is recorded in storage under the upload's file
        // URI with the camera flag and session id.
        BackgroundJobManager.getInstance(mContext).addJob(new UploadJob(params));
        UploadStatusStorage.createUploadItem(params.getFileUri(), false, isCameraUpload, sessionId);
    }

    public void cancelAllUploads() {
        String sessionId = null;
        try {
            // Each pending manual item still in storage is removed; sessionId ends as the last
            // removed item's session and is used only by the error report below.
            List<UploadItem> totalJobs = UploadStatusStorage.getManualUploadPendingJobList();
            for (UploadItem item : totalJobs) {
                if (UploadStatusStorage.isExist(item.getFileURL())) {
                    UploadStatusStorage.removeUploadItem(item.getFileURL());
                    sessionId = item.getSessionId();
                }
            }
            // Queued jobs are removed under the "MANUAL" key only after the storage loop
            // completes; an exception inside the loop skips this call.
            BackgroundJobManager.getInstance(mContext).removeJob("MANUAL");
            Timber.d("cancelAllUploads completed ");
        } catch (Exception e) {
            Timber.e("cancelAllUploads failed " + e.getMessage());
            AnalyticsUtil.sendAnalyticsLog(mContext, "ANDROID_A: ERROR", "cancelAllUploads failed " + e.getMessage(),
                    Util.getCorrelationId(), sessionId, 0, false, null);
        }
    }

    public void cancelManualUploadJob(String fileUrl) {
        CameraFile cameraFile;
        try {
            cameraFile = Util.getRealPathFromURI(mContext, fileUrl);
        } catch (Exception e) {
            Timber.e("Requested file is not accessible " + e.getMessage());
            AnalyticsUtil.sendAnalyticsLog(mContext, "ANDROID_A: ERROR", "The requested file is not exist on device " +
                    "anymore " + e.getMessage() + ": " + fileUrl, Util.getCorrelationId(), "", 0, false, null);
            return;
        }
        // The URI is resolved the same way as in addManualUploadJob; an unresolvable one removes
        // nothing, otherwise both the queued job and the storage item are removed by source path.
        BackgroundJobManager.getInstance(mContext).removeJob(cameraFile.getSourcePath());
        UploadStatusStorage.removeUploadItem(cameraFile.getSourcePath());
    }

    public int getManualUploadPendingJobs() {
        int count;
        try {
            count = UploadStatusStorage.getManualUploadPendingJobs();
            Timber.d("PendingManualUpload Job count " + count);
        } catch (Exception e) {
            Timber.e("PendingManualUpload error " + e.getMessage());
            // -1 marks a failed read, distinct from a real count of zero, so callers must check
            // for it before using the value as a count.
            count = -1;
        }

        return count;
    }
}
