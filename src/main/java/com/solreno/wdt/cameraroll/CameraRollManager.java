/*
 * Exposes a React Native module that reads images and videos from the device media store, saves
 * files into shared storage, scans files into the gallery, opens documents in external office apps
 * and reports whether a HEIC-capable encoder exists. Media queries run in GuardedAsyncTask
 * subclasses on the AsyncTask thread pool. GetPhotosTask builds a filtered, date-sorted and
 * limited query whose cursor the static helpers putAssets and putPageInfo turn into one page plus
 * a cursor for the next request. GetAlbumsTask hands every media row to putAlbums, which groups
 * rows by bucket. getAlbums first scans each storage root and starts its task only after all scan
 * callbacks arrive. Every result reaches JavaScript through the Promise passed in.
 */
package com.solreno.wdt.cameraroll;

import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

import app.camera.StorageUtils2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.GuardedAsyncTask;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import annotations.ModuleName;
import imaging.ImagePipelineProvider;
import logging.Logger;
import mime.MimeTypeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The module name returned by getName is the one JavaScript uses to look this module up.
 */
@ModuleName(name = "CameraRoll")
class CameraRollManager extends ReactContextBaseJavaModule {

  /**
   * Error codes go in the first argument of promise.reject, so callers can tell load, permission
   * and save failures apart.
   */
  private static final String ERROR_UNABLE_TO_LOAD = "E_UNABLE_TO_LOAD";
  private static final String ERROR_UNABLE_TO_LOAD_PERMISSION = "E_UNABLE_TO_LOAD_PERMISSION";
  private static final String ERROR_UNABLE_TO_SAVE = "E_UNABLE_TO_SAVE";

  /**
   * Columns fetched by every Files query; the helpers look indexes up by name, so order is free,
   * but each column they read must be listed here.
   */
  private static final String[] FILES_PROJECTION = {
    Files.FileColumns._ID,
    Files.FileColumns.DATE_TAKEN,
    Files.FileColumns.DATE_MODIFIED,
    Files.FileColumns.MIME_TYPE,
    Files.FileColumns.MEDIA_TYPE,
    Files.FileColumns.DISPLAY_NAME,
    Files.FileColumns.BUCKET_ID,
    Files.FileColumns.BUCKET_DISPLAY_NAME
  };

  /**
   * Selection fragments with placeholders; each task appends the matching argument to its argument
   * list in the same order as the fragment.
   */
  private static final String SELECTION_BUCKET = Files.FileColumns.BUCKET_ID + " = ?";
  /**
   * Uses <= so a request passing a previous end_cursor also gets rows whose timestamp equals that
   * value.
   */
  private static final String SELECTION_DATE_MODIFIED = Files.FileColumns.DATE_MODIFIED + " <= ?";
  /**
   * Limits Files rows to images and videos; the media type constants are inlined as numbers, so no
   * arguments are needed.
   */
  private static final String
      SELECTION_IS_MEDIA =
      "(" + Files.FileColumns.MEDIA_TYPE + "=" + MEDIA_TYPE_IMAGE + " OR " + Files.FileColumns.MEDIA_TYPE
          + "=" + MEDIA_TYPE_VIDEO + ")";

  /**
   * Serves as id, title and albumsMap key of the synthetic album holding every asset in putAlbums.
   */
  private static final String ALL_FILES_ALBUM_ID = "";

  /**
   * Unbounded queue for threadPool; with it a ThreadPoolExecutor keeps to its five core threads
   * and later tasks wait here instead of growing the pool toward ten.
   */
  private static final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
  /**
   * Used only by scanFile.
   */
  private static final ThreadPoolExecutor
      threadPool =
      new ThreadPoolExecutor(5, 10, 5000, TimeUnit.MILLISECONDS, taskQueue);

  /**
   * openURL appends the target package name to this base to open the store page when no app
   * handles the intent.
   */
  private static final String PLAY_MARKET_URL = "https://play.google.com/store/apps/details?id=";
  /**
   * These keys are used both in the plain maps built by putAlbums and in the WritableMaps sent to
   * JavaScript.
   */
  private static final String ASSET_COUNT_KEY= "assetCount";
  private static final String ID_KEY = "id";
  private static final String TITLE_KEY = "title";
  private static final String PREVIEW_ASSETS_KEY = "previewAssets";
  private static final String DEFAULT_ASSET_KEY = "defaultAsset";
  /**
   * Substrings searched for in lowercased codec names by canEncodeHeic.
   */
  public static final String MIMETYPE_HEVC = ".hevc";
  public static final String MIMETYPE_HEIC = ".heic";

  CameraRollManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "CameraRoll";
  }

  /**
   * Queries fetch limit + 1 rows, so a count above limit means another page exists. Example: limit
   * 20 and 21 rows gives has_next_page true, moves to row 19 (the last asset returned) and sends
   * its DATE_MODIFIED as end_cursor, which the caller passes back as "after". With 20 rows or
   * fewer only has_next_page false is written. The cursor is repositioned here, so its position
   * after putAssets does not matter.
   */
  private static void putPageInfo(Cursor media, WritableMap response, int limit) {
    WritableMap pageInfo = new WritableNativeMap();
    pageInfo.putBoolean("has_next_page", limit < media.getCount());
    if (limit < media.getCount()) {
      media.moveToPosition(limit - 1);
      pageInfo.putString(
          "end_cursor",
          media.getString(media.getColumnIndex(Files.FileColumns.DATE_MODIFIED))
      );
    }
    response.putMap("page_info", pageInfo);
  }

  /**
   * Sets asset info from MediaStore to a WritableMap
   */
  private static WritableMap putAsset(
      Cursor media,
      boolean isVideo,
      int idIndex,
      int timeIndex,
      int displayNameIndex) {
    // Reads whatever row the caller positioned the cursor on, using column indexes resolved once
    // per cursor. creationDate takes the column timeIndex points to: DATE_MODIFIED from putAssets,
    // DATE_TAKEN from putAlbums.
    WritableMap asset = new WritableNativeMap();
    String id = media.getString(idIndex);
    asset.putString("id", id);
    asset.putString("uri", StorageUtils2.getMediaUri(id, isVideo));
    asset.putString("mediaType", isVideo ? "video" : "photo");
    // The long is widened to a double, which stays exact for values below 2^53.
    asset.putDouble("creationDate", media.getLong(timeIndex));
    asset.putString("fileName", media.getString(displayNameIndex));
    return asset;
  }

  /**
   * Wraps the current row in a one-element array under the given key, replacing any earlier value;
   * putAlbums checks for null first, so each key is filled once per album.
   */
  private static void putAssetToAlbum(
      String type,
      Map<String, Object> albumMap,
      Cursor media,
      boolean isVideo,
      int idIndex,
      int timeIndex,
      int displayNameIndex) {
    WritableArray assets = new WritableNativeArray();
    assets.pushMap(putAsset(media, isVideo, idIndex, timeIndex, displayNameIndex));
    albumMap.put(type, assets);
  }

  /**
   * Emits rows from the first until limit rows or the end of the cursor, so the extra row fetched
   * for paging is never sent. Example: limit 2 over 3 rows gives two assets.
   */
  private static void putAssets(Cursor media, WritableMap response, int limit) {
    WritableArray assets = new WritableNativeArray();
    media.moveToFirst();

    int idIndex = media.getColumnIndex(MediaStore.Files.FileColumns._ID);
    int mediaTypeIndex = media.getColumnIndex(Files.FileColumns.MEDIA_TYPE);
    int timeIndex = media.getColumnIndex(Files.FileColumns.DATE_MODIFIED);
    int displayNameIndex = media.getColumnIndex(Files.FileColumns.DISPLAY_NAME);

    int idx = 0;
    // On an empty cursor moveToFirst fails, isAfterLast is true, the loop never runs and "assets"
    // is an empty array.
    while (idx < limit && !media.isAfterLast()) {
      assets.pushMap(putAsset(
          media,
          media.getInt(mediaTypeIndex) == MEDIA_TYPE_VIDEO,
          idIndex,
          timeIndex,
          displayNameIndex));
      media.moveToNext();
      idx++;
    }

    response.putArray("assets", assets);
  }

  /**
   * Single pass over a cursor sorted by DATE_TAKEN descending: the first row seen for a bucket,
   * its newest, becomes that bucket's default asset, and its first photo becomes its preview.
   */
  private static void putAlbums(Cursor albums, WritableMap response) {
    WritableArray albumList = new WritableNativeArray();

    int albumIdIndex = albums.getColumnIndex(Files.FileColumns.BUCKET_ID);
    int titleIndex = albums.getColumnIndex(Files.FileColumns.BUCKET_DISPLAY_NAME);
    int idIndex = albums.getColumnIndex(MediaStore.Files.FileColumns._ID);
    int mediaTypeIndex = albums.getColumnIndex(Files.FileColumns.MEDIA_TYPE);
    int timeIndex = albums.getColumnIndex(Files.FileColumns.DATE_TAKEN);
    int displayNameIndex = albums.getColumnIndex(Files.FileColumns.DISPLAY_NAME);

    // Plain maps hold the nodes while counts and assets change during the pass; they become
    // WritableMaps only at the end. HashMap iteration order sets the order of the output list, so
    // it is not defined.
    Map<String, Map<String, Object>> albumsMap = new HashMap<>();

    // An empty cursor produces no album at all, not even the all-assets one.
    if (albums.moveToFirst()) {
      int totalItems = albums.getCount();

      // Adding album with all assets (previews and default asset might be empty)
      Map<String, Object> allAssetsNode = new HashMap<>();
      allAssetsNode.put(ID_KEY, ALL_FILES_ALBUM_ID);
      allAssetsNode.put(TITLE_KEY, ALL_FILES_ALBUM_ID);
      // The all-assets count is the row count itself; the loop below never increments it.
      allAssetsNode.put(ASSET_COUNT_KEY, totalItems);
      allAssetsNode.put(PREVIEW_ASSETS_KEY, null);
      allAssetsNode.put(DEFAULT_ASSET_KEY, null);
      albumsMap.put(ALL_FILES_ALBUM_ID, allAssetsNode);

      // The loop is bounded by the count and advances with moveToNext at its end, so each row is
      // visited once.
      for (int i = 0; i < totalItems; i++) {
        boolean isVideo = albums.getInt(mediaTypeIndex) == MEDIA_TYPE_VIDEO;

        // Getting current asset album info
        String id = albums.getString(albumIdIndex);
        Map<String, Object> albumNode = albumsMap.get(id);

        // Creating a new node in map with new album (bucket) id
        if (albumNode == null) {
          albumNode = new HashMap<>();
          albumNode.put(ID_KEY, id);
          albumNode.put(TITLE_KEY, albums.getString(titleIndex));
          albumNode.put(ASSET_COUNT_KEY, 0);
          albumNode.put(PREVIEW_ASSETS_KEY, null);

          // Set default asset only to new albums
          putAssetToAlbum(DEFAULT_ASSET_KEY, albumNode, albums, isVideo, idIndex, timeIndex, displayNameIndex);

          albumsMap.put(id, albumNode);
        }

        // Set default asset of the all-assets album only if it has none yet
        if (allAssetsNode.get(DEFAULT_ASSET_KEY) == null) {
          putAssetToAlbum(DEFAULT_ASSET_KEY, allAssetsNode, albums, isVideo, idIndex, timeIndex, displayNameIndex);
        }

        // Set preview images only to photos
        if (!isVideo) {
          // Setting preview images for the all-assets album
          if (allAssetsNode.get(PREVIEW_ASSETS_KEY) == null) {
            putAssetToAlbum(PREVIEW_ASSETS_KEY, allAssetsNode, albums, isVideo, idIndex, timeIndex, displayNameIndex);
          }

          // Setting preview images for current section
          if (albumNode.get(PREVIEW_ASSETS_KEY) == null) {
            putAssetToAlbum(PREVIEW_ASSETS_KEY, albumNode, albums, isVideo, idIndex, timeIndex, displayNameIndex);
            albumsMap.put(id, albumNode);
          }
        }

        // Getting current albums count, adding to map +1;
        int albumCount = (int) albumNode.get(ASSET_COUNT_KEY);
        albumCount++;
        albumNode.put(ASSET_COUNT_KEY, albumCount);

        albums.moveToNext();
      }

      // defaultAsset is not sent as its own key; it only stands in for previewAssets when an album
      // has no photo.
      for (Map<String, Object> albumNode : albumsMap.values()) {
        WritableMap album = new WritableNativeMap();

        album.putString(ID_KEY, (String) albumNode.get(ID_KEY));
        album.putString(TITLE_KEY, (String) albumNode.get(TITLE_KEY));
        album.putInt(ASSET_COUNT_KEY, (int) albumNode.get(ASSET_COUNT_KEY));
        Object previewAssets = albumNode.get(PREVIEW_ASSETS_KEY);
        if (previewAssets != null) {
          album.putArray(PREVIEW_ASSETS_KEY, (WritableArray) previewAssets);
        } else {
          album.putArray(PREVIEW_ASSETS_KEY, (WritableArray) albumNode.get(DEFAULT_ASSET_KEY));
        }

        albumList.pushMap(album);
      }
    }

    response.putArray("albums", albumList);
  }

  @ReactMethod
  public void clearDiskCaches() {
    // Delegates to the image pipeline returned by ImagePipelineProvider.
    ImagePipelineProvider.getImagePipeline().clearDiskCaches();
  }

  @ReactMethod
  public void getAlbums(ReadableMap params, final Promise promise) {
    Context context = this.getReactApplicationContext();
    // Storage roots come from StorageUtils2; a null or empty list rejects the promise at once.
    List<String> roots = StorageUtils2.getExternalStorageRoots(context);

    if (roots == null || roots.size() == 0) {
      promise.reject(new Throwable("getAlbums failed with error: No phone folders found"));
    } else {
      List<String> paths = new ArrayList<>();
      List<String> mimes = new ArrayList<>();
      for(String root: roots) {
        paths.add(root);
        paths.add(root);
        mimes.add("image/*");
        mimes.add("video/*");
      }
      final String[] roots_array = paths.toArray(new String[0]);
      final String[] mimes_array = mimes.toArray(new String[0]);
      // A one-element array lets the lambda change the counter. The callback runs once per listed
      // path, so the album task starts on the last callback: with two roots, on the fourth.
      final int[] count = {0};
      MediaScannerConnection.scanFile(this.getReactApplicationContext(),
              roots_array, mimes_array,
              (path, uri) -> {
                ++count[0];
                if (count[0] == roots_array.length) {
                  // Initialize task with callback after media scanning ends
                  new GetAlbumsTask(
                          this.getReactApplicationContext(),
                          promise)
                          .executeOnExecutor(
                                  AsyncTask.THREAD_POOL_EXECUTOR);
                }
              });
    }
  }

  @ReactMethod
  public void getPhotos(final ReadableMap params, final Promise promise) {
    // after is the end_cursor of a previous page; albumId filters by bucket; mimeTypes filters by
    // exact MIME type.
    int first = params.getInt("first");
    String after = params.hasKey("after") ? params.getString("after") : null;
    String albumId = params.hasKey("albumId") ? params.getString("albumId") : null;
    ReadableArray mimeTypes = params.hasKey("mimeTypes")
        ? params.getArray("mimeTypes")
        : null;

    new GetPhotosTask(
        this.getReactApplicationContext(),
        first,
        after,
        albumId,
        mimeTypes,
        promise)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @ReactMethod
  public void saveToCameraRoll(String uriString, String mimeType, Promise promise) {
    new SaveToCameraRollTask(
        this.getReactApplicationContext(),
        Uri.parse(uriString),
        mimeType,
        promise)
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

 @ReactMethod
 public void openURL(String item, String path, final Promise promise) {
   // item picks the target app through getOfficeData; path is a local file path.
   ReactApplicationContext ctx = this.getReactApplicationContext();

   Pair<String, String> data = getOfficeData(item);

   Uri url = android.os.Build.VERSION.SDK_INT == 29 ?
           Uri.parse(data.first + ":ofe|u|file://" + path)
           : FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", new File(path));

   Intent intent = new Intent(Intent.ACTION_VIEW);
   intent.setData(url);

   // These grants let the receiving app read and write the content URI for this intent.
   intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
   intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

   // Binding the intent to one package makes startActivity throw ActivityNotFoundException when
   // that app is absent, which leads to its store page.
   intent.setPackage(data.second);
   Activity activity = ctx.getCurrentActivity();
   // With no current activity nothing is opened, yet the promise still resolves with null.
   if (activity != null) {
     try {
       activity.startActivity(intent);
     } catch (ActivityNotFoundException e) {
       activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_MARKET_URL + data.second)));
     }
   }

   promise.resolve(null);
 }

 /**
  * Maps "word", "excel" and "powerpoint" to a URI scheme and a package name; any other value gets
  * the word pair.
  */
 private Pair<String, String> getOfficeData(String path) {
   switch (path) {
     case "word":
       return new Pair<>("ms-word", "com.microsoft.office.word");
     case "excel":
       return new Pair<>("ms-excel", "com.microsoft.office.excel");
     case "powerpoint":
       return new Pair<>("ms-powerpoint", "com.microsoft.office.powerpoint");
     default:
       return new Pair<>("ms-word", "com.microsoft.office.word");
   }
 }

  @ReactMethod
  public void canEncodeHeic(final Promise promise) {
    // Checks REGULAR_CODECS encoders only, resolving true at the first whose lowercased name
    // contains ".heic" or ".hevc", or that lists the Android HEIC image type; it resolves false if
    // none match.
    MediaCodecInfo[] codecInfos =
        new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();

    for (MediaCodecInfo info :
        codecInfos) {
      if (info.isEncoder()) {
        if (info.getName().toLowerCase().contains(MIMETYPE_HEIC) || info.getName().toLowerCase()
            .contains(MIMETYPE_HEVC)) {
          promise.resolve(true);
          return;
        }

        for (String t :
            info.getSupportedTypes()) {
          if (t.equalsIgnoreCase(MediaFormat.MIMETYPE_IMAGE_ANDROID_HEIC)) {
            promise.resolve(true);
            return;
          }
        }
      }
    }

    promise.resolve(false);
  }

  @ReactMethod
  public void scanFile(ReadableArray http_files, final Promise promise) {
    ReactContext context = this.getReactApplicationContext();
    // Runs on threadPool rather than the calling thread.
    threadPool.execute(() -> {
      int len = http_files.size();
      String[] paths = new String[len];
      String[] types = new String[len];
      // Entries that are null or lack "path" leave null at their index in both arrays; a missing
      // "mime" leaves a null type.
      for (int i = 0; i < len; ++i) {
        ReadableMap map = http_files.getMap(i);
        if (map != null && map.hasKey("path")) {
          paths[i] = map.getString("path");
          if (map.hasKey("mime")) {
            types[i] = map.getString("mime");
          } else {
            types[i] = null;
          }
        }
      }
      try {
        MediaScannerConnection
            .scanFile(context, paths, types, (path, uri) -> {
              if (uri != null) {
                promise.resolve(uri.toString());
              } else {
                promise.reject(ERROR_UNABLE_TO_SAVE, "Could not scan file");
              }
            });
      } catch (Exception e) {
        // An exception thrown while starting the scan rejects with its localized message.
        promise.reject("", e.getLocalizedMessage());
      }

    });

  }

 /**
  * Runs one paged media query; the context is held weakly so a pending task does not keep it
  * alive, and the context's exception handler goes to GuardedAsyncTask.
  */
 private static class GetPhotosTask extends GuardedAsyncTask<Void, Void> {

  private final WeakReference<Context> contextRef;
  private final int limit;
  private final String after;
  private final String albumId;
  private final ReadableArray mimeTypes;
  private final Promise promise;

  private GetPhotosTask(
      ReactContext context,
      int limit,
      String after,
      String albumId,
      ReadableArray mimeTypes,
      Promise promise) {
   super(context.getExceptionHandler());
   contextRef = new WeakReference<>(context);
   this.limit = limit;
   this.after = after;
   this.albumId = albumId;
   this.mimeTypes = mimeTypes;
   this.promise = promise;
  }

  /**
   * Passes selection, arguments, a limit of limit + 1 and a descending DATE_MODIFIED sort as
   * query-argument Bundle entries; used on API 30 and up.
   */
  private Cursor queryWithBundle(
      ContentResolver resolver,
      Uri uri,
      String selection,
      List<String> selectionArgs) {
   Bundle params = new Bundle();
   params.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
   params.putStringArray(
       ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
       selectionArgs.toArray(new String[]{}));
   // Set limit
   params.putInt(ContentResolver.QUERY_ARG_LIMIT, limit + 1);
   // Set sort order
   params.putStringArray(
       ContentResolver.QUERY_ARG_SORT_COLUMNS,
       new String[]{MediaStore.Files.FileColumns.DATE_MODIFIED});
   params.putInt(
       ContentResolver.QUERY_ARG_SORT_DIRECTION,
       ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
   return resolver.query(uri, FILES_PROJECTION, params, null);
  }

  private Cursor queryWithSortOrder(
      ContentResolver resolver,
      Uri uri,
      String selection,
      List<String> selectionArgs) {
      // Same query for older versions, with the limit appended to the sort order: limit 20 gives
      // "date_modified DESC LIMIT 21".
      return resolver.query(uri, FILES_PROJECTION, selection, selectionArgs.toArray(new String[]{}), "date_modified DESC LIMIT " + (limit + 1));

  }

  @Override
  protected void doInBackgroundGuarded(Void... params) {
   WritableMap response = new WritableNativeMap();
   Context context = contextRef.get();
   ContentResolver resolver = context.getContentResolver();

   // Starting with "1" lets every filter be appended as " AND ..." without tracking whether it is
   // the first.
   StringBuilder selection = new StringBuilder("1");
   List<String> selectionArgs = new ArrayList<>();

   // get media
   selection.append(" AND ").append(SELECTION_IS_MEDIA);

   // date from
   if (!TextUtils.isEmpty(after)) {
    selection.append(" AND ").append(SELECTION_DATE_MODIFIED);
    selectionArgs.add(after);
   }

   // bucket id
   if (!TextUtils.isEmpty(albumId)) {
    selection.append(" AND ").append(SELECTION_BUCKET);
    selectionArgs.add(albumId);
   }

   // mime types
   final int typesCount;
   // typesCount is assigned inside the condition, only when mimeTypes is non-null, and is read
   // only in that branch.
   if (mimeTypes != null && (typesCount = mimeTypes.size()) > 0) {
    selection.append(" AND ").append(Files.FileColumns.MIME_TYPE).append(" IN (");
    for (int i = 0; i < typesCount; i++) {
     selection.append("?,");
     selectionArgs.add(mimeTypes.getString(i));
    }
    // Replaces the trailing comma with ")": two types turn "IN (?,?," into "IN (?,?)".
    selection.replace(selection.length() - 1, selection.length(), ")");
   }

   final String sel = selection.toString();
   // The cursor is closed by try-with-resources on every exit, the early return included.
   try (Cursor media = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? queryWithBundle(resolver, MediaStore.Files.getContentUri("external"), sel, selectionArgs) : queryWithSortOrder(resolver, MediaStore.Files.getContentUri("external"), sel, selectionArgs)) {
   if (media == null) {
      promise.reject(ERROR_UNABLE_TO_LOAD, "Could not get photos");
      return;
    }
    try {
     // putAssets runs first from row one; putPageInfo then repositions the cursor itself.
     putAssets(media, response, limit);
     putPageInfo(media, response, limit);
    } catch (Exception e) {
     promise.reject(ERROR_UNABLE_TO_LOAD, "Could not get photos");
    } finally {
     promise.resolve(response);
    }
   } catch (SecurityException e) {
    promise.reject(
        ERROR_UNABLE_TO_LOAD_PERMISSION,
        "Could not get photos: need READ_EXTERNAL_STORAGE permission",
        e);
   }
  }
 }

  /**
   * Queries every image and video row with no limit and groups them through putAlbums.
   */
  private static class GetAlbumsTask extends GuardedAsyncTask<Void, Void> {

    private final WeakReference<Context> contextRef;
    private final Promise promise;

    private GetAlbumsTask(
        ReactContext context,
        final Promise promise) {
      super(context.getExceptionHandler());
      contextRef = new WeakReference<>(context);
      this.promise = promise;
    }

    @Override
    protected void doInBackgroundGuarded(final Void... params) {
      StringBuilder selection = new StringBuilder("1");
      // The selection has no placeholders, so the argument array is empty.
      String[] selectionArgs = {};

      // get media
      selection.append(" AND ").append(SELECTION_IS_MEDIA);
      WritableMap response = new WritableNativeMap();
      Context context = contextRef.get();
      ContentResolver resolver = context.getContentResolver();

      try (Cursor albums = resolver.query(
              MediaStore.Files.getContentUri("external"),
              FILES_PROJECTION,
              selection.toString(),
              selectionArgs,
              Files.FileColumns.DATE_TAKEN + " DESC")) {
        if (albums == null) {
          promise.reject(ERROR_UNABLE_TO_LOAD, "Could not get photos");
          return;
        }
        try {
          putAlbums(albums, response);
        } catch (Exception e) {
          promise.reject(ERROR_UNABLE_TO_LOAD, "Could not get photos");
        } finally {
          promise.resolve(response);
        }
      } catch (SecurityException e) {
        promise.reject(
            ERROR_UNABLE_TO_LOAD_PERMISSION,
            "Could not get photos: need READ_EXTERNAL_STORAGE permission",
            e);
      }
    }
  }

  /**
   * Asynchronous task that saves a file to the shared media storage.
   *
   * On newer Android versions the file is inserted through the MediaStore. On older versions it is
   * copied into the public directory and a media scan is launched afterwards, so that the saved file
   * appears in the gallery app; the promise is then settled after the media scanner finishes, or
   * immediately if an error occurs.
   */
  private static class SaveToCameraRollTask extends GuardedAsyncTask<Void, Void> {

  private final WeakReference<Context> contextRef;
  private final Uri uri;
  private final Promise promise;
  private final String mimeType;

  SaveToCameraRollTask(ReactContext context, Uri uri, String requestedMimeType, Promise promise) {
    super(context.getExceptionHandler());
    contextRef = new WeakReference<>(context);
    this.uri = uri;
    this.promise = promise;
    // The stored MIME type comes from the URI's file extension, lowercased with Locale.ROOT and
    // mapped by MimeTypeMapper.
    mimeType = MimeTypeMapper
      .getMimeType(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.ROOT));
  }

  /**
   * Reads the DATA column of the first row returned for uri; saveToMediaStore resolves with this
   * value.
   */
  private static String getDataPath(Context context, Uri uri) {
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    int index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
    cursor.moveToFirst();
    String path = cursor.getString(index);
    cursor.close();
    return path;
  }

  private Pair<String, Uri> getDirectoryAndUri(String mimeType) {
    if (mimeType != null && mimeType.startsWith("video")) {
      return new Pair<>(Environment.DIRECTORY_MOVIES, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    if (mimeType != null && mimeType.startsWith("image")) {
      return new Pair<>(Environment.DIRECTORY_PICTURES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      return new Pair<>(Environment.DIRECTORY_DOWNLOADS, MediaStore.Downloads.EXTERNAL_CONTENT_URI);
    }
    return new Pair<>(Environment.DIRECTORY_DOWNLOADS, Uri.EMPTY);
  }

  /**
   * Scanner callback: resolves with the content URI or rejects when the scan produced none.
   */
  private void onScanComplete(String path, Uri uri){
    if (uri != null) {
      promise.resolve(uri.toString());
    } else {
      promise.reject(ERROR_UNABLE_TO_SAVE, "Could not add image to gallery");
    }
  }

  private void saveToExternalStorage(){
    // The source is read through uri.getPath() as a local file.
    File inp = new File(uri.getPath());
    FileChannel src = null;
    FileChannel dst = null;
    String path = null;

    try {
      Pair<String, Uri> result = getDirectoryAndUri(mimeType);
      File scr_dir = Environment.getExternalStoragePublicDirectory(result.first);
      // mkdir creates only the last directory level; failing that, the save is rejected.
      if (!scr_dir.isDirectory() && !scr_dir.mkdir()) {
        promise.reject(ERROR_UNABLE_TO_LOAD, "External media storage directory not available");
        return;
      }
      File dest = new File(scr_dir, inp.getName());
      int i = 0;
      String file_name = inp.getName();
      String file_ext = "";
      // Splits at the last dot: "photo.jpg" gives base "photo" and extension ".jpg"; without a dot
      // the extension is "".
      if(file_name.indexOf('.') >= 0) {
        file_name = file_name.substring(0, file_name.lastIndexOf('.'));
        file_ext = inp.getName().substring(inp.getName().lastIndexOf('.'));
      }
      // createNewFile creates the file only when absent, so the loop tries photo.jpg, then
      // photo_0.jpg, photo_1.jpg and so on until a free name is claimed.
      while(!dest.createNewFile()) {
        dest = new File(scr_dir, file_name + "_" + i + file_ext);
        ++i;
      }
      src = new FileInputStream(inp).getChannel();
      dst = new FileOutputStream(dest).getChannel();
      dst.transferFrom(src, 0, src.size());
      // path is set only after the full copy, so a failed copy never reaches the scan.
      path = dest.getAbsolutePath();
    } catch (IOException e) {
      promise.reject(e);
    } finally {
      // Close failures are only logged and do not change the outcome.
      if(src != null){
        try {
          src.close();
        } catch (IOException e) {
          Logger.error("SaveToCameraRoll: Could not close input channel", e);
        }
      }
      if(dst != null){
        try {
          dst.close();
        } catch (IOException e) {
          Logger.error("SaveToCameraRoll: Could not close output channel", e);
        }
      }
    }

    // On the error paths above the promise is already rejected, so no scan starts.
    if(path != null){
      MediaScannerConnection
          .scanFile(contextRef.get(), new String[]{path}, null,
              (s_path, s_uri) -> onScanComplete(s_path, s_uri));
    }
  }

  /**
   * Inserts the row with IS_PENDING 1, copies the bytes into it, then clears the flag; the row
   * stays pending if the copy fails.
   */
  private void saveToMediaStore(){
    Pair<String, Uri> result = getDirectoryAndUri(mimeType);

    ContentValues contentValues = new ContentValues();
    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, uri.getLastPathSegment());

    contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, result.first);
    contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
    ContentResolver contentResolver = contextRef.get().getApplicationContext().getContentResolver();
    // The row goes into the collection chosen by getDirectoryAndUri, under RELATIVE_PATH set to
    // its directory.
    final Uri contentUri = contentResolver.insert(result.second, contentValues);
    try (InputStream fis = new FileInputStream(uri.getPath())) {
      try (OutputStream fos = contentResolver.openOutputStream(contentUri)) {
        FileUtils.copy(fis, fos);
      }
      // The same ContentValues are reused, so the update rewrites the other columns with unchanged
      // values along with IS_PENDING 0.
      contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
      contentResolver.update(contentUri, contentValues, null, null);
      promise.resolve(getDataPath(contextRef.get().getApplicationContext(), contentUri));
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @Override
  protected void doInBackgroundGuarded(Void... params) {
    // Above P, that is API 29 and up, the MediaStore path is used; older versions copy the file
    // and scan it.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
      saveToMediaStore();
    } else {
      saveToExternalStorage();
    }
  }
}

}
