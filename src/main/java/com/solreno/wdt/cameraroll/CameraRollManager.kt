/*
 * Exposes the device media library to React Native under the module name CameraRoll. Its entry
 * points copy files into the public Movies, Pictures or Downloads collections, list albums and
 * pages of assets from MediaStore, ask the media scanner to index paths, open a document in a
 * chosen app, clear the image disk cache, and report whether a HEIC encoder exists. Most public
 * methods read their arguments and then hand the work to an IO coroutine, which builds a SQL
 * selection, queries MediaStore.Files and turns the cursor rows into bridge maps through the put
 * helpers. Paging asks for one row more than requested and returns the DATE_MODIFIED of the last
 * returned row as the cursor for the next call. Saving takes the MediaStore insert path when the
 * SDK is above P and a direct file copy into the public directory otherwise.
 */
package com.solreno.wdt.cameraroll

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.FileUtils
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Pair
import android.webkit.MimeTypeMap

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule

import logging.Logger

import app.media.Util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import mime.MimeTypes

import cache.ImageCache

/**
 * The name here and the string returned by getName are both "CameraRoll"; JavaScript looks the
 * module up under that name, so the two must change together.
 */
@ReactModule(name = "CameraRoll")
class CameraRollManager(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object {
        /**
         * Base of the store page opened by openURL when the target app's package is not installed;
         * the package name from getOfficeData is appended to it.
         */
        private const val PLAY_MARKET_URL = "https://play.google.com/store/apps/details?id="

        /**
         * Error codes passed to promise.reject; the JavaScript side can tell a permission failure
         * apart from a query or save failure by these codes.
         */
        private const val ERROR_UNABLE_TO_LOAD_PERMISSION = "E_UNABLE_TO_LOAD_PERMISSION"
        private const val ERROR_UNABLE_TO_LOAD = "E_UNABLE_TO_LOAD"
        private const val ERROR_UNABLE_TO_SAVE = "E_UNABLE_TO_SAVE"

        /**
         * Keys of the per-album HashMap built in putAlbums; ID, title, count and the preview or
         * default asset are copied from it into the bridge map.
         */
        private const val PREVIEW_ASSETS_KEY = "previewAssets"
        private const val DEFAULT_ASSET_KEY = "defaultAsset"
        private const val ASSET_COUNT_KEY = "assetCount"
        private const val ID_KEY = "id"
        private const val TITLE_KEY = "title"

        /**
         * Selection fragments joined with " AND " in getPhotosInternal; each "?" takes the next
         * entry of selectionArgs, so fragments and arguments must be added in the same order.
         */
        private const val SELECTION_BUCKET = MediaStore.Images.Media.BUCKET_ID + " = ?"
        /**
         * Restricts rows to images and videos, which leaves out the other files MediaStore.Files
         * also returns.
         */
        private const val SELECTION_IS_MEDIA = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")"
        /**
         * Paging condition: passing an earlier end_cursor as "after" keeps rows modified at or
         * before that time, which is the older side of a newest-first list.
         */
        private const val SELECTION_DATE_MODIFIED = MediaStore.Files.FileColumns.DATE_MODIFIED + " <= ?"

        // Columns read from MediaStore.Files for every asset
        private val FILES_PROJECTION = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME, // _display_name
            MediaStore.Files.FileColumns.BUCKET_ID, // bucket_id
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME // bucket_display_name
        )

        // Id of the dummy album that groups all files. It's not actually an album id.
        private const val ALL_FILES_ALBUM_ID = ""

        /**
         * Matched as substrings of lowercased encoder names in canEncodeHeic, not as MIME types.
         */
        const val MIMETYPE_HEIC = ".heic"
        const val MIMETYPE_HEVC = ".hevc"
    }

    override fun getName(): String {
        return "CameraRoll"
    }

    /**
     * Pre-Q save: copies the file at uri.path into the public directory for its MIME type, picks a
     * file name that does not exist yet, then has the media scanner index the copy and resolves
     * with the scanner's content URI.
     */
    private fun saveToCameraRoll(context: ReactContext, mimeType: String?, uri: Uri, promise: Promise) {
        // Only the path part of the URI is used, so a content URI with no file path behind it does
        // not reach a real file here.
        val srcFile = File(uri.path!!)
        var src: FileChannel? = null
        var dst: FileChannel? = null
        var filePath: String? = null
        try {
            // set file target
            val targetPath = getRelativePathAndUri(mimeType).first
            val path = Environment.getExternalStoragePublicDirectory(targetPath)
            // Creates the target folder if missing; mkdir makes only the last level, so it depends
            // on the parent public directory already existing.
            var isDirectoryCreated = path.isDirectory
            if (!isDirectoryCreated) {
                isDirectoryCreated = path.mkdir()
            }
            if (!isDirectoryCreated) {
                promise.reject(ERROR_UNABLE_TO_LOAD, "External media storage directory not available")
                return
            }

            // Splits the name at its last dot, so "a.b.jpg" gives base "a.b" and extension ".jpg";
            // a name without a dot keeps an empty extension.
            var destFile =
                File(path, srcFile.name)
            var destName = srcFile.name
            var ext = ""
            var i = 0
            val index = destName.indexOf('.')
            if (index >= 0) {
                ext = destName.substring(destName.lastIndexOf('.'))
                destName = destName.substring(0, destName.lastIndexOf('.'))
            }

            // createNewFile fails when the name is taken, so "photo.jpg" falls back to
            // "photo_0.jpg", then "photo_1.jpg" and so on until a new file is made.
            while (!destFile.createNewFile()) {
                destFile = File(path, "${destName}_$i$ext")
                i++
            }

            // copy file to camera roll
            src = FileInputStream(srcFile).channel
            dst = FileOutputStream(destFile).channel
            // Copies the whole source in one channel transfer, from position 0 up to the source
            // size.
            dst.transferFrom(src, 0, src.size())

            // Set only after the copy finishes; it stays null when an IOException occurred, which
            // is the case where the promise has already been rejected.
            filePath = destFile.absolutePath
        } catch (ex: IOException) {
            promise.reject(ex)
        } finally {
            // close source and destination
            try {
                // Each channel is closed in its own try so that a failure on the first close still
                // lets the second one run.
                src?.close()
            } catch (e: IOException) {
                Logger.log("SaveToCameraRoll: Could not close input channel: $e")
            }
            try {
                dst?.close()
            } catch (e: IOException) {
                Logger.log("SaveToCameraRoll: Could not close output channel$e")
            }
        }

        // Without a scan the copy exists on disk but is not in MediaStore; the scanner callback
        // delivers the content URI that settles the promise.
        if (filePath != null) {
            MediaScannerConnection.scanFile(
                context, arrayOf(filePath), null
            ) { _, _uri ->
                if (_uri != null) {
                    promise.resolve(_uri.toString())
                } else {
                    promise.reject(ERROR_UNABLE_TO_SAVE, "Could not add image to gallery")
                }
            }
        }
    }

    /**
     * JavaScript entry point for saving: parses the string into a Uri and runs the save on an IO
     * coroutine; the MIME type is worked out later from the file extension.
     */
    @ReactMethod
    fun saveToCameraRoll(uri: String?, type: String?, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            val context2 = reactApplicationContext
            val uri2 = Uri.parse(uri)
            saveToCameraRollInternal(context2, uri2, promise)
        }
    }

    /**
     * Queries every image and video newest first by DATE_TAKEN and fills "albums" through
     * putAlbums; a SecurityException from the query is reported with the permission error code.
     */
    @Suppress("SpellCheckingInspection")
    private fun getAlbumsInternal(context: ReactContext, promise: Promise) {
        // "1" is an always-true start so that every later condition can be appended as " AND ...".
        var selection = "1"
        val selectionArgs = arrayOf<String>()

        selection += " AND $SELECTION_IS_MEDIA"

        val response = WritableNativeMap()

        // Execute the query for all images and videos, newest first
        try {
            val cursor: Cursor? = context.contentResolver.query(
                /* uri = */ MediaStore.Files.getContentUri("external"),
                /* projection = */ FILES_PROJECTION,
                /* selection = */ selection,
                /* selectionArgs = */ selectionArgs,
                /* sortOrder = */ MediaStore.Images.Media.DATE_TAKEN + " DESC"
            )
            if (cursor == null) {
                promise.reject(ERROR_UNABLE_TO_LOAD, "Could not get photos")
                return
            }
            try {
                // The cursor is closed in the finally block whether or not putAlbums throws.
                putAlbums(cursor, response)
            } catch (e: Exception) {
                cursor.close()
                promise.reject(ERROR_UNABLE_TO_LOAD, "Could not get photos")
            } finally {
                cursor.close()
                promise.resolve(response)
            }
        } catch (e: SecurityException) {
            promise.reject(
                ERROR_UNABLE_TO_LOAD_PERMISSION,
                "Could not get photos: need READ_EXTERNAL_STORAGE permission",
                e
            )
        }
    }

    /**
     * Makes the media scanner index each storage root first, so files not yet in MediaStore appear
     * in the album query that follows; with no roots it rejects at once.
     */
    @ReactMethod
    fun getAlbums(params: ReadableMap?, promise: Promise) {
        val context2 = reactApplicationContext
        val paths: List<String>? = Util.getStorageRoots(context2)
        if (!paths.isNullOrEmpty()) {
            val finalPaths: MutableList<String> = ArrayList()
            val finalMimes: MutableList<String> = ArrayList()

            for (rootPath in paths) {
                finalPaths.add(rootPath)
                finalPaths.add(rootPath)
                finalMimes.add("image/*")
                finalMimes.add("video/*")
            }

            // A one-element array lets the scan callback change the count; once the callback has
            // run once for each entry, the album query starts on an IO coroutine.
            val scanCount = IntArray(1)
            val total = finalPaths.size
            MediaScannerConnection.scanFile(context2, finalPaths.toTypedArray(), finalMimes.toTypedArray()) { _: String?, _: Uri? ->
                scanCount[0]++
                if (scanCount[0] == total) {
                    CoroutineScope(Dispatchers.IO).launch {
                        val context3 = reactApplicationContext
                        getAlbumsInternal(context3, promise)
                    }
                }
            }
        } else {
            promise.reject(Throwable("getAlbums failed with error: No phone folders found"))
        }
    }

    /**
     * Query for SDK R and up: selection, arguments, limit and sort are passed as a Bundle of
     * ContentResolver query arguments.
     */
    private fun getCursor(resolver: ContentResolver, uri: Uri, selection: String, selectionArgs: List<String>, limit: Int): Cursor? {
        val args = Bundle()
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
        args.putStringArray(
            ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
            selectionArgs.toTypedArray()
        )
        // One row more than the page size is fetched; putPageInfo uses that extra row to decide
        // has_next_page.
        args.putInt(ContentResolver.QUERY_ARG_LIMIT, limit + 1)
        args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Files.FileColumns.DATE_MODIFIED))
        args.putInt(
            ContentResolver.QUERY_ARG_SORT_DIRECTION,
            ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
        )
        // Newest first by DATE_MODIFIED, the same column that end_cursor and
        // SELECTION_DATE_MODIFIED page on.
        return resolver.query(uri, FILES_PROJECTION, args, null)
    }

    /**
     * Query for older SDKs: ordering and limit go into the sortOrder string as "date_modified DESC
     * LIMIT n+1", so first = 20 asks for 21 rows.
     */
    @Suppress("SameParameterValue")
    private fun getCursorAPI25(resolver: ContentResolver, uri: Uri, selection: String, selectionArgs: List<String>, limit: Int): Cursor? {
        return resolver.query(
            uri,
            FILES_PROJECTION,
            selection,
            selectionArgs.toTypedArray(),
            MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC LIMIT " + (limit + 1)
        )
    }

    /**
     * Reads the DATA column of the first row of the given content URI, which holds the file path;
     * the not-null assertions throw if the URI or the cursor is null.
     */
    private fun getNameFromContentUri(context: Context, contentUri: Uri?): String {
        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(contentUri!!, null, null, null, null)!!

        val column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)

        cursor.moveToFirst()
        val filePath = cursor.getString(column_index)
        cursor.close()
        return filePath
    }

    /**
     * Maps the file type to a URI scheme prefix and an app package name; any value other than
     * "excel" or "powerpoint" falls back to the word pair.
     */
    private fun getOfficeData(type: String): Pair<String, String> {
        return when (type) {
            "excel" -> Pair("ms-excel", "com.microsoft.office.excel")
            "powerpoint" -> Pair("ms-powerpoint", "com.microsoft.office.powerpoint")
            else -> Pair("ms-word", "com.microsoft.office.word")
        }
    }

    /**
     * Reads the paging arguments: "first" is required, while "after", "albumId" and "mimeTypes"
     * are optional and stay null when absent.
     */
    @ReactMethod
    fun getPhotos(params: ReadableMap, promise: Promise) {
        val first = params.getInt("first")
        val after = if (params.hasKey("after")) params.getString("after") else null
        val albumId = if (params.hasKey("albumId")) params.getString("albumId") else null
        val mimeTypes =
            if (params.hasKey("mimeTypes")) params.getArray("mimeTypes") else null

        CoroutineScope(Dispatchers.IO).launch {
            val context2 = reactApplicationContext
            getPhotosInternal(context2, first, after, albumId, mimeTypes, promise)
        }
    }

    /**
     * Builds the selection from the optional filters, runs the query for the SDK level and writes
     * "assets" and "page_info" into the response.
     */
    private fun getPhotosInternal(context: ReactContext, first: Int, after: String?, albumId: String?, mimeTypes: ReadableArray?, promise: Promise) {
        val response = WritableNativeMap()
        val contentResolver = context.contentResolver

        // Select the media files and only required mime type
        var selection = "1"
        // Arguments are appended in the same order as their "?" placeholders: the date first, then
        // the album, then the MIME types.
        val selectionArgs: MutableList<String> = ArrayList()
        selection += " AND $SELECTION_IS_MEDIA"

        // If after is set, i.e we are getting a second page, select earlier media files
        if (!TextUtils.isEmpty(after)) {
            selection += " AND $SELECTION_DATE_MODIFIED"
            selectionArgs.add(after!!)
        }
        // If album is set, only get media files for that album
        if (!TextUtils.isEmpty(albumId)) {
            // The album filter compares against BUCKET_ID, so albumId must be the bucket id
            // returned in the album list.
            selection += " AND $SELECTION_BUCKET"
            selectionArgs.add(albumId!!)
        }
        // If mimeTypes is set, only get those mimeTypes
        if (mimeTypes != null && mimeTypes.size() > 0) {
            // Adds one placeholder per MIME type: for two types the text reads "IN (?,?," before
            // the trailing comma is cut.
            selection += " AND " + MediaStore.Files.FileColumns.MIME_TYPE + " IN ("
            val size = mimeTypes.size()
            for (i in 0 until size) {
                selection += "?,"
                selectionArgs.add(mimeTypes.getString(i))
            }
            // Drops only the last character, the comma, so "IN (?,?," becomes "IN (?,?" and then
            // gets its closing parenthesis.
            selection = selection.slice(0..selection.length - 2)
            selection += ")"
        }

        // Get the last modified media files sorted in descending order
        try {
            val uri = MediaStore.Files.getContentUri("external")
            // Bundle query arguments are used from SDK R; earlier versions put LIMIT inside the
            // sort clause.
            val cursor: Cursor? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getCursor(contentResolver, uri, selection, selectionArgs, first)
            } else {
                getCursorAPI25(contentResolver, uri, selection, selectionArgs, first)
            }
            if (cursor == null) {
                promise.reject(ERROR_UNABLE_TO_LOAD, "Could not get photos")
                return
            }
            try {
                // putAssets must run first: it stops at "first" rows, and putPageInfo then moves
                // the cursor to a fixed position of its own.
                putAssets(cursor, response, first)
                putPageInfo(cursor, response, first)
            } catch (e: Exception) {
                cursor.close()
                promise.reject(ERROR_UNABLE_TO_LOAD, "Could not get photos")
            } finally {
                cursor.close()
                promise.resolve(response)
            }
        } catch (e: SecurityException) {
            // If we're hitting exception here, it's probably due to missing READ_EXTERNAL_STORAGE permission
            promise.reject(
                ERROR_UNABLE_TO_LOAD_PERMISSION,
                "Could not get photos: need READ_EXTERNAL_STORAGE permission",
                e
            )
        }
    }

    /**
     * Chooses the public folder and MediaStore collection from the MIME prefix; when the MIME type
     * is null or is neither video nor image, Downloads is used.
     */
    private fun getRelativePathAndUri(mimeType: String?): Pair<String, Uri> {
        val relativePath = when {
            mimeType?.startsWith("video") == true -> Pair(Environment.DIRECTORY_MOVIES,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            mimeType?.startsWith("image") == true -> Pair(Environment.DIRECTORY_PICTURES,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            else -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // The Downloads collection URI exists only from Q, so older versions get
                // Uri.EMPTY, and their save path uses only the folder name.
                Pair(Environment.DIRECTORY_DOWNLOADS,
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI)
            } else {
                Pair(Environment.DIRECTORY_DOWNLOADS, Uri.EMPTY)
            }
        }
        return relativePath
    }

    /**
     * Opens a local document in the app chosen by fileType; the promise always resolves with null,
     * whether an activity was started or not.
     */
    @ReactMethod
    fun openURL(fileType: String, uri: String, promise: Promise) {
        val context = reactApplicationContext
        val data = getOfficeData(fileType)
        val fileUri =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // On SDK Q exactly, the path is wrapped in the app's own URI scheme instead of a
                // FileProvider URI.
                Uri.parse(data.first + ":ofe|u|file://" + uri)
            } else {
                // The authority is the app package name plus ".fileprovider", so a provider with
                // that authority must be declared for the path to map.
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    File(uri)
                )
            }
        val i = Intent(Intent.ACTION_VIEW)
        i.data = fileUri
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Limiting the intent to one package means that an app which is not installed causes
        // ActivityNotFoundException instead of a chooser.
        i.setPackage(data.second)

        // Nothing is started when no activity is in the foreground.
        context.currentActivity?.let {
            try {
                it.startActivity(i)
            } catch (e: ActivityNotFoundException) {
                // Falls back to the store page for the package so the user can install the app.
                it.startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse(PLAY_MARKET_URL + data.second)))
            }
        }
        promise.resolve(null)
    }

    /**
     * Takes a list of maps with "path" and an optional "mime" and scans them; the promise resolves
     * with a scanned file's content URI or rejects when the scanner returns none.
     */
    @ReactMethod
    fun scanFile(pairs: ReadableArray, promise: Promise) {
        val context = reactApplicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val size = pairs.size()
            val paths = arrayOfNulls<String>(size)
            val mimes = arrayOfNulls<String>(size)
            for (i in 0 until size) {
                val obj: ReadableMap = pairs.getMap(i)
                // An entry without "path" leaves null in both arrays at its index, keeping paths
                // and mimes aligned.
                if (obj.hasKey("path")) {
                    paths[i] = obj.getString("path")
                    mimes[i] = if (obj.hasKey("mime")) obj.getString("mime") else null
                }
            }
            try {
                MediaScannerConnection.scanFile(
                    context,
                    paths,
                    mimes
                ) { _: String?, uri: Uri? ->
                    if (uri != null) {
                        promise.resolve(uri.toString())
                    } else {
                        promise.reject(ERROR_UNABLE_TO_SAVE, "Could not scan file")
                    }
                }
            } catch (e: Exception) {
                promise.reject("", e.localizedMessage)
            }
        }
    }

    /**
     * Clears the disk caches of the shared ImageCache instance; the call returns nothing to
     * JavaScript.
     */
    @ReactMethod
    fun clearDiskCaches() {
        ImageCache.getInstance().clearDiskCaches()
    }

    /**
     * Resolves true when any regular encoder has a name containing ".heic" or ".hevc", or lists
     * the HEIC image MIME type among its supported types.
     */
    @ReactMethod
    fun canEncodeHeic(promise: Promise) {
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val codecInfos = codecList.codecInfos
        var canEncode = false
        // Decoders are skipped; the loop stops at the first encoder that matches.
        for (info in codecInfos) {
            if (info.isEncoder) {
                if (info.name.lowercase(Locale.getDefault()).contains(MIMETYPE_HEIC) || info.name.lowercase(
                        Locale.getDefault()).contains(MIMETYPE_HEVC) || info.supportedTypes.any { it.equals(
                        MediaFormat.MIMETYPE_IMAGE_ANDROID_HEIC, ignoreCase = true
                    ) }) {
                    canEncode = true
                    break
                }
            }
        }
        promise.resolve(canEncode)
    }

    /**
     * Groups rows, sorted newest first by DATE_TAKEN, into albums by BUCKET_ID in one pass and
     * adds an extra album that covers every row.
     */
    private fun putAlbums(cursor: Cursor, response: WritableMap) {

        val albums = WritableNativeArray()

        val albumIdIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID)
        val albumTitleIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
        val assetIDIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
        val assetTypeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
        val assetDateIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN)
        val assetTitleIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)

        // Keyed by bucket id; each value holds the album's id, title, count and asset arrays until
        // they are copied to bridge maps.
        val existingAlbums: HashMap<String, HashMap<String, Any?>> = HashMap()

        if (cursor.moveToFirst()) {
            val total = cursor.count
            // First do a simple pass, where we handle multiple album cases
            // At the same time create a dummy "" album to group all assets together
            val lastAlbum: HashMap<String, Any?> = hashMapOf(
                ID_KEY to ALL_FILES_ALBUM_ID,
                TITLE_KEY to "",
                ASSET_COUNT_KEY to total,
                PREVIEW_ASSETS_KEY to null,
                DEFAULT_ASSET_KEY to null)
            // The all-files album gets its count from cursor.count up front, so the loop never
            // increments it.
            existingAlbums[ALL_FILES_ALBUM_ID] = lastAlbum

            // The loop runs cursor.count times and advances with moveToNext at the end of each
            // pass.
            for (i in 0 until total) {
                val albumId = cursor.getString(albumIdIndex)
                val isVideo =
                    cursor.getInt(assetTypeIndex) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

                // If this is a new album, create it with the current asset as its default asset
                var currentAlbum = existingAlbums[albumId]
                // Rows are newest first, so an album's default asset is its newest asset of either
                // type.
                if (currentAlbum == null) {
                    currentAlbum = hashMapOf(
                        ID_KEY to albumId,
                        TITLE_KEY to cursor.getString(albumTitleIndex),
                        ASSET_COUNT_KEY to 0,
                        PREVIEW_ASSETS_KEY to null)
                    putAssetToAlbum(DEFAULT_ASSET_KEY, currentAlbum, cursor, isVideo,
                        assetIDIndex, assetDateIndex, assetTitleIndex)
                    existingAlbums[albumId] = currentAlbum
                }

                // The all-files album takes the newest row overall as its default asset.
                if (lastAlbum[DEFAULT_ASSET_KEY] == null) {
                    putAssetToAlbum(DEFAULT_ASSET_KEY, lastAlbum, cursor, isVideo,
                        assetIDIndex, assetDateIndex, assetTitleIndex)
                }

                // Only the first image found for an album becomes its preview, so a bucket holding
                // a video and then an image gets the video as default and the image as preview.
                if (!isVideo) {
                    // Previews only work on images, skip videos
                    if (lastAlbum[PREVIEW_ASSETS_KEY] == null) {
                        putAssetToAlbum(PREVIEW_ASSETS_KEY, lastAlbum, cursor, isVideo,
                            assetIDIndex, assetDateIndex, assetTitleIndex)
                    }
                    if (currentAlbum[PREVIEW_ASSETS_KEY] == null) {
                        putAssetToAlbum(PREVIEW_ASSETS_KEY, currentAlbum, cursor, isVideo,
                            assetIDIndex, assetDateIndex, assetTitleIndex)
                        existingAlbums[albumId] = currentAlbum
                    }
                }

                // Count the asset in its album
                var albumCount = currentAlbum[ASSET_COUNT_KEY] as Int
                // Counts every asset, video or image, in its own album.
                currentAlbum[ASSET_COUNT_KEY] = ++albumCount

                cursor.moveToNext()
            }

            // Albums come out in HashMap iteration order, not by date.
            for (album in existingAlbums.values) {
                val map = WritableNativeMap()
                map.putString(ID_KEY, album[ID_KEY] as String?)
                map.putString(TITLE_KEY, album[TITLE_KEY] as String?)
                map.putInt(ASSET_COUNT_KEY, album[ASSET_COUNT_KEY] as Int)

                // An album with no image, such as an album of videos only, falls back to its
                // default asset for the preview.
                val previewAssets = album[PREVIEW_ASSETS_KEY]
                map.putArray(PREVIEW_ASSETS_KEY,
                    if (previewAssets != null) previewAssets as WritableArray?
                    else album[DEFAULT_ASSET_KEY] as WritableArray?)

                albums.pushMap(map)
            }
        }
        response.putArray("albums", albums)
    }

    /**
     * Turns the current cursor row into an asset map; the URI string comes from
     * Util.getMediaContentUri given the row id and the video flag.
     */
    private fun putAsset(cursor: Cursor, isVideo: Boolean,
                         assetIDIndex: Int, assetDateIndex: Int, assetTitleIndex: Int): WritableMap {
        val localIdentifier = cursor.getString(assetIDIndex)
        val map = WritableNativeMap()
        map.putString("id", localIdentifier)
        map.putString("uri", Util.getMediaContentUri(localIdentifier, isVideo))
        map.putString("mediaType", if (isVideo) "video" else "photo")
        // The date column is picked by the caller: DATE_TAKEN in putAlbums and DATE_MODIFIED in
        // putAssets.
        map.putDouble("creationDate", cursor.getLong(assetDateIndex).toDouble())
        map.putString("fileName", cursor.getString(assetTitleIndex))
        return map
    }

    /**
     * Stores a one-element array holding the current row's asset under mapKey, replacing any
     * earlier value.
     */
    private fun putAssetToAlbum(mapKey: String, currentAlbum: HashMap<String, Any?>, cursor: Cursor, isVideo: Boolean,
                         assetIDIndex: Int, assetDateIndex: Int, assetTitleIndex: Int) {
        val previewAssets: WritableArray = WritableNativeArray()
        previewAssets.pushMap(putAsset(cursor, isVideo, assetIDIndex, assetDateIndex, assetTitleIndex))
        currentAlbum[mapKey] = previewAssets
    }

    /**
     * Writes up to "first" assets starting at the first row, which leaves the extra limit-plus-one
     * row out of the page.
     */
    private fun putAssets(cursor: Cursor, response: WritableMap, first: Int) {
        val assets = WritableNativeArray()
        cursor.moveToFirst()
        val assetIDIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
        val assetTypeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
        val assetDateIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
        val assetTitleIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
        var i = 0
        // Stops early when the cursor runs out, so a last page shorter than "first" just returns
        // fewer assets.
        while (i < first && !cursor.isAfterLast) {
            val isVideo =
                cursor.getInt(assetTypeIndex) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            assets.pushMap(
                putAsset(cursor, isVideo, assetIDIndex, assetDateIndex, assetTitleIndex))
            cursor.moveToNext()
            i++
        }
        response.putArray("assets", assets)
    }

    /**
     * Adds has_next_page, and when it is true end_cursor, to the response under "page_info".
     */
    @Suppress("SpellCheckingInspection")
    private fun putPageInfo(cursor: Cursor, response: WritableMap, limit: Int) {
        val pageInfo = WritableNativeMap()
        // The query returned at most limit+1 rows, so 21 rows for limit 20 means at least one more
        // page.
        pageInfo.putBoolean("has_next_page", limit < cursor.count)
        if (limit < cursor.count) {
            // Position limit-1 is the last asset returned, index 19 for a page of 20; its
            // DATE_MODIFIED becomes "after" in the next call.
            cursor.moveToPosition(limit - 1)
            pageInfo.putString(
                "end_cursor",
                cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED))
            )
        }
        response.putMap("page_info", pageInfo)
    }

    /**
     * Save path for SDK Q and up: inserts a MediaStore row under the relative folder, streams the
     * bytes into it, then clears IS_PENDING and resolves with the file path of the new item.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private fun saveToCameraRollAPI29(context: ReactContext, mimeType: String?, uri: Uri, promise: Promise) {
        val relativePath = getRelativePathAndUri(mimeType)
        val values = ContentValues()
        // The display name is the last path segment of the source URI.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, uri.lastPathSegment)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath.first)
        // IS_PENDING 1 keeps the item hidden from other apps while it is being written; it is set
        // back to 0 after the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)

        try {
            val resolver =
                context.applicationContext
                    .contentResolver
            // The collection comes from getRelativePathAndUri; a null result from insert fails the
            // not-null assertion and rejects through the catch.
            val url = resolver.insert(relativePath.second, values)
            val inputStream = FileInputStream(uri.path)
            inputStream.use {
                val outputStream = resolver.openOutputStream(url!!)
                outputStream!!.use { out -> FileUtils.copy(it, out) }
            }
            // The same values are sent again with IS_PENDING 0, which also writes the name, MIME
            // type and relative path again.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(url!!, values, null, null)

            // resolve with the file path of the saved item
            val name = getNameFromContentUri(context.applicationContext, url)
            // Resolves with the file path read from the DATA column, not with the content URI.
            promise.resolve(name)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    /**
     * Works out the MIME type from the file extension and sends the save to the MediaStore path
     * when the SDK is above P, or to the file copy path otherwise.
     */
    private fun saveToCameraRollInternal(context: ReactContext, uri: Uri, promise: Promise) {
        // The extension is read from the URI string, so a URI without a readable extension yields
        // no extension here.
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        val file = extension.lowercase(Locale.ROOT)
        // The lowercased extension is passed to MimeTypes.fromExtension, and the result decides
        // the target folder and collection.
        val mimeType = MimeTypes.fromExtension(file)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            saveToCameraRollAPI29(context, mimeType, uri, promise)
        } else {
            saveToCameraRoll(context, mimeType, uri, promise)
        }
    }
}
