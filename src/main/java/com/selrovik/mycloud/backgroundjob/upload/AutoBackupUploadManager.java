package com.selrovik.mycloud.backgroundjob.upload;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.job.BackgroundJobManager;
import com.selrovik.mycloud.backgroundjob.model.CameraFile;
import com.selrovik.mycloud.backgroundjob.model.UploadItem;
import com.selrovik.mycloud.backgroundjob.notification.LocalNotification;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.MultipartUpload;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.MyCloudUploadManager;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.auth.MyCloudAuthentication;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.AutoBackupRoutePersist;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RouteSelection;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RouteType;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.rest.MyCloudReSTWrapper;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Auto Backup manager. This class will handle both photos and videos.
 */
public class AutoBackupUploadManager {
    /**
     * Both reconnect counters are static, so their limits are shared by every manager in the
     * process.
     */
    private static final int GET_URI_MAX_RECONNECT_ATTEMPTS = 5;
    private static int mGetUriReconnectAttempts = 0;
    private static final int BACKUP_FOLDER_MAX_RECONNECT_ATTEMPTS = 20;
    private static int mBackupFolderReconnectAttempts = 0;
    /**
     * This limit is per instance. Its counter starts at 0 for each new manager, so each processing
     * run gets up to five file-search reconnects.
     */
    private final int FILE_SEARCH_MAX_RECONNECT_ATTEMPTS = 5;
    /**
     * CameraScannerService compares exception messages against this text to recognise a missing
     * connection, so changing it changes that branch.
     */
    public static final String NO_INTERNET_ERROR = "Unable to create backup folder: no connection";

    private MyCloudReSTWrapper mReSTWrapper;
    /**
     * Keyed by file name. One name may map to several server entries.
     */
    private Map<String, List<CameraFile>> mExistingFiles;
    private RouteSelection mRouteSelection;
    private Context mContext;
    private MyCloudAuthentication mAuthentication;
    private final AutoBackupRoutePersist mAutoBackupRoutePersist;
    private int mFileSearchReconnectAttempts = 0;


    public AutoBackupUploadManager(Context context) {
        mContext = context;
        mReSTWrapper = new MyCloudReSTWrapper();
        mAuthentication = new MyCloudAuthentication();
        this.mAutoBackupRoutePersist = AutoBackupRoutePersist.getInstance(context);
        mRouteSelection = new RouteSelection(mContext, mReSTWrapper, mAuthentication, mAutoBackupRoutePersist);
        mExistingFiles = new HashMap<>();
    }

    /**
     * Adds a new upload job to the queue, unless a matching file already exists on the server.
     *
     * @param params
     */
    public synchronized void addUploadJob(UploadParams params) {
        // ignore duplicate items.
        String name = params.getName();
        // A local file counts as already backed up if any server entry with its name matches by
        // exact size, by EXIF date for images, or by size rounded up to 1 KiB. A match consumes
        // the map entry, so a second local file with the same name is queued.
        if (mExistingFiles.containsKey(name)) {
            List<CameraFile> items = mExistingFiles.get(name);
            long fileSize = params.getFileSize();
            String mimeType = params.getMimeType();
            for (CameraFile item : items) {
                if (fileSize == item.getSize()) {
                    mExistingFiles.remove(name);
                    return;
                } else if (mimeType.startsWith("image") && item.getCreationDate() != 0L && item.getCreationDate() ==
                        Util.readExifDate(params.getFileUri())) {
                    mExistingFiles.remove(name);
                    return;
                } else {
                    long size = item.getSize();
                    // Applies when the server size is a multiple of 1024. The local size is then
                    // rounded up, e.g. local 4000 has remainder 928 and becomes 4096, matching a
                    // server size of 4096.
                    if (size % 1024 == 0) {
                        long localSize = params.getFileSize();
                        long mod = localSize % 1024;
                        if (mod > 0) {
                            localSize = localSize + (1024 - mod);
                        }
                        if (localSize == size) {
                            mExistingFiles.remove(name);
                            return;
                        }
                    }
                }
            }
        }
        // Insert job details in UploadStatusStorage
        UploadStatusStorage.createUploadItem(params.getFileUri(), true, params.isCameraUpload(), params.getSessionId
                ());

        // Insert job in BackgroundJobManager queue
        BackgroundJobManager.getInstance(mContext).addJob(new UploadJob(params));
    }

    /**
     * Removes tracked pending items, then every queued job tagged "AUTOBACKUP". sessionId is that
     * of the last removed item and is used only for the failure log. Errors are logged, not
     * thrown.
     */
    public static void cancelAllUploads(Context context) {
        String sessionId = null;
        try {
            List<UploadItem> totalJobs = UploadStatusStorage.getAutoUploadPendingJobList();
            for (UploadItem item : totalJobs) {
                if (UploadStatusStorage.isExist(item.getFileURL())) {
                    UploadStatusStorage.removeUploadItem(item.getFileURL());
                    sessionId = item.getSessionId();
                }
            }
            BackgroundJobManager.getInstance(context).removeJob("AUTOBACKUP");
            Timber.d("cancelAllAutoUploads completed ");
        } catch (Exception e) {
            Timber.e("cancelAllAutoUploads failed " + e.getMessage());
            AnalyticsUtil.sendAnalyticsLog(context, "ANDROID_A: ERROR", "cancelAllUploads failed " + e.getMessage()
                    , Util.getCorrelationId(), sessionId, 0, false, null);
        }
    }

    /**
     * get list of existing files from server
     *
     * @param params
     * @param cameraFileNamesList
     * @throws Exception
     */
    public void getExistingAutoBackupFiles(UploadParams params, List<String> cameraFileNamesList) throws Exception {
        // get token
        String token = mAutoBackupRoutePersist.getAccessToken();
        // An empty stored token is refreshed before the route lookup and the server calls.
        if (token.isEmpty()) {
            Util.refreshToken(params, mAuthentication, mContext, mAutoBackupRoutePersist);
        }
        String corId = params.getCorid();
        String deviceUrl = getDeviceUrl(params);
        // An empty device URL means route selection found no route.
        if (!deviceUrl.isEmpty()) {
            String folderId = getBackupFolder(params);
            if (TextUtils.isEmpty(folderId)) {
                Timber.d("Upload folder does not exist, creating new");
                // The folder is created without name-conflict resolution.
                params.setResolveNameConflict(false);
                // Create the upload folder if it does not exist
                folderId = createUploadFolder(params);
            }
            // The map is replaced before every search, so retries never mix results from a failed
            // attempt.
            mExistingFiles = new HashMap<>();
            try {
                mReSTWrapper.filesSearch(cameraFileNamesList, mExistingFiles, deviceUrl,
                        mAutoBackupRoutePersist.getAccessToken(), corId, folderId, "");
            } catch (ConnectException e) {
                // If getNewRoutes MAX_RECONNECT_ATTEMPTS has not been reached try to find a new deviceUrl
                // and token and reconnect.
                if (mFileSearchReconnectAttempts < FILE_SEARCH_MAX_RECONNECT_ATTEMPTS
                        && Util.getNewRoutes(params, mRouteSelection)) {
                    mFileSearchReconnectAttempts++;
                    mExistingFiles = new HashMap<>();
                    mReSTWrapper.filesSearch(cameraFileNamesList, mExistingFiles, deviceUrl,
                            mAutoBackupRoutePersist.getAccessToken(), corId, folderId, "");
                } else {
                    throw e;
                }
            } catch (Exception e) {
                // A "401" message means the token was rejected. It is refreshed and the search
                // retried once, and a second failure propagates.
                if ("401".equalsIgnoreCase(e.getMessage())) {
                    Util.refreshToken(params, mAuthentication, mContext, mAutoBackupRoutePersist);
                    mExistingFiles = new HashMap<>();
                    mReSTWrapper.filesSearch(cameraFileNamesList, mExistingFiles, deviceUrl,
                            mAutoBackupRoutePersist.getAccessToken(), corId, folderId, "");
                } else {
                    Timber.e("File search exception " + e.getMessage());
                    throw e;
                }
            }
        } else {
            // deviceUrl is empty - it means that no routes found. Throw the exception to stop job executing
            throw new Exception("No routes found");
        }
    }

    /**
     * Returns the persisted device URL, or selects a route when none is stored. It returns an
     * empty string when no route can be found, and then shows the interrupted notification.
     * Recursion stops once the shared counter reaches five.
     */
    private String getDeviceUrl(UploadParams params) {
        String deviceUrl = mAutoBackupRoutePersist.getDeviceURL();
        if (deviceUrl.isEmpty()) {
            RouteType routeType = mRouteSelection.getRoute(params);
            if (routeType == RouteType.NO_ROUTE) {
                if (mGetUriReconnectAttempts < GET_URI_MAX_RECONNECT_ATTEMPTS &&
                        Util.getNewRoutes(params, mRouteSelection)) {
                    mGetUriReconnectAttempts++;
                    deviceUrl = getDeviceUrl(params);
                } else {
                    Timber.w("Server is not available");
                    LocalNotification.getInstance().interruptedNotification(mContext);
                    AnalyticsUtil.sendAnalyticsLog(mContext,
                            "ANDROID_A: ERROR",
                            "Unable to find route",
                            params.getCorid(),
                            params.getSessionId(),
                            params.getSessionCount(),
                            true, params.getNasType());
                }
            } else {
                // Re-read from persistence after route selection reported a route.
                deviceUrl = mAutoBackupRoutePersist.getDeviceURL();
            }
        }
        return deviceUrl;
    }

    private String getBackupFolder(UploadParams params) throws Exception {
        String folderId = null;
        try {
            String token = mAutoBackupRoutePersist.getAccessToken();
            if (token.isEmpty()) {
                Util.refreshToken(params, mAuthentication, mContext, mAutoBackupRoutePersist);
            }
            folderId = mReSTWrapper.getFileID(mAutoBackupRoutePersist
                            .getDeviceURL(),
                    mAutoBackupRoutePersist.getAccessToken(),
                    URLEncoder.encode(MyCloudUploadManager.getUploadFolderName
                            (), "UTF-8").replace("+", "%20"), "root", params.getCorid());
        } catch (ConnectException e) {
            if (mBackupFolderReconnectAttempts < BACKUP_FOLDER_MAX_RECONNECT_ATTEMPTS
                    && Util.getNewRoutes(params, mRouteSelection)) {
                mBackupFolderReconnectAttempts++;
                // Waits one second between a route refresh and the retry. With up to 20 retries
                // this adds up to about 20 seconds.
                Thread.sleep(1000);
                folderId = getBackupFolder(params);
            } else {
                throw e;
            }
        } catch (Exception e) {
            // Only the message is kept, so callers that match on text such as "401" still work. A
            // ConnectException from the branch above is not caught here and keeps its type.
            throw new Exception(e.getMessage());
        }
        return folderId;
    }

    /**
     * Return code 401 refreshes the token and retries, 201 looks up the new folder's id, and 1000
     * means no connection. Any other code, or a 201 whose id lookup returns empty, ends in the
     * generic exception.
     */
    private String createUploadFolder(UploadParams params) throws Exception {
        String targetFolderId;
        MultipartUpload multipartUpload = new MultipartUpload(mAutoBackupRoutePersist.getDeviceURL(),
                mAutoBackupRoutePersist.getAccessToken(), params.isResolveNameConflict(), params.getCorid());
        String titlePayload = mReSTWrapper.getHeaderPayload(MyCloudUploadManager
                        .getUploadFolderName(),
                "root", 0, 0, true);
        multipartUpload.addHeaderPart(titlePayload);
        int returnCode = multipartUpload.finish();
        if (returnCode == 401) {
            Util.refreshToken(params, mAuthentication, mContext, mAutoBackupRoutePersist);
            return createUploadFolder(params);
        } else if (returnCode == 201) {
            Timber.d("Upload folder created successfully");
            targetFolderId = getBackupFolder(params);
            if (!TextUtils.isEmpty(targetFolderId)) {
                return targetFolderId;
            }
        } else if (returnCode == 1000) {
            throw new Exception(NO_INTERNET_ERROR);
        }

        throw new Exception("Unable " +
                "to create backup folder");
    }
}
