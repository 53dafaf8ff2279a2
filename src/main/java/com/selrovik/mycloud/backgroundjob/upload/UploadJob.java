/*
 * Runs one file upload as a job in the birbit job queue. The constructor maps UploadParams to
 * queue constraints. onRun hands the params to MyCloudUploadManager and turns a false upload
 * status into a thrown exception so the queue retries, and shouldReRunOnThrowable caps those
 * retries by priority. notifyUser reports the outcome after success or cancellation through the RN
 * bridge, analytics or a local notification. The shared UploadParams object carries state between
 * all these steps.
 */
package com.selrovik.mycloud.backgroundjob.upload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.bridge.RNBridgeEventHandler;
import com.selrovik.mycloud.backgroundjob.job.BackgroundJobManager;
import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.notification.LocalNotification;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.MyCloudUploadManager;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import timber.log.Timber;

/**
 * Upload Job
 * Two type of jobs manual upload and auto backup job
 */

public class UploadJob extends Job {
    //Job priority which receive more priority to run
    static final int MANUAL_UPLOAD_JOB_PRIORITY = 200;
    /**
     * Later branches are chosen by priority, not by isAutoUpload: 100 allows 5 runs and any other
     * value 3, and only 200 reports to RN as a manual upload.
     */
    public static final int BACKGROUND_JOB_PRIORITY = 100;

    //Tags
    static final String MANUAL_UPLOAD_JOB_TAG = "MANUAL";
    static final String AUTOBACKUP_UPLOAD_JOB_TAG = "AUTOBACKUP";

    //Upload status
    static final int STATUS_NOT_STARTED = 100;
    public static final int STATUS_PROGRESS = 101;

    //Parameters
    private UploadParams mParams;
    private static final long JOB_DELAY = 500;

    UploadJob(UploadParams params) {
        // Auto backups need an unmetered network and manual uploads accept any network; each job
        // is tagged with its file URI and with its kind.
        super(params.isAutoUpload() ? new Params(params.getPriority()).addTags(params.getFileUri(), AUTOBACKUP_UPLOAD_JOB_TAG).requireUnmeteredNetwork().delayInMs(JOB_DELAY) :
            new Params(params.getPriority()).addTags(params.getFileUri(), MANUAL_UPLOAD_JOB_TAG).requireNetwork().delayInMs(JOB_DELAY));
        // getId() is the queue's ID for this job, so an empty or null task ID takes that value; a
        // task ID supplied by the caller is kept.
        if (TextUtils.isEmpty(params.getTaskId())) {
            params.setTaskId(getId());
        }
        mParams = params;
    }

    @Override
    public void onAdded() {
    }

    /**
     * Upload file
     * @throws Throwable
     */

    @Override
    public void onRun() throws Throwable {
        //Auto upload disabled then not run the job
        if (mParams.isAutoUpload() && !(BackupSettings.isEnableAutoBackup(getApplicationContext()))) {
            // Returning normally counts as completion, so a queued auto job is dropped without
            // upload or notice if backup was turned off in the meantime.
            return;
        }

        try {
            mParams.setRetryCount(getCurrentRunCount());
            //DeviceUrl
            if (!Util.getDeviceInfo(getApplicationContext(), mParams)) {
                // Marks failure up front; the check below reads whatever status processUploadTask
                // leaves in the params.
                mParams.setUploadStatus(false);
            }
            MyCloudUploadManager.getInstance(getApplicationContext()).processUploadTask(mParams);

            if (!mParams.isUploadSuccess()) {
                // Throwing passes control to shouldReRunOnThrowable, which chooses between backoff
                // and cancellation.
                throw new Exception("Forcing upload retry");
            } else {
                //Delete local camera file after upload
                if ((!mParams.isAutoUpload()) && mParams.isCameraUpload()) {
                    // Only manual camera uploads delete the local file, and only after a
                    // successful upload.
                    Util.deleteFile(mParams.getFileUri());
                }
                //update status to upload notification
                notifyUser(true);
            }
        } catch (Exception e) {
            Timber.e("UploadJob.onRun() " + e.getMessage());
            // Rethrown so the retry policy sees the failure; an OutOfMemoryError is not an
            // Exception, so it bypasses this log but still reaches the queue.
            throw e;
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Timber.e("##### Job is cancelled");
        Timber.e("##### Cancelled Job id " + mParams.getTaskId() + " File: " + mParams.getFileUri());
        notifyUser(false);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        Timber.e("UploadJob shouldReRunOnThrowable " + runCount);
        boolean shouldRetry = true;
        //Auto backup job retry count is 5 other-wise 3
        if (mParams.getPriority() == BACKGROUND_JOB_PRIORITY) {
            // Example: a priority-100 job that fails its 4th run is retried and is cancelled when
            // its 5th run fails; jobs of any other priority are cancelled on the 3rd failure.
            if (runCount >= 5) {
                shouldRetry = false;
            }
        } else if (runCount >= 3) {
            shouldRetry = false;
        }

        //No retry if OutOfMemoryError occurred.
        if (throwable instanceof OutOfMemoryError) {
            shouldRetry = false;
        }

        RetryConstraint constraint;
        //Re-try the job
        if(shouldRetry) {
            // The delay grows exponentially with runCount, starting from a 10 000 ms base.
            constraint = RetryConstraint.createExponentialBackoff(runCount, 10 * 1000);
        }
        //cancel the job
        else {
            Timber.e("##### Job is cancelling after " + runCount + "iterations");
            Timber.e("##### Job id " + mParams.getTaskId() + " File: " + mParams.getFileUri());
            // Asks for no rerun, so the queue cancels the job, which calls onCancel and then
            // notifyUser(false).
            constraint = new RetryConstraint(false);
        }

        return constraint;
    }

    /**
     * Manual-priority jobs always report to RN and log analytics once no manual items remain.
     * Other jobs refresh the local notification on success, or on failure remove it once the job
     * manager has nothing pending.
     */
    private void notifyUser(boolean status) {
        //notify manual upload status to RN
        if (mParams.getPriority() == MANUAL_UPLOAD_JOB_PRIORITY) {
            // Counts every non-auto item whatever its status, so this reaches 0 only as items
            // leave the storage.
            int pendingJobs = UploadStatusStorage.getManualUploadPendingJobs();
            RNBridgeEventHandler.sendUploadEventToRN(false, status, mParams, pendingJobs);
            if (pendingJobs == 0) {
                AnalyticsUtil.sendAnalyticsLog(getApplicationContext(), "ANDROID_M: UPLOAD_END", "Manual upload completed", mParams.getCorid(), mParams.getSessionId(), mParams.getSessionCount(), mParams.isAutoUpload(), mParams.getNasType());
            }
        } else if(status) {
            LocalNotification localNotification = LocalNotification.getInstance();
            //notify Auto backup status to RN
            int pendingAutoUploadJobCount = UploadStatusStorage.getAutoUploadPendingJobs();

            // RN hears about auto backups only when none remain pending and backup is still
            // enabled.
            if (pendingAutoUploadJobCount == 0 && BackupSettings.isEnableAutoBackup(getApplicationContext())) {
                RNBridgeEventHandler.sendUploadEventToRN(true, true,mParams, pendingAutoUploadJobCount);
            }
            localNotification.sendNotification(getApplicationContext(), pendingAutoUploadJobCount, mParams.getSessionId(), mParams.getSessionCount(), mParams.getNasType());
        }
        //notification cleanup
        else {
            BackgroundJobManager backgroundJobManager = BackgroundJobManager.getInstance(getApplicationContext());
            int jobCount = backgroundJobManager.getPendingJobCount();
            if (jobCount == 0) {
                LocalNotification.getInstance().removeNotification(getApplicationContext());
            }
        }
    }
}
