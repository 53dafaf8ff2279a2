/*
 * Keeps a process-wide map from file URI to UploadItem that tracks queued uploads, reached only
 * through static methods that lazily create a single instance. createUploadItem adds an item at
 * STATUS_NOT_STARTED when the URI is new, setUploadStatus changes an item's state and
 * removeUploadItem drops it. The count and list methods scan the map to report how many manual or
 * auto uploads remain. They differ in what counts as pending: the auto and overall counts look
 * only at STATUS_NOT_STARTED, while the manual count and both lists include items in any status.
 */
package com.selrovik.mycloud.backgroundjob.upload;

import com.selrovik.mycloud.backgroundjob.model.UploadItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/*** Upload Status Storage
 *  Maintain the upload queue
 ***/

public class UploadStatusStorage {
    //Instance
    private static volatile UploadStatusStorage mInstance;

    //Upload Queue
    private ConcurrentHashMap<String, UploadItem> mUploadQueue;

    //Get Instance
    private static UploadStatusStorage getInstance() {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads, and the second null check inside the lock stops two threads from each
        // creating one.
        if (mInstance == null) {
            synchronized (UploadStatusStorage.class) {
                if (mInstance == null) {
                    mInstance = new UploadStatusStorage();
                }
            }
        }

        return mInstance;
    }

    //UploadItem Status Storage
    private UploadStatusStorage() {
        // ConcurrentHashMap lets jobs on different threads read and write items without external
        // locking. Its iterators are weakly consistent, so counts taken during updates may or may
        // not reflect concurrent changes, but they never throw ConcurrentModificationException.
        mUploadQueue = new ConcurrentHashMap<>();
    }

    //Get Upload Queue
    private ConcurrentHashMap<String, UploadItem> getUploadQueue() {
        return mUploadQueue;
    }

    //Get Item from Queue
    private UploadItem get(String fileUri) {
        return mUploadQueue.get(fileUri);
    }

    //Set Item to Queue
    private void set(String fileUri, UploadItem uploadItem) {
        mUploadQueue.put(fileUri, uploadItem);
    }

    //Remove the uploaded items from the queue
    private void remove(String fileUri) {
        mUploadQueue.remove(fileUri);
    }

    //Set the status of Upload items
    public static void setUploadStatus(String fileUri, int uploadStatus) {
        // Unknown URIs are ignored, so a status can only be set after createUploadItem has added
        // the item.
        UploadItem uploadItem = getInstance().get(fileUri);
        if (uploadItem != null) {
            uploadItem.setUploadStatus(uploadStatus);

            // Puts the same object back under its key; the status change was already made on the
            // shared item.
            getInstance().set(fileUri, uploadItem);
        }
    }

    public static void removeUploadItem(String fileUri) {
        getInstance().remove(fileUri);
    }

    static void createUploadItem(String fileUri, boolean autoUpload, boolean cameraUpload, String sessionId) {
        // A URI already in the map keeps its existing item and status, and the flags and session
        // ID passed here are discarded.
        UploadItem uploadItem = getInstance().get(fileUri);
        if (uploadItem == null) {
            UploadItem item = new UploadItem();
            item.setFileURL(fileUri);
            item.setUploadStatus(UploadJob.STATUS_NOT_STARTED);
            item.setAutoUpload(autoUpload);
            item.setCameraUpload(cameraUpload);
            item.setSessionId(sessionId);

            getInstance().set(fileUri, item);
        }
    }

    //Get the count of Automatic uploads currently in the queue.
    public static int getAutoUploadPendingJobs() {
        int pendingUploadJobCount = 0;
        ConcurrentHashMap<String, UploadItem> mUploadQueue = getInstance().getUploadQueue();
        for (UploadItem item : mUploadQueue.values()) {
            boolean isAuto = item.isAutoUpload();
            // Example: items A (auto, STATUS_NOT_STARTED), B (auto, STATUS_PROGRESS) and C
            // (manual, STATUS_PROGRESS) give 1 here, 1 from getManualUploadPendingJobs, 1 from
            // getAllPendingJobs and 2 from getAutoUploadPendingJobList.
            if (item.getUploadStatus() == UploadJob.STATUS_NOT_STARTED && isAuto) {
                pendingUploadJobCount++;
            }
        }

        Timber.d("Pending Auto Upload Job count " + pendingUploadJobCount);
        return pendingUploadJobCount;
    }

    //Get the number if Manual upload currently in the queue.
    public static int getManualUploadPendingJobs() {
        int pendingManualUploadJobCount = 0;
        ConcurrentHashMap<String, UploadItem> mUploadQueue = getInstance().getUploadQueue();
        for (UploadItem item : mUploadQueue.values()) {
            boolean isAuto = item.isAutoUpload();
            // Counts every manual item regardless of status, so in-progress manual uploads still
            // count until they are removed.
            if (!isAuto) {
                pendingManualUploadJobCount++;
            }
        }
        Timber.d("PendingManualUpload Job count " + pendingManualUploadJobCount);
        return pendingManualUploadJobCount;
    }

    //Get the list of manual uploads currently in the queue.
    static List<UploadItem> getManualUploadPendingJobList() {
        List<UploadItem> pendingJobs = new ArrayList<>();
        ConcurrentHashMap<String, UploadItem> mUploadQueue = getInstance().getUploadQueue();
        for (UploadItem item : mUploadQueue.values()) {
            boolean isAuto = item.isAutoUpload();
            if (!isAuto) {
                // Adds the map's own UploadItem objects, not copies, so changes made through the
                // list reach the stored items.
                pendingJobs.add(item);
            }
        }

        Timber.d("PendingManualUpload Job count " + pendingJobs.size());
        return pendingJobs;
    }

    //Get the list of auto uploads currently in the queue.
    public static List<UploadItem> getAutoUploadPendingJobList() {
        List<UploadItem> pendingJobs = new ArrayList<>();
        ConcurrentHashMap<String, UploadItem> mUploadQueue = getInstance().getUploadQueue();
        for (UploadItem item : mUploadQueue.values()) {

            boolean isAuto = item.isAutoUpload();
            // Includes auto items in any status, unlike getAutoUploadPendingJobs.
            if (isAuto) {
                pendingJobs.add(item);
            }
        }
        Timber.d("PendingAutoUpload Job count " + pendingJobs.size());
        return pendingJobs;
    }

    //Get number of all pending uploads currently in the queue.
    public static int getAllPendingJobs() {
        int pendingUploadJobCount = 0;
        ConcurrentHashMap<String, UploadItem> mUploadQueue = getInstance().getUploadQueue();
        for (UploadItem item : mUploadQueue.values()) {
            // Manual and auto items count alike here, as long as they have not started.
            if (item.getUploadStatus() == UploadJob.STATUS_NOT_STARTED) {
                pendingUploadJobCount++;
            }
        }
        Timber.d("Pending Upload Job count " + pendingUploadJobCount);
        return pendingUploadJobCount;
    }

    public static boolean isExist(String fileUri) {
        ConcurrentHashMap<String, UploadItem> mUploadQueue = getInstance().getUploadQueue();
        // True while an item exists for the URI, whatever its status.
        return mUploadQueue.containsKey(fileUri);
    }

}
