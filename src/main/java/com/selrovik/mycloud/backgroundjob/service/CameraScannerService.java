/*
 * Runs a sticky background service that, while auto backup is enabled, keeps one listener thread
 * watching for new camera photos and videos and turns each reported batch into upload jobs.
 * onStartCommand clears the interrupted flag, applies the cancel and route-reset extras, then
 * starts or replaces the listener thread. The listener reports files through
 * CameraScannerCallback, which hands each batch to a ProcessCameraFiles worker thread. That worker
 * pauses the shared BackgroundJobManager, queues jobs for files not yet recorded in
 * UploadStatusStorage, then resumes the manager and posts a notification. Teardown through
 * onDestroy or onTaskRemoved interrupts the listener and cancels pending auto uploads on a
 * separate thread.
 */
package com.selrovik.mycloud.backgroundjob.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.job.BackgroundJobManager;
import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.model.CameraFile;
import com.selrovik.mycloud.backgroundjob.notification.LocalNotification;
import com.selrovik.mycloud.backgroundjob.upload.AutoBackupUploadManager;
import com.selrovik.mycloud.backgroundjob.upload.UploadParams;
import com.selrovik.mycloud.backgroundjob.upload.UploadStatusStorage;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.util.List;

import timber.log.Timber;

/**
 * This service scans for any new photo/video and queues them for auto backup.
 */
public class CameraScannerService extends Service {
    /**
     * Intent extra keys read by onStartCommand; only whether an extra is present matters, its
     * value is never read.
     */
    public static final String CANCEL_UPLOADS = "CANCEL_UPLOADS";
    public static final String RESET_ROUTES = "RESET_ROUTES";
    public static final String RESTART_AUTOBACKUP = "RESTART_AUTOBACKUP";
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Listener thread shared by onStartCommand, stopCameraScanning and the teardown callbacks;
     * once interrupted it is replaced with a new thread, never restarted.
     */
    Thread cameraScannerThread = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.e("Camera Service is going to be killed, clearing all pending jobs");
        // Logged as fatal to analytics on every destroy, before the listener is stopped and
        // pending auto uploads are cancelled.
        AnalyticsUtil.sendAnalyticsLogMessage(this, "ANDROID_A: FATAL", "CameraScanner destroyed",
                true);
        // Stop the scanner thread and clear pending auto backup jobs.
        stopCameraScanning();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The interrupted flag and the stop happen only when auto uploads are still pending; with
        // zero pending the listener thread keeps running.
        int pendingCount = UploadStatusStorage.getAutoUploadPendingJobs();
        if (pendingCount > 0) {
            BackupSettings.setAutoBackupInterrupted(true, CameraScannerService.this);
            stopCameraScanning();
        }

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stops scanning and removes all pending upload jobs.
     */
    public void stopCameraScanning() {
        // The reference is dropped after interrupting so the next start builds a fresh thread; a
        // thread already marked interrupted keeps its reference, which startCameraScanning also
        // treats as needing replacement.
        if (cameraScannerThread != null && !cameraScannerThread.isInterrupted()) {
            cameraScannerThread.interrupt();
            cameraScannerThread = null;
        }

        // clear all pending uploads from background thread. Otherwise calling from UI
        // thread would block any user interaction.
        Thread clearingThread = new Thread(new ClearPendingUploads(this));
        // Cancelling runs even when no listener thread existed, so every call clears pending auto
        // uploads.
        clearingThread.start();
    }

    private void startCameraScanning(boolean isRestartAutoBackupRequested) {
        Timber.d("CameraScannerService startCameraScanning()");
        // With auto backup disabled nothing is started, and an existing listener thread is left
        // untouched.
        if (BackupSettings.isEnableAutoBackup(this)) {
            // A restart request always replaces the listener thread. Otherwise one is started only
            // when none is running.
            if (isRestartAutoBackupRequested || cameraScannerThread == null || cameraScannerThread.isInterrupted()) {
                if (cameraScannerThread != null) {
                    // The previous listener is interrupted before the field is reassigned, because
                    // after that nothing else holds a reference to it.
                    cameraScannerThread.interrupt();
                }
                cameraScannerThread = new Thread(new CameraPhotoListener(this, new CameraScannerCallback(this)));
                cameraScannerThread.start();
            }
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand ");
        // reset auto backup interrupted flag at service start
        BackupSettings.setAutoBackupInterrupted(false, CameraScannerService.this);
        boolean isRestartAutoBackupRequested = false;
        if (intent != null) {
            // The extras are independent, so one intent can ask for restart, cancel and route
            // reset together; cancelling and resetting both happen before scanning is started.
            isRestartAutoBackupRequested = intent.hasExtra(RESTART_AUTOBACKUP);
            if (intent.hasExtra(CANCEL_UPLOADS)) {
                AutoBackupUploadManager.cancelAllUploads(this);
                LocalNotification.getInstance().removeNotification(this);
            }

            if (intent.hasExtra(RESET_ROUTES)) {
                Util.resetAutoBackupRoutes(this);
            }
        }

        startCameraScanning(isRestartAutoBackupRequested);
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which the null check above handles as a plain start.
        return START_STICKY;
    }

    private class CameraScannerCallback implements
            CameraPhotoListener.CameraFileProcessorListener {
        /**
         * Worker for the current batch; each listener thread gets its own callback, so this guard
         * applies per listener.
         */
        Thread mProcessThread;
        Context mContext;

        CameraScannerCallback(Context context) {
            mContext = context;
        }

        @Override
        public void onNewFiles(List<CameraFile> cameraFileList, List<String> cameraFileNamesList) {
            Timber.d("New Files " + cameraFileList.size());
            // Create list of new photos and video and upload them using AutoBackupUploadManager
            if (mProcessThread == null || !mProcessThread.isAlive()) {
                // A batch reported while the previous worker is still alive is not processed by
                // this call; a new worker starts only when none exists or the last one has
                // finished, and each batch gets a fresh session id.
                mProcessThread = new Thread(new ProcessCameraFiles(mContext, cameraFileList, cameraFileNamesList, Util
                        .getUUID()));
                mProcessThread.start();
            }
        }
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Bound clients use this to reach the running instance and call stopCameraScanning
         * directly.
         */
        public CameraScannerService getService() {
            // Return this instance of CameraScannerService so clients can use public methods
            return CameraScannerService.this;
        }
    }

    private class ProcessCameraFiles implements Runnable {
        private final List<String> mCameraFileNamesList;
        private Context mContext;
        private List<CameraFile> mCameraFileList;
        private String mSessionId;

        ProcessCameraFiles(Context context, List<CameraFile> cameraFileList, List<String> cameraFileNamesList,
                           String sessionId) {
            mContext = context;
            mCameraFileList = cameraFileList;
            mCameraFileNamesList = cameraFileNamesList;
            mSessionId = sessionId;
        }

        @Override
        public void run() {
            // do not process job queue immediately.
            BackgroundJobManager.getInstance(mContext).stop();

            // Built once per batch from the session id, the batch size and the auto backup device
            // id, then reused for every file and for the analytics reports below.
            UploadParams params = Util.createUploadParams(mSessionId, mCameraFileList.size(), (BackupSettings.getAutoBackupDeviceId(mContext)));
            AutoBackupUploadManager uploadManager = null;
            try {
                uploadManager = new AutoBackupUploadManager(mContext);
                // Runs before the loop, so an exception here reaches the catch before any job from
                // this batch is added.
                uploadManager.getExistingAutoBackupFiles(params, mCameraFileNamesList);
                for (CameraFile file : mCameraFileList) {
                    // A file is queued only if it has a source path, auto backup is still enabled
                    // at that moment, and the path is not yet in UploadStatusStorage; checking the
                    // setting per file lets a mid-batch disable stop further additions.
                    if (file != null
                            && file.getSourcePath() != null
                            && (BackupSettings.isEnableAutoBackup(CameraScannerService.this)
                            && !UploadStatusStorage.isExist(file.getSourcePath()))) {
                        uploadManager.addUploadJob(Util.updateUploadParams(file, params));
                        Timber.d("Upload Job added: " + params.getFileUri());
                        Timber.d("Upload Job type: " + params.getMimeType());
                    }
                }
            } catch (Exception e) {
                // The exception message picks the branch: "503" or a "Failed to connect to" prefix
                // resets the routes, the no-internet message only logs, anything else is reported
                // as a queueing failure. A null message fails both earlier tests and lands in the
                // last branch, and jobs added before the exception stay queued.
                if ("503".equals(e.getMessage()) || (e.getMessage() != null && e.getMessage().startsWith("Failed to connect to"))) {
                    // Service temporarily unavailable or unreachable, reset the auto backup routes.
                    Util.resetAutoBackupRoutes(mContext);
                    Timber.e("Auto Backup won't start: " + e.getMessage());
                    AnalyticsUtil.sendAnalyticsLog(mContext, "ANDROID_A: ERROR", "Auto Backup won't start: " + e
                                    .getMessage(), params.getCorid(), params
                                    .getSessionId(),
                            params.getSessionCount(), true, params.getNasType());
                } else if (AutoBackupUploadManager.NO_INTERNET_ERROR.equalsIgnoreCase(e.getMessage())) {
                    Timber.e("Auto Backup won't start: " + e.getMessage());
                    AnalyticsUtil.sendAnalyticsLog(mContext, "ANDROID_A: ERROR", "Auto Backup won't start: " + e
                            .getMessage(), params.getCorid(), params.getSessionId(), params.getSessionCount(), true,
                            params.getNasType());
                } else {
                    Timber.e("New photo cannot be added to job queue " + e.getMessage());
                    AnalyticsUtil.sendAnalyticsLog(mContext, "ANDROID_A: ERROR", "New photo cannot be added to job " +
                                    "queue " + e
                                    .getMessage(), params.getCorid(), params
                                    .getSessionId(),
                            params.getSessionCount(), true, params.getNasType());
                }
                // Notify background job manager that it can start processing jobs.
                BackgroundJobManager.getInstance(mContext).start();
                // The job manager stopped at the top of run is restarted on this path too;
                // returning here skips the pending-jobs notification.
                return;
            }

            // Notify background job manager that it can start processing jobs.
            BackgroundJobManager.getInstance(mContext).start();

            // The count takes no batch argument, so the notification and analytics report every
            // pending auto upload in storage, not just this batch.
            int pendingCount = UploadStatusStorage.getAutoUploadPendingJobs();
            if (pendingCount > 0) {
                LocalNotification localNotification = LocalNotification.getInstance();
                localNotification.sendNotification(getApplicationContext(), pendingCount, "", pendingCount, params
                        .getNasType());
                Timber.d("Currently pending Jobs " + pendingCount);
                AnalyticsUtil.sendAnalyticsLog(CameraScannerService.this, "ANDROID_A: ADD_JOBS_COMPLETE",
                        "Auto Backup " +
                                "Started", Util.getCorrelationId(), mSessionId, pendingCount, true,
                        params.getNasType());
            }
        }
    }

    private class ClearPendingUploads implements Runnable {
        private Context mContext;

        ClearPendingUploads(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            Timber.e("clearAllPendingAutoBackupUploads");
            AutoBackupUploadManager.cancelAllUploads(mContext);
            Timber.e("clearAllPendingAutoBackupUploads: jobs are cleared.");
        }
    }
}
