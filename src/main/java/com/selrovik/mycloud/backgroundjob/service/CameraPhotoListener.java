/*
 * Polls the device media store for photos and videos under each storage volume's DCIM folder, or
 * its Camera subfolder when present, and hands the results to a listener. run builds the SQL
 * folder filters once, then loops while the thread is not interrupted and auto-backup stays
 * enabled, sleeping five minutes between passes. A pass scans only when a backup device id is set
 * and no upload jobs are pending: images then videos are read into two parallel lists of
 * CameraFile records and display names. The date filter is always "greater than 0", so each pass
 * reports every matching file, not only those added since the last pass.
 */
package com.selrovik.mycloud.backgroundjob.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.model.CameraFile;
import com.selrovik.mycloud.backgroundjob.upload.UploadStatusStorage;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

class CameraPhotoListener implements Runnable {

    /**
     * Positions in the two-element array from buildMediaScanFolderNames: photo filter first, video
     * filter second.
     */
    private static final int PHOTO_FOLDERS_INDEX = 0;
    private static final int VIDEO_FOLDERS_INDEX = 1;

    /**
     * 5 × 60 × 1000 = 300000 ms between passes.
     */
    private static final int SCAN_INTERVAL = 5 * 60 * 1000; //5 minutes

    /**
     * Both lists are filled together, so index i in each refers to the same media item.
     */
    interface CameraFileProcessorListener {
        void onNewFiles(List<CameraFile> newFiles, List<String> allFileNames);
    }

    private CameraFileProcessorListener mListener;

    private Context mContext;

    CameraPhotoListener(Context context, CameraFileProcessorListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * These Images column names are the shared MediaStore column strings, so the same projection
     * also works against the video table.
     */
    private static final String[] IMAGES_COLUMNS = {MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED};

    @Override
    public void run() {
        // Built once per run, so a volume mounted later is not scanned until the thread is
        // restarted.
        String mediaScanFolderNames[] = buildMediaScanFolderNames();
        // Auto-backup is rechecked at the top of each pass; turning it off ends the loop after the
        // current sleep.
        while (!Thread.currentThread().isInterrupted() && BackupSettings.isEnableAutoBackup(mContext)) {
            try {
                String deviceName = BackupSettings.getAutoBackupDeviceId(mContext);
                int pendingJobs = UploadStatusStorage.getAllPendingJobs();
                // Scanning waits until a device is set and no upload jobs remain, so a new batch
                // is never handed over while earlier uploads are unfinished.
                if (!deviceName.isEmpty() && pendingJobs == 0) {
                    List<CameraFile> cameraFileList = new ArrayList<>();
                    List<String> cameraFileNamesList = new ArrayList<>();

                    // This will create all entries to the list
                    scanMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            mediaScanFolderNames[PHOTO_FOLDERS_INDEX], cameraFileList, cameraFileNamesList);
                    // Videos are appended after photos, so the lists hold all images first, each
                    // group in ascending DATE_ADDED order.
                    scanMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            mediaScanFolderNames[VIDEO_FOLDERS_INDEX], cameraFileList, cameraFileNamesList);

                    if (mListener != null && cameraFileList.size() > 0) {
                        mListener.onNewFiles(cameraFileList, cameraFileNamesList);
                    }
                }
                // Sleeping inside the try lets an interrupt arrive as InterruptedException in the
                // catch below.
                Thread.sleep(SCAN_INTERVAL);
            } catch (Exception e) {
                Timber.w("Image scan exception " + e.getMessage());
                if (e instanceof InterruptedException) {
                    // Keep the interrupt so the loop ends
                    Thread.currentThread().interrupt();
                }
            }
        } // End While loop
    }

    /**
     * For each app-specific external directory, e.g.
     * /storage/emulated/0/Android/data/<package>/files, the text before "Android/data/" gives the
     * volume root /storage/emulated/0/, and DCIM is appended to it. Each volume with that folder
     * adds one LIKE clause, joined by OR, so the photo filter and the video filter come out
     * identical.
     */
    private String[] buildMediaScanFolderNames() {
        String photoScanFolderNames = null;
        String videoScanFolderNames = null;

        try {
            String dcim = Environment.DIRECTORY_DCIM;
            if (TextUtils.isEmpty(dcim)) {
                dcim = "DCIM";
            }
            File[] paths = mContext.getExternalFilesDirs("");
            if (paths != null && paths.length > 0) {
                String matchString = "/Android/data/";

                for (File f : paths) {
                    if (f != null) {
                        String extPath = f.getAbsolutePath();
                        int extIndex = extPath.indexOf(matchString);
                        // indexOf returns -1 when the marker is absent, so such a path is kept
                        // whole and DCIM is appended to the app directory itself; the +1 keeps the
                        // slash before "Android".
                        if (extIndex > 0) {
                            extPath = extPath.substring(0, extIndex + 1).trim();
                        }
                        if (!TextUtils.isEmpty(extPath)) {
                            if (!extPath.endsWith("/")) {
                                extPath = extPath + "/";
                            }
                            extPath += dcim;
                            File f1 = new File(extPath);
                            // Volumes without a DCIM folder add no clause.
                            if (!f1.exists()) {
                                continue;
                            }
                            if (!TextUtils.isEmpty(extPath)) {
                                String scanFolder = extPath;
                                File f2 = new File(extPath + "/Camera");
                                if (f2.exists()) {
                                    scanFolder = extPath + "/Camera";
                                }
                                Timber.d("Scan folder is: " + scanFolder);

                                // The strings leave null only once a volume qualifies; if none
                                // does, both stay null and scanMedia's concatenation writes the
                                // word null into the selection.
                                if (photoScanFolderNames == null) {
                                    photoScanFolderNames = "";
                                }
                                if (videoScanFolderNames == null) {
                                    videoScanFolderNames = "";
                                }

                                // " OR " goes in only before the second and later clauses.
                                if (!TextUtils.isEmpty(photoScanFolderNames)) {
                                    photoScanFolderNames = photoScanFolderNames + " OR ";
                                }

                                if (!TextUtils.isEmpty(videoScanFolderNames)) {
                                    videoScanFolderNames = videoScanFolderNames + " OR ";
                                }

                                // The trailing "/%" matches any file below the folder, subfolders
                                // included, e.g. _data LIKE '/storage/emulated/0/DCIM/Camera/%'.
                                photoScanFolderNames = photoScanFolderNames + MediaStore.Images.Media.DATA + " LIKE '" + scanFolder + "/%'";
                                videoScanFolderNames = videoScanFolderNames + MediaStore.Images.Media.DATA + " LIKE '" + scanFolder + "/%'";
                            }
                        }
                    }

                    // This runs at the end of each loop pass, so the string is rewrapped every
                    // time: two volumes give ((A) OR B). The outer parentheses matter because
                    // scanMedia appends an AND, which binds tighter than OR; unwrapped, the date
                    // test would apply only to the last folder.
                    if (!TextUtils.isEmpty(photoScanFolderNames)) {
                        photoScanFolderNames = "(" + photoScanFolderNames + ")";
                    }

                    if (!TextUtils.isEmpty(videoScanFolderNames)) {
                        videoScanFolderNames = "(" + videoScanFolderNames + ")";
                    }
                }
                Timber.e("Complete Photo Scan folders are: " + photoScanFolderNames);
                Timber.e("Complete Video Scan folders are: " + videoScanFolderNames);
            }
        } catch (Exception e) {
            // A failure part-way returns only the clauses built so far, possibly null.
            Timber.d("Secondary photo folder scan failed " + e.getMessage());
            AnalyticsUtil.sendAnalyticsLogMessage(mContext, "ANDROID_A: ERROR", "Secondary photo folder open failed " + e.getMessage(), true);
        }
        return new String[]{photoScanFolderNames, videoScanFolderNames};
    }

    private void scanMedia(Uri contentUri, String path, List<CameraFile> cameraFileList,
                           List<String> cameraFileNamesList) {
        // Example: (_data LIKE '/storage/emulated/0/DCIM/Camera/%') AND date_added>? with argument
        // "0", which matches every file with a positive DATE_ADDED.
        String selection = path + " AND " + MediaStore.Images.Media.DATE_ADDED + ">?";
        String[] selectionArgs = {"" + "0"};
        Timber.d("Starting scan path " + selection);
        fetchItems(contentUri, selection, selectionArgs, cameraFileList, cameraFileNamesList);
    }

    private void fetchItems(Uri contentUri, String selection, String[] selectionArgs, List<CameraFile> cameraFileList,
                            List<String> cameraFileNamesList) {
        Cursor cursor = null;
        try {
            // Rechecked before each query, so disabling backup between the photo and video scans
            // skips the second one.
            if (BackupSettings.isEnableAutoBackup(mContext)) {
                cursor = mContext.getContentResolver().query(contentUri,
                        IMAGES_COLUMNS, selection,
                        selectionArgs,
                        MediaStore.Images.Media.DATE_ADDED + " ASC");
                // query may return null, and an interrupt stops reading mid-cursor; either way run
                // still passes on whatever was collected, and the following sleep then throws at
                // once.
                while (!Thread.currentThread().isInterrupted() && cursor != null && cursor.moveToNext()) {

                    String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                    String sourcePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    CameraFile cameraFile = new CameraFile()
                            .setId(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)))
                            .setSourcePath(sourcePath)
                            .setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)))
                            .setSize(Util.getFileSize(sourcePath))
                            .setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)))
                            .setCreationDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)))
                            .setModifiedDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)));
                    cameraFileList.add(cameraFile);
                    cameraFileNamesList.add(name);
                }
            }
        } catch (Exception e) {
            // Rows read before the failure stay in the lists and still reach the listener.
            Timber.e(e.getMessage(), e);
            AnalyticsUtil.sendAnalyticsLogMessage(mContext, "ANDROID_A: ERROR", "Photo scan failed " + e.getMessage(), true);
        } finally {
            // Closing in finally releases the cursor even when a row read throws; a failure while
            // closing is only logged.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex1) {
                Timber.e(ex1.getMessage(), ex1);
            }
        }
    }
}
