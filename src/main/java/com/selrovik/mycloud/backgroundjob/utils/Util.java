/*
 * Static helpers for the upload job: they turn a path or URI into a CameraFile, build UploadParams
 * from it (or with no file, for auto backup), and fill in route, token and device details before
 * an upload. The usual order is getRealPathFromURI, then createUploadParams, then getDeviceInfo.
 * getDeviceInfo reads and updates a per-mode RoutePersist singleton, refreshing the access token
 * when it is empty and asking RouteSelection for a route. The reset methods clear that persisted
 * state, so the next getDeviceInfo starts from NO_ROUTE and an empty token. The rest are media and
 * file helpers: video thumbnails, EXIF dates, file size and deletion.
 */
package com.selrovik.mycloud.backgroundjob.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.selrovik.mycloud.backgroundjob.analytics.AnalyticsUtil;
import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.model.CameraFile;
import com.selrovik.mycloud.backgroundjob.upload.NasType;
import com.selrovik.mycloud.backgroundjob.upload.UploadParams;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.auth.MyCloudAuthentication;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.AutoBackupRoutePersist;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.ManualUploadRoutePersist;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RoutePersist;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RouteSelection;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RouteType;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.rest.MyCloudReSTWrapper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public class Util {

    /**
     * Bounds passed by createVideoThumbnail to resizeThumbnail. Their ratio (about 1.78) is above
     * 1, so resizing always fixes the height and derives the width.
     */
    private static final int THUMB_MAX_WIDTH = 1920;
    private static final int THUMB_MAX_HEIGHT = 1080;

    /**
     * Compared with the persisted firmware version as a float, so 4.5 and above qualifies.
     */
    private static final float VIDEO_4K_MIN_DEVICE_FW_VERSION = 4.5f;
    /**
     * Only one bound has to be met, since checkIf4KVideo joins the width and height tests with OR.
     */
    private static final int MIN_4K_VIDEO_WIDTH = 3656;
    private static final int MIN_4K_VIDEO_HEIGHT = 1716;

    /**
     * Builds a CameraFile from a plain path. The id is the path string. The modified date is in
     * seconds (lastModified milliseconds / 1000). No creation date is set. A missing file still
     * yields an object, because File.length and lastModified return 0. Any exception is rethrown
     * as IllegalArgumentException.
     */
    private static CameraFile getCameraFileObject(String fileurl) {
        try {
            File imgFile = new File(fileurl);

            CameraFile cameraFileObject = new CameraFile();
            cameraFileObject.setId(imgFile.toString());
            cameraFileObject.setSourcePath(imgFile.getAbsolutePath());
            cameraFileObject.setName(imgFile.getName());
            cameraFileObject.setSize(imgFile.length());
            cameraFileObject.setModifiedDate(imgFile.lastModified() / 1000);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension is lower-cased so "IMG.JPG" resolves like "img.jpg". If no MIME type
            // is known, the CameraFile keeps its default.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(imgFile).toString()).toLowerCase();
            String type = mime.getMimeTypeFromExtension(extension);
            if (type != null) {
                cameraFileObject.setMimeType(type);
            }
            return cameraFileObject;
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid file object " + e.getMessage());
        }
    }

    /**
     * This decodes the URI to get the CameraFile object. This URI can be either "file://" or "content://"
     * @param context
     * @param contentUri
     * @return CameraFile
     */
    public static CameraFile getRealPathFromURI(Context context, String contentUri) {
        Cursor cursor = null;
        try {
            if (contentUri.startsWith("file://")) {
                return getCameraFileObject(contentUri.substring(7));
            } else if (contentUri.startsWith("content://")) {
                // DATA holds the file-system path, which is used both as the source path and to
                // read the size.
                String[] IMAGES_COLUMNS = {
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.MIME_TYPE,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATE_ADDED,
                        MediaStore.Images.ImageColumns.DATE_MODIFIED

                };
                cursor = context.getContentResolver().query(Uri.parse(contentUri), IMAGES_COLUMNS, null, null, null);
                // Only the first row is used. A null cursor or an empty result falls through to
                // the throw below.
                if (cursor != null && cursor.moveToFirst()) {

                    // Unlike plain paths, the id here is the MediaStore row id, and the creation
                    // date comes from DATE_ADDED. Both MediaStore dates are in seconds, which
                    // matches getCameraFileObject.
                    return new CameraFile()
                            .setId(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)))
                            .setSourcePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)))
                            .setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME)))
                            .setSize(getFileSize(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA))))
                            .setModifiedDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED)))
                            .setCreationDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED)))
                            .setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE)));

                }
                throw new IllegalArgumentException("content:// file not found");
            } else {
                // Strings with neither scheme are treated as plain file paths.
                return getCameraFileObject(contentUri);
            }
        } finally {
            // Runs on every exit, including the builder return and both throws, so the cursor is
            // always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Manual-upload params: autoUpload is false, and each call gets a fresh correlation id.
     * Priority, device URL, token and NAS type are not set here; getDeviceInfo fills the last
     * three.
     */
    public static UploadParams createUploadParams(CameraFile cameraFileObject, String sessionId, int sessionCount) {
        UploadParams uploadParams = new UploadParams();
        uploadParams.setFileUri(cameraFileObject.getSourcePath());
        uploadParams.setcDate(cameraFileObject.getCreationDate());
        uploadParams.setmDate(cameraFileObject.getModifiedDate());
        uploadParams.setMimeType(cameraFileObject.getMimeType());
        uploadParams.setCorid(getCorrelationId());
        uploadParams.setSessionId(sessionId);
        uploadParams.setAutoUpload(false);
        uploadParams.setSessionCount(sessionCount);
        uploadParams.setFileSize(cameraFileObject.getSize());
        uploadParams.setName(cameraFileObject.getName());
        return uploadParams;
    }

    /**
     * Rebuilds params for the given file. It keeps the session id, session count and auto flag of
     * oldParams, but issues a new correlation id and priority 100. Device URL, token and NAS type
     * are not carried over from oldParams.
     */
    public static UploadParams updateUploadParams(CameraFile cameraFileObject, UploadParams oldParams) {
        UploadParams uploadParams = new UploadParams();
        uploadParams.setFileUri(cameraFileObject.getSourcePath());
        uploadParams.setPriority(100);
        uploadParams.setcDate(cameraFileObject.getCreationDate());
        uploadParams.setmDate(cameraFileObject.getModifiedDate());
        uploadParams.setMimeType(cameraFileObject.getMimeType());
        uploadParams.setCorid(getCorrelationId());
        uploadParams.setSessionId(oldParams.getSessionId());
        uploadParams.setAutoUpload(oldParams.isAutoUpload());
        uploadParams.setSessionCount(oldParams.getSessionCount());
        uploadParams.setFileSize(cameraFileObject.getSize());
        uploadParams.setName(cameraFileObject.getName());
        return uploadParams;
    }

    //For Auto Backup, we dont have fileUri
    public static UploadParams createUploadParams(String sessionId, int sessionCount, String deviceId) {
        // With no file fields, only the device id and session data are set. autoUpload true makes
        // getDeviceInfo use AutoBackupRoutePersist.
        UploadParams uploadParams = new UploadParams();
        uploadParams.setPriority(100);
        uploadParams.setDeviceId(deviceId);
        uploadParams.setCorid(getCorrelationId());
        uploadParams.setSessionId(sessionId);
        uploadParams.setAutoUpload(true);
        uploadParams.setSessionCount(sessionCount);
        return uploadParams;
    }

    /**
     * Gives "ma:" followed by a random 36-character UUID. refreshToken sends it with its analytics
     * log.
     */
    public static String getCorrelationId() {
        return "ma:" + UUID.randomUUID().toString();
    }


    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Fills the device URL, token, NAS type and 4K flag into uploadParams. It returns false
     * whenever the first route lookup gives NO_ROUTE, whatever getNewRoutes then returns. A failed
     * token refresh propagates as IllegalStateException.
     */
    public static boolean getDeviceInfo(Context context, UploadParams uploadParams) {
        boolean routingStatus = true;
        MyCloudAuthentication authentication = new MyCloudAuthentication();
        MyCloudReSTWrapper steamingSessionClient = new MyCloudReSTWrapper();
        RoutePersist persistStorage = null;
        RouteSelection routeSelect = null;
        // The upload mode picks which persisted route singleton is read and written; both branches
        // build RouteSelection the same way.
        if (uploadParams.isAutoUpload()) {
            persistStorage = AutoBackupRoutePersist.getInstance(context);
            routeSelect = new RouteSelection(context, steamingSessionClient, authentication, persistStorage);
        } else {
            persistStorage = ManualUploadRoutePersist.getInstance(context);
            routeSelect = new RouteSelection(context, steamingSessionClient, authentication, persistStorage);
        }
        // The lock is the token String returned at entry, so calls that get the same object run
        // the refresh and route lookup one at a time.
        synchronized (persistStorage.getAccessToken()) {
            //Update token if not available.
            if (TextUtils.isEmpty(persistStorage.getAccessToken())) {
                // Stores a new token in persistStorage or throws. The route lookup below therefore
                // runs only after a token is present.
                refreshToken(uploadParams, authentication, context, persistStorage);
            }
            // On NO_ROUTE, the scan time is reset and the lookup is retried, but uploadParams is
            // left without device details.
            if (routeSelect.getRoute(uploadParams) == RouteType.NO_ROUTE) {
                getNewRoutes(uploadParams, routeSelect);
                routingStatus = false;
            } else {
                // These are copied only when a route was found.
                uploadParams.setDeviceUrl(persistStorage.getDeviceURL());
                uploadParams.setAccessToken(persistStorage.getAccessToken());
                uploadParams.setNasType(persistStorage.getDeviceType());

                //4KVideoCheck:
                //Check if the device supports 4K video upload.
                //Set flag to true if device FW is at least VIDEO_4K_MIN_DEVICE_FW_VERSION or the device is WD_CLOUD
                boolean isDevice4K = false;
                // For example, firmware 5.0 qualifies, while 4.4 qualifies only if the NAS type is
                // WD_CLOUD.
                if ((persistStorage.getDeviceFWVersion() >= VIDEO_4K_MIN_DEVICE_FW_VERSION) ||
                        (persistStorage.getDeviceType() == NasType.WD_CLOUD)) {
                    isDevice4K = true;
                }

                //Set the flag only if device is 4K AND
                //mime is video/ AND
                //video resolution is 4K
                uploadParams.set4KVideo(isDevice4K && checkIf4KVideo(uploadParams));
            }
        }
        return routingStatus;
    }

    /**
     * Checks whether the to-be-uploaded file is a 4K video
     *
     * @param uploadParams
     * @return boolean
     */
    private static boolean checkIf4KVideo(UploadParams uploadParams) {
        // The 4K flag depends only on the MIME type and the frame size read from the file at
        // fileUri.
        String mimeType = uploadParams.getMimeType();

        boolean is4KVideo = false;

        // A null or non-video MIME type returns false without touching the file.
        if ((mimeType != null) && (mimeType.startsWith("video/"))) {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(uploadParams.getFileUri());

            // extractMetadata returns null when a key is absent, so Integer.valueOf then throws
            // NumberFormatException to the caller.
            int width = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            // For example, 3840x2160 gives true and 1920x1080 gives false. Portrait 2160x3840 is
            // also true, because the width alone passes.
            if ((width >= MIN_4K_VIDEO_WIDTH) ||
                    (height >= MIN_4K_VIDEO_HEIGHT)) {
                is4KVideo = true;
            }
        }

        return is4KVideo;
    }

    /**
     * Clears every persisted auto-backup route field. The next getDeviceInfo in auto mode then
     * sees an empty token, refreshes it, and starts route selection from NO_ROUTE with scan time
     * 0.
     */
    public static void resetAutoBackupRoutes(Context context) {
        AutoBackupRoutePersist persistStorage;
        persistStorage = AutoBackupRoutePersist.getInstance(context);
        persistStorage.setDeviceType(NasType.getDefault());
        persistStorage.setAccessToken("");
        persistStorage.setDeviceURL("");
        persistStorage.setRouteType(RouteType.NO_ROUTE);
        persistStorage.setRouteScanTime(0);
        persistStorage.setLocalSsid("");
        persistStorage.setRouteLocal("");
        persistStorage.setRoutePf("");
        persistStorage.setRouteProxy("");
    }

    /**
     * Same reset as resetAutoBackupRoutes, applied to the manual-upload singleton only;
     * auto-backup state is untouched.
     */
    public static void resetManualUploadRoutes(Context context) {
        ManualUploadRoutePersist persistStorage;
        persistStorage = ManualUploadRoutePersist.getInstance(context);
        persistStorage.setDeviceType(NasType.getDefault());
        persistStorage.setAccessToken("");
        persistStorage.setDeviceURL("");
        persistStorage.setRouteType(RouteType.NO_ROUTE);
        persistStorage.setRouteScanTime(0);
        persistStorage.setLocalSsid("");
        persistStorage.setRouteLocal("");
        persistStorage.setRoutePf("");
        persistStorage.setRouteProxy("");
    }

    public static boolean getNewRoutes(UploadParams uploadParams, RouteSelection routeSelect) {
        // The scan time is reset to 0 before the route is asked for again. Returns true when a
        // route was found, so that callers retry with it.
        routeSelect.getRoutePersist().setRouteScanTime(0);
        return (routeSelect.getRoute(uploadParams) != RouteType.NO_ROUTE);
    }

    /**
     * Exchanges the stored refresh token for an access token, using the auth URL and client id
     * from BackupSettings. An empty or null result is logged, reported to analytics, then thrown
     * as IllegalStateException, leaving the stored token unchanged. Only a non-empty token is
     * persisted.
     */
    public static void refreshToken(UploadParams uploadParams, MyCloudAuthentication authentication, Context context, RoutePersist persistStorage) {
        String newToken = authentication.getTokenUsingRefreshToken(BackupSettings.getAuthUrl(context),
                BackupSettings.getClientId(context),
                BackupSettings.getRefreshToken(context));
        if (TextUtils.isEmpty(newToken)) {
            String errorTextToken = "Auth Server is not available to update token, upload job is removed from queue for later processing";
            Timber.w(errorTextToken);
            AnalyticsUtil.sendAnalyticsLog(context, "ANDROID_A: ERROR", errorTextToken,
                    uploadParams.getCorid(), uploadParams.getSessionId(), uploadParams.getSessionCount(), uploadParams.isAutoUpload(), uploadParams.getNasType());
            throw new IllegalStateException("Auth Server is not available to update token");
        } else {
            persistStorage.setAccessToken(newToken);
        }
    }

    /**
     * Returns 0 for a missing file, since File.length does.
     */
    public static long getFileSize(String fileurl) {

        File file = new File(fileurl);
        return file.length();
    }

    /**
     * A missing file is ignored silently. A failed delete is only logged, never thrown.
     */
    public static void deleteFile(String uri) {
        File videoPath = new File(uri);
        if (videoPath.exists()) {
            if (!videoPath.delete()) {
                Timber.e("Util.deleteFile failed: Unable to delete " + uri);
            }
        }
    }

    /**
     * Takes the frame chosen by getFrameAtTime() with no arguments. A null frame is returned as
     * null, without scaling.
     */
    public static Bitmap createVideoThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        Bitmap bitmap = retriever.getFrameAtTime();
        if (bitmap != null) {
            bitmap = resizeThumbnail(bitmap, THUMB_MAX_WIDTH, THUMB_MAX_HEIGHT);
        }
        return bitmap;
    }

    /**
     * With a max ratio above 1, the height is pinned to maxHeight and the width follows the image
     * ratio, so small images are scaled up too. With 1920x1080 bounds: 4000x3000 (ratio 1.333)
     * gives 1440x1080, 640x480 also gives 1440x1080, and portrait 1080x1920 (0.5625) gives
     * 607x1080.
     */
    private static Bitmap resizeThumbnail(Bitmap image, int maxWidth, int maxHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        float ratioBitmap = (float) width / (float) height;
        float ratioMax = (float) maxWidth / (float) maxHeight;

        int finalWidth = maxWidth;
        int finalHeight = maxHeight;
        // The else branch is reached only when the bounds are square or portrait; it pins the
        // width instead.
        if (ratioMax > 1) {
            finalWidth = (int) ((float) maxHeight * ratioBitmap);
        } else {
            finalHeight = (int) ((float) maxWidth / ratioBitmap);
        }
        image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
        return image;
    }

    public static Date parseDateTime(String dateString) {
        Date date = null;
        // Formats are tried in order and the first successful parse wins; null is returned if none
        // match. 'Z' is a quoted literal, so every format is parsed in the device's default time
        // zone. The last format is the EXIF style, with colons in the date part.
        List<String> formatStrings = Arrays.asList("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy:MM:dd HH:mm:ss");
        for (String formatString : formatStrings) {
            try {
                return new SimpleDateFormat(formatString).parse(dateString);
            } catch (ParseException e) {
                // Don't do anything here
            }
        }
        return date;
    }

    /**
     * Returns epoch milliseconds from Date.getTime, unlike the seconds used for CameraFile dates,
     * and 0 on any failure. A missing DATETIME tag makes getAttribute return null. The isEmpty
     * call then throws, which is caught and logged, so the result is 0.
     */
    public static long readExifDate(String fileUri) {
        long epoch = 0;
        try {

            ExifInterface exif = new ExifInterface(fileUri);
            String formattedDate = exif.getAttribute(ExifInterface.TAG_DATETIME);

            if (!formattedDate.isEmpty()) {
                Date date = parseDateTime(formattedDate);
                if (date != null) {
                    epoch = date.getTime();
                }
            }
        } catch (final Exception e) {
            Timber.e("Util.readExifDate failed: Unable to read EXIF data from " + fileUri);
        }

        return epoch;
    }
}
