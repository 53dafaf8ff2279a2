/*
 * Each provider instance keeps its rows in an in-memory SQLite table created in onCreate, so every
 * install starts empty and the rows last only as long as that provider.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's media provider (MediaStore) and media scanner, which Robolectric
 * lacks: one table of files in SQLite, queried with the caller's own selection, sort and limit,
 * rows inserted by apps (placed under their RELATIVE_PATH on shared storage) and by the scanner,
 * and each row's file opened for reading and writing. {@link #install()} registers it;
 * {@link Scanner} (in robolectric.properties) runs MediaScannerConnection.scanFile through it.
 */
public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a new, empty media provider for this test or run. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER DEFAULT 0, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** The media type a collection URI (images, video, audio) stands for, or -1 for all files. */
    private static int collectionType(Uri uri) {
        List<String> path = uri.getPathSegments();
        String collection = path.size() > 1 ? path.get(1) : "";
        switch (collection) {
            case "images": return FileColumns.MEDIA_TYPE_IMAGE;
            case "video": return FileColumns.MEDIA_TYPE_VIDEO;
            case "audio": return FileColumns.MEDIA_TYPE_AUDIO;
            default: return -1;
        }
    }

    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder("(" + (selection == null || selection.isEmpty() ? "1" : selection) + ")");
        int type = collectionType(uri);
        if (type >= 0) where.append(" AND media_type = ").append(type);
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) where.append(" AND _id = ").append(last);
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        args = args == null ? Bundle.EMPTY : args;
        String sort = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String[] columns = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (sort == null && columns != null) {
            boolean descending = args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION)
                    == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
            sort = String.join(", ", columns) + (descending ? " DESC" : " ASC");
        }
        String limit = args.containsKey(ContentResolver.QUERY_ARG_LIMIT)
                ? String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)) : null;
        return db.query("files", projection, where(uri, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null, sort, limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A sort order may end in "LIMIT n", as callers before Android 11 write it.
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (!values.containsKey(FileColumns.DATA)) {
            File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(FileColumns.RELATIVE_PATH));
            values.put(FileColumns.DATA, new File(dir, values.getAsString(FileColumns.DISPLAY_NAME)).getPath());
        }
        File file = new File(values.getAsString(FileColumns.DATA));
        String mime = values.getAsString(FileColumns.MIME_TYPE);
        if (mime == null) {
            String name = file.getName();
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            values.put(FileColumns.MIME_TYPE, mime);
        }
        int type = collectionType(uri);
        if (type < 0) {
            type = mime == null ? FileColumns.MEDIA_TYPE_NONE : mime.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE
                    : mime.startsWith("video/") ? FileColumns.MEDIA_TYPE_VIDEO
                    : mime.startsWith("audio/") ? FileColumns.MEDIA_TYPE_AUDIO : FileColumns.MEDIA_TYPE_NONE;
        }
        if (!values.containsKey(FileColumns.MEDIA_TYPE)) values.put(FileColumns.MEDIA_TYPE, type);
        orDefault(values, FileColumns.DISPLAY_NAME, file.getName());
        File parent = file.getParentFile();
        orDefault(values, FileColumns.BUCKET_ID, String.valueOf(parent.getPath().toLowerCase().hashCode()));
        orDefault(values, FileColumns.BUCKET_DISPLAY_NAME, parent.getName());
        long now = System.currentTimeMillis() / 1000;
        orDefault(values, FileColumns.DATE_ADDED, now);
        orDefault(values, FileColumns.DATE_MODIFIED, file.exists() ? file.lastModified() / 1000 : now);
        orDefault(values, FileColumns.SIZE, file.length());
        // A file that carries no date of its own was taken when it was last written.
        orDefault(values, FileColumns.DATE_TAKEN, values.getAsLong(FileColumns.DATE_MODIFIED) * 1000);
        long id = db.insertOrThrow("files", null, values);
        return uriOf(id, values.getAsInteger(FileColumns.MEDIA_TYPE));
    }

    private static void orDefault(ContentValues values, String key, Object value) {
        if (!values.containsKey(key)) values.putObject(key, value);
    }

    static Uri uriOf(long id, int mediaType) {
        Uri collection = mediaType == FileColumns.MEDIA_TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mediaType == FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : mediaType == FileColumns.MEDIA_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        return ContentUris.withAppendedId(collection, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only rows are removed here; the file named by _data stays on disk, whereas the platform
        // media provider also deletes the file behind each row it deletes.
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // For a collection URI this returns the MIME type of the first matching row, or null when
        // no row matches, whereas the platform provider returns a directory type for its
        // collections.
        try (Cursor c = query(uri, new String[] {FileColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {FileColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The scanner's entry: adds or refreshes the row of a file, or of each file below a folder. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name is ignored, so any call scans the path in arg, whereas the platform
        // provider dispatches on the method name and rejects names it does not know.
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        return out;
    }

    private Uri scan(File file) {
        if (!file.exists()) return null;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) scan(child);
            return MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }
        String[] path = {file.getPath()};
        try (Cursor c = db.query("files", new String[] {"_id", "media_type"}, "_data = ?", path, null, null, null)) {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
                values.put(FileColumns.SIZE, file.length());
                db.update("files", values, "_data = ?", path);
                return uriOf(c.getLong(0), c.getInt(1));
            }
        }
        ContentValues values = new ContentValues();
        values.put(FileColumns.DATA, file.getPath());
        return insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
    }

    /** The media scanner: each path is scanned by the media provider, then reported. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path is scanned and the callback runs on the calling thread before scanFile
            // returns, whereas the platform scanner works asynchronously and reports each result
            // later.
            for (String path : paths) {
                Bundle out = context.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", path, null);
                Uri uri = out == null ? null : out.getParcelable(Intent.EXTRA_STREAM, Uri.class);
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        }
    }
}
