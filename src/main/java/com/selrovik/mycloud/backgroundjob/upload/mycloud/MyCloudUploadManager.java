package com.selrovik.mycloud.backgroundjob.upload.mycloud;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.analytics.FileInfo;
import com.selrovik.mycloud.backgroundjob.service.CameraScannerService;
import com.selrovik.mycloud.backgroundjob.upload.UploadManager;
import com.selrovik.mycloud.backgroundjob.upload.UploadParams;
import com.selrovik.mycloud.backgroundjob.upload.UploadStatusStorage;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.handler.IUpload;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.handler.UploadHandler;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.rest.MyCloudReSTWrapper;

import java.net.URLEncoder;

import timber.log.Timber;

/**
 * Take care of uploading the file and lower level details like what type of REST call to make
 * based on the device type.
 */
public class MyCloudUploadManager implements UploadManager {
    /**
     * Application context.
     */
    private Context mContext;

    /**
     * Singleton instance
     */
    private static volatile MyCloudUploadManager mInstance;

    private MyCloudReSTWrapper mReSTWrapper;

    /**
     * Singleton
     *
     * @param context application context
     * @return Singleton instance
     */
    public static MyCloudUploadManager getInstance(Context context) {
        Timber.d("getInstance()");
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two racing first callers from each building one. Only the first
        // caller's context is kept, and later arguments are ignored.
        if (mInstance == null) {
            synchronized (MyCloudUploadManager.class) {
                if (mInstance == null) {
                    mInstance = new MyCloudUploadManager(context);
                }
            }
        }
        return mInstance;
    }

    private MyCloudUploadManager(Context context) {
        Timber.d("MyCloudUploadManager()");
        // processUploadTask locks on mInstance, so it must be non-null before any upload runs. It
        // is set here and again by getInstance.
        mInstance = this;
        mContext = context;
        mReSTWrapper = new MyCloudReSTWrapper();
    }

    /**
     * @see UploadManager#processUploadTask(UploadParams)
     **/
    @Override
    public void processUploadTask(UploadParams up) throws Exception {
        Timber.e("processUploadTask: " + up.getSessionCount());
        if (TextUtils.isEmpty(up.getFileUri())) {
            //shouldn't happen, only for protection.
            throw new IllegalArgumentException("File cannot be null");
        }

        //send analytics logs
        String message;
        // A retry count of exactly 1 counts as the first attempt. Any other value, including 0, is
        // logged as a restart.
        if (up.getRetryCount() == 1) {
            message = (up.isAutoUpload() ? "ANDROID_A: " : "ANDROID_M: ") + "FILE_UPLOAD_START";
        } else {
            message = (up.isAutoUpload() ? "ANDROID_A: " : "ANDROID_M: ") + "UPLOAD_RESTART";
        }
        AnalyticsUtil.sendAnalyticsLog(mContext, message, "File Upload",
                new FileInfo().setFileName(up.getFileUri()).
                        setFileSize(up.getFileSize()).
                        setParentFolder(up.getTargetFolderId()).
                        setRetries(up.getRetryCount()).
                        setFileType(up.getMimeType()),
                up.getCorid(), up.getSessionId(), up.getSessionCount(), up.isAutoUpload(), up.getNasType());

        // Any exception below, including one thrown by the upload handler, is caught by the outer
        // catch and ends as setUploadStatus(false).
        try {
            //mark as uploading
            UploadStatusStorage.setUploadStatus(up.getFileUri(), 101);

            //only one upload at a time resolves the upload folder
            synchronized (mInstance) {
                if (up.isAutoUpload()) {
                    //for auto backup, get upload folder id and set in UploadParams
                    Timber.d("checking upload folder");
                    // Set target parent folder
                    String targetParentId;
                    // URLEncoder uses form encoding, which turns spaces into '+', so they are
                    // rewritten to %20. For example, "Foo Bar Camera Backup" becomes
                    // "Foo%20Bar%20Camera%20Backup". The folder is looked up by this name under
                    // "root".
                    try {
                        //get upload folder id
                        targetParentId = mReSTWrapper.getFileID(up.getDeviceURL(),
                                up.getAccessToken(),
                                URLEncoder.encode(getUploadFolderName(), "UTF-8").replace("+", "%20"),
                                "root", up.getCorid());
                    } catch (Exception e) {
                        // If the lookup fails, the item is removed from storage and a rescan is
                        // requested, so the file is not left marked as uploading.
                        Timber.w("getFileID of folder " + e.getMessage());
                        //Some network error occurred.
                        //Set upload status as true, so that it can be retried
                        up.setUploadStatus(true);
                        //remove from maps so that it can be retried
                        UploadStatusStorage.removeUploadItem(up.getFileUri());
                        // restart scan so that this file can be retried
                        restartAutoBackup();
                        // This return is inside the try block, so the outer catch and the result
                        // branches below are skipped. Leaving the synchronized block releases the
                        // lock.
                        return;
                    }
                    //Device MUST provide the upload folder id, else nothing can be done! This scenario
                    //wont happen. Only for protection.
                    if (TextUtils.isEmpty(targetParentId)) {
                        //set as true, so that file can be retried.
                        up.setUploadStatus(true);
                        UploadStatusStorage.removeUploadItem(up.getFileUri());
                        // restart scan so that this file can be retried
                        restartAutoBackup();
                        return;
                    }
                    // Only auto uploads get their target replaced. Manual uploads keep the folder
                    // id they arrived with.
                    up.setTargetFolderId(targetParentId);
                }
            }

            Timber.d("Uploading file " + up.getFileUri());

            // The handler is picked by NAS type. The outcome comes back through up
            // (isUploadSuccess, getResponseCode), not through a return value.
            IUpload uploadHandler = UploadHandler.getUploadHandler(up.getNasType(), mReSTWrapper);
            uploadHandler.uploadFile(up);
            if (up.isUploadSuccess()) {
                Timber.d("Upload success for " + up.getFileUri());
                //remove from uploading list
                UploadStatusStorage.removeUploadItem(up.getFileUri());
                //creating analytics obj
                AnalyticsUtil.sendAnalyticsLog(mContext, (up.isAutoUpload() ? "ANDROID_A: " : "ANDROID_M: ")
                                + "FILE_UPLOAD_COMPLETE", "Upload Completed",
                        new FileInfo().setFileName(up.getFileUri()).setFileSize(up.getFileSize()).
                                setParentFolder(up.getTargetFolderId()).
                                setFileType(up.getMimeType()).
                                setRetries(up.getRetryCount()),
                        up.getCorid(), up.getSessionId(), up.getSessionCount(), up.isAutoUpload(), up.getNasType());

            } else if (up.getResponseCode() == 400 /*invalid request*/) {
                //the target folder is invalid, we cant help anything. Discard the upload.

                message = (up.isAutoUpload() ? "ANDROID_A: " : "ANDROID_M: ") + "ERROR";
                AnalyticsUtil.sendAnalyticsLog(mContext, message, "Target folder is invalid",
                        new FileInfo().setFileName(up.getFileUri()).setFileSize(up.getFileSize()).
                                setParentFolder(up.getTargetFolderId()).setFileType(up.getMimeType()).
                                setRetries(up.getRetryCount()), up.getCorid(),
                        up.getSessionId(), up.getSessionCount(), up.isAutoUpload(), up.getNasType());

                // A 400 and the 1000/1001 codes are final: the item is removed and the status is
                // set to true, so the file is dropped. Only the generic branch and the catch set
                // false.
                UploadStatusStorage.removeUploadItem(up.getFileUri());
                up.setUploadStatus(true);
                // Manual uploads are dropped without triggering a rescan.
                if (up.isAutoUpload()) {
                    //make few more folders ready for backup.
                    restartAutoBackup();
                }
            } else if (up.getResponseCode() == 1000
                    || up.getResponseCode() == 1001) {
                //user might have deleted the file, discard the upload.
                Timber.w("The requested file is not exist on device anymore. User might have deleted it.");
                UploadStatusStorage.removeUploadItem(up.getFileUri());
                up.setUploadStatus(true);

                message = (up.isAutoUpload() ? "ANDROID_A: " : "ANDROID_M: ") + "ERROR";
                AnalyticsUtil.sendAnalyticsLog(mContext, message,
                        "The requested file is not exist on device anymore",
                        new FileInfo().setFileName(up.getFileUri()).setFileSize(up.getFileSize()).
                                setParentFolder(up.getTargetFolderId()).setFileType(up.getMimeType()).
                                setRetries(up.getRetryCount()), up.getCorid(),
                        up.getSessionId(), up.getSessionCount(), up.isAutoUpload(), up.getNasType());
            } else {
                //some other connectivity issue.
                Timber.w("Some other connectivity issue; return code " + up.getResponseCode());

                message = (up.isAutoUpload() ? "ANDROID_A: " : "ANDROID_M: ") + "ERROR";
                AnalyticsUtil.sendAnalyticsLog(mContext, message,
                        "connectivity issue; return code " + up.getResponseCode(),
                        new FileInfo().setFileName(up.getFileUri()).setFileSize(up.getFileSize()).
                                setParentFolder(up.getTargetFolderId()).setFileType(up.getMimeType()).
                                setRetries(up.getRetryCount()), up.getCorid(),
                        up.getSessionId(), up.getSessionCount(), up.isAutoUpload(), up.getNasType());
                // The storage entry is not removed in this branch, so the file keeps its mark of
                // 101.
                up.setUploadStatus(false);
            }
        } catch (Exception e) {
            Timber.w("Upload exception " + e.getMessage());
            //encountered exception while uploading, so retry again
            AnalyticsUtil.sendAnalyticsLog(mContext, (up.isAutoUpload() ? "ANDROID_A: " : "ANDROID_M: ")
                    + "ERROR", "Upload exception " + e.getMessage(),
                    new FileInfo().setFileName(up.getFileUri()).setFileSize(up.getFileSize()).
                            setParentFolder(up.getTargetFolderId()).setFileType(up.getMimeType()).
                            setRetries(up.getRetryCount()), up.getCorid(),
                    up.getSessionId(), up.getSessionCount(), up.isAutoUpload(), up.getNasType());
            // As in the generic failure branch, the storage entry stays in place.
            up.setUploadStatus(false);
        }
    }

    /**
     * Upload folder will be created with the above names
     *
     * @return device dependent upload folder name
     */
    public static String getUploadFolderName() {
        // This name is what getFileID searches for under root. Changing the format makes auto
        // backup look up a different folder from the one used before.
        return getDeviceName() + " Camera Backup";
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-insensitive prefix check keeps the maker from appearing twice. For example,
        // "foo" with "Foo X1" gives "Foo X1", and "foo" with "X1" gives "Foo X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is upper-cased and the rest is left as is. Null or empty input
     * gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * This wont cause any immediate impact on this upload, instead this will help getting
     * another instance of camera scanner with upload, if this instance didnt go back to camerascanner
     * for some reason.
     */
    private void restartAutoBackup() {
        // Every restart from this class sends both flags together to CameraScannerService.
        Intent i = new Intent(mContext, CameraScannerService.class);
        i.putExtra("RESTART_AUTOBACKUP", true);
        i.putExtra("CANCEL_UPLOADS", true);
        mContext.startService(i);
    }
}
