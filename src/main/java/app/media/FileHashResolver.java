/*
 * Resolves media files by content hash for a React Native promise and computes SHA-256 hex digests
 * of streams. getFileByHash requests media-read permissions. The permission callback either
 * rejects the promise or runs resolvePathByHash, which returns the first path stored in
 * UploadLogStore for the hash that still matches a MediaStore row and drops stale paths from the
 * store. Two version checks stand apart from that flow.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.camera.FileHashUtils;
import com.facebook.react.bridge.Promise;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import storage.UploadLogStore;

import kotlin.io.CloseableKt;

public final class FileHashResolver {
    public static final FileHashResolver INSTANCE = new FileHashResolver();

    private FileHashResolver() {
    }

    /**
     * Appends contentUri to the external video or image collection and returns that full URI
     * string, not the display name, when the query has at least one row. It returns null for no
     * row, a null cursor or a thrown exception, and the finally block closes the cursor in every
     * case.
     */
    private final String queryDisplayName(Context context, String contentUri, boolean isVideo) {
        Uri baseUri;
        if (isVideo) {
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Uri uri = Uri.withAppendedPath(baseUri, contentUri);
        Cursor cursor = null;
        String result = null;
        try {
            String[] projection = {"_display_name"};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = uri.toString();
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private final String findCachedFilePath(Context context, String fileHash, boolean isVideo) {
        UploadLogStore uploadLogStore = UploadLogStore.Companion.getInstance(context);
        List<String> pendingPaths = uploadLogStore.getPendingPaths(fileHash);
        if (pendingPaths == null || pendingPaths.isEmpty()) {
            return null;
        }
        // Removals go to a copy so the iterator over pendingPaths stays valid while stale entries
        // are dropped.
        List<String> mutablePaths = new ArrayList<>(pendingPaths);
        Iterator<String> it = pendingPaths.iterator();
        boolean didCleanup = false;
        String foundUri = "";
        // Stops at the first path that resolves, so later paths are neither checked nor removed.
        // Example: for [a, b, c] where only b resolves, a is removed, b is returned and c stays.
        while (true) {
            if (it.hasNext()) {
                String path = it.next();
                foundUri = queryDisplayName(context, path, isVideo);
                if (foundUri != null) {
                    break;
                }
                mutablePaths.remove(path);
                didCleanup = true;
            } else {
                break;
            }
        }
        // The store is rewritten only when some path failed, so if every path failed it receives
        // an empty list.
        if (didCleanup) {
            uploadLogStore.updatePendingPaths(fileHash, mutablePaths);
        }
        if (foundUri != null && foundUri.length() > 0) {
            return foundUri;
        }
        return null;
    }

    /**
     * Result type -1 rejects with PERMISSION_DENIED and 0 runs the hash lookup; any other value
     * does nothing here. The callback always returns false.
     */
    private static final boolean onPermissionResult(Promise promise, Context context, String fileHash, boolean isVideo, int resultType, String[] permissions, int[] results) {
        if (resultType == -1) {
            promise.reject("PERMISSION_DENIED", "");
        } else if (resultType == 0) {
            INSTANCE.resolvePathByHash(context, fileHash, isVideo, promise);
        }
        return false;
    }

    private final void resolvePathByHash(Context context, String fileHash, boolean isVideo, Promise promise) {
        String filePath = findCachedFilePath(context, fileHash, isVideo);
        if (filePath == null) {
            promise.reject("Can't find file by hash", "");
        } else {
            promise.resolve(filePath);
        }
    }

    public final String hashFromUri(Context context, String fileURL) throws IOException {
        // Closing the stream is left to computeSha256, which closes it once it has been read.
        InputStream stream = context.getContentResolver().openInputStream(Uri.parse(fileURL));
        if (stream == null) {
            return null;
        }
        return computeSha256(stream);
    }

    public final String computeSha256(InputStream inputStream) throws IOException {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
        }
        // If no SHA-256 provider exists, digest stays null and the method returns null instead of
        // throwing.
        if (digest == null) {
            return null;
        }
        // Reads up to 8 MiB per call, and wraps the stream in a BufferedInputStream only when it
        // is not one already.
        byte[] buffer = new byte[8388608];
        InputStream stream = inputStream instanceof BufferedInputStream ? (BufferedInputStream) inputStream : new BufferedInputStream(inputStream, 8192);
        try {
            while (true) {
                int n = stream.read(buffer);
                if (n == -1) {
                    break;
                }
                digest.update(buffer, 0, n);
            }
        } catch (Throwable error) {
            // On any read failure the stream is closed, a failure while closing is attached to the
            // original error as suppressed, and the original error is rethrown.
            try {
                throw error;
            } catch (Throwable rethrown) {
                CloseableKt.closeFinally(stream, error);
                throw rethrown;
            }
        }
        CloseableKt.closeFinally(stream, null);
        byte[] sha256Digest = digest.digest();
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string; %02x formats a byte's unsigned value, so -1 becomes ff.
        StringBuilder sb = new StringBuilder();
        for (byte b : sha256Digest) {
            String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
            sb.append(hex);
        }
        return sb.toString();
    }

    public final void getFileByHash(final Context context, final String fileHash, final boolean isVideo, final Promise promise) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // API 33 and later request the separate READ_MEDIA_IMAGES and READ_MEDIA_VIDEO
        // permissions; older versions request READ_EXTERNAL_STORAGE.
        String[] permissions = sdkVersion > 32 ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        // The promise is settled later by onPermissionResult, not by this method.
        Util.INSTANCE.requestPermissions(context, CollectionsKt.listOf(Arrays.copyOf(permissions, permissions.length)),
                (resultType, grantedPermissions, grantResults) -> onPermissionResult(promise, context, fileHash, isVideo, resultType, grantedPermissions, grantResults));
    }

    public final boolean isDeviceVersionAtLeast(String deviceApiVersion) {
        // An empty string returns false. Any other input must look like major.minor.patch-build
        // with numeric parts, or the list lookups or parseInt throw.
        int length = deviceApiVersion.length();
        if (length == 0) {
            return false;
        }
        List versionParts = StringsKt.split(deviceApiVersion, new String[]{"-"}, false, 0);
        List parts = StringsKt.split((CharSequence) versionParts.get(0), new String[]{"."}, false, 0);
        // Minor and patch are padded to three digits, e.g. 2 becomes 002, and the build to four.
        // With parts 1, 2, 3 and build 45 the number is 10020030045.
        String formattedMinorVersion = String.format("%03d", Arrays.copyOf(new Object[]{Integer.valueOf(Integer.parseInt((String) parts.get(1)))}, 1));
        String formattedPatchVersion = String.format("%03d", Arrays.copyOf(new Object[]{Integer.valueOf(Integer.parseInt((String) parts.get(2)))}, 1));
        String buildNumber = String.format("%04d", Integer.parseInt((String) versionParts.get(1)));
        // Major, zero-padded minor and patch, and build number read as one number
        long deviceVersion = Long.parseLong(((String) parts.get(0)) + formattedMinorVersion + formattedPatchVersion + buildNumber);
        // The threshold is written in the same padded layout, so a plain numeric comparison orders
        // the versions.
        return deviceVersion >= 20100001788L;
    }

    /**
     * The same rule as FileHashUtils.isVersionCompatible: a non-empty apiVersion always
     * returns true; otherwise minVersion's parts are compared in order with 5.10.0-0, and a null or
     * empty minVersion gives false.
     */
    public final boolean isMinimumVersionMet(String minVersion, String apiVersion) {
        return FileHashUtils.INSTANCE.isVersionCompatible(minVersion, apiVersion);
    }
}
