/*
 * Computes SHA-256 content hashes of files and finds a device media item whose stored hash
 * matches, plus two checks on version strings. Hash lookup runs from getFileByHash to a permission
 * request through StorageUtils2, then onHashPermissionResult, then findExistingMediaUri. That last
 * step reads candidate ids from UploadDatabase and probes MediaStore with queryDisplayName, and
 * the React promise is settled at the end. As a side effect, the id list stored for a hash is
 * trimmed when probed ids have no MediaStore row.
 */
package app.camera

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.upload.db.UploadDatabase
import com.facebook.react.bridge.Promise
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object FileHashUtils {
    /**
     * Returns null only when the platform has no SHA-256; read errors propagate as IOException.
     * The stream is closed by use on return, so the caller's stream can't be read again.
     */
    @JvmStatic
    @kotlin.jvm.Throws(IOException::class)
    fun computeSha256(inputStream: InputStream): String? {
        val messageDigest: MessageDigest = try {
            MessageDigest.getInstance("SHA-256")
        } catch (e: NoSuchAlgorithmException) {
            return null
        }
        // 8192 * 1024 = 8,388,608 bytes per read; a read may fill less, so update uses the
        // returned count.
        val BUFFER_SIZE = 8192 * 1024 // 8 Mb
        val buffer = ByteArray(BUFFER_SIZE)
        val bis: BufferedInputStream = if (inputStream is BufferedInputStream) inputStream else BufferedInputStream(inputStream)

        bis.use {
            var read:Int
            read = bis.read(buffer)
            while ( read != -1) {
                messageDigest.update(buffer, 0, read)
                read = bis.read(buffer)
            }
        }
        val sb = StringBuilder()
        // Each byte becomes two lowercase hex digits, so the 32 digest bytes give 64 characters; a
        // negative byte such as -1 formats as "ff" because Formatter treats it as unsigned.
        for (b in messageDigest.digest()) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    /**
     * Builds a content URI from the image or video collection plus the id, and returns that URI
     * string, not the display name, when the query yields at least one row. No row, a null cursor
     * or any exception gives null, and the cursor is closed in every case.
     */
    private fun queryDisplayName(context: Context, id: String, isVideo: Boolean): String? {
        var uri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        uri = Uri.withAppendedPath(uri, id)

        var cursor: Cursor? = null
        try {
            val projection = arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME)
            cursor = context.getContentResolver()
                    .query(uri, projection, null /* all */, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                return uri.toString()
            }
        } catch (e: Exception) {
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Walks the ids stored for the hash in order and stops at the first one that still has a
     * MediaStore row. Ids probed before it are dropped from the copy newid, and the shorter list
     * is written back; ids after the match stay. Example: ids [a, b, c] with only b present
     * returns b's URI and stores [b, c]; with none present, an empty list is stored and null
     * returned.
     */
    private fun findExistingMediaUri(context: Context, hash: String, isVideo: Boolean): String? {
        val database = UploadDatabase.getInstance(context)
        var existingUri: String? = null
        var ids = database.getIdsByHash(hash)
        if (ids != null && ids.isNotEmpty()) {
            val newid = ArrayList<String>(ids)
            var modified = false


            for (item in ids) {
                val id = item
                existingUri = queryDisplayName(context, id, isVideo)
                if (existingUri != null) break
                // File was deleted by user
                newid.remove(id)
                modified = true
            }

            if (modified) {
                database.addIdsToHash(hash, newid)
            }
        }

        if (existingUri != null && existingUri!!.isNotEmpty()) {
            return existingUri
        } else {
            return null
        }
    }


    private fun onHashPermissionResult(promise: Promise,
                                       context: Context,
                                       hash: String,
                                       isVideo: Boolean,
                                       resultStatus: Int,
                                       permissionNames: Array<String>?,
                                       grantResults: IntArray?): Boolean {
        // -1 rejects with PERMISSION_DENIED; 0 runs the lookup and resolves with the URI string
        // found, or rejects.
        when (resultStatus) {
            -1 -> promise.reject("PERMISSION_DENIED", "")
            0 -> {
                val existingUri = findExistingMediaUri(context, hash, isVideo)
                if (existingUri != null) {
                    promise.resolve(existingUri)
                } else {
                    promise.reject("Can't find file by hash", "")
                }
            }
        }
        return false
    }

    @kotlin.jvm.Throws(IOException::class)
    fun computeFileHash(context: Context, fileURL: String): String? {
        // A null stream from the resolver yields null instead of an exception.
        val input = context.getContentResolver().openInputStream(Uri.parse(fileURL)) ?: return null
        return computeSha256(input)
    }

    fun getFileByHash(context: Context, hash: String, isVideo: Boolean, promise: Promise) {
        val permission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The callback's first argument is passed on as resultStatus.
        StorageUtils2.requestPermissions(context, listOf(*permission)) { requestCode: Int, permissions: Array<String>?, grantResults: IntArray? ->
            onHashPermissionResult(promise, context, hash, isVideo, requestCode, permissions, grantResults)
        }
    }

    /**
     * Builds a comparable number from major + minor and patch padded to three digits + build
     * padded to four digits.
     * Example: "3.4.12-200" gives "3"+"004"+"012"+"0200" = 30040120200. A missing "-build" or dot
     * part, or a non-numeric part, throws.
     */
    fun isDeviceApiVersionSupported(deviceApiVersion: String): Boolean {
        if (deviceApiVersion.isEmpty()) {
            return false
        }

        // format: major.minor.patch-build
        val versions = deviceApiVersion.split("-")
        val splitMainVersion = versions[0].split(".")

        // The major part is neither parsed nor padded, so its digits lead as typed; toLong then
        // throws NumberFormatException if it holds non-digits.
        val srv = splitMainVersion[0]
        val sdk = String.format("%03d", Integer.parseInt(splitMainVersion[1]))
        val firmware = String.format("%03d", Integer.parseInt(splitMainVersion[2]))
        val portal = String.format("%04d", Integer.parseInt(versions[1]))

        val deviceVersion = (srv + sdk + firmware + portal).toLong()
        // The packed number must reach this fixed minimum for the check to pass.
        val minimumDeviceVersion = 20100001788L
        if (deviceVersion >= minimumDeviceVersion) {
            return true
        }
        return false
    }

    /**
     * A non-empty apiVersion is accepted without checking portalVersion. Otherwise its parts are
     * compared in order with 5.10.0-0: "5.10.0-01", "5.10.1" and "6.0.0-01" are above it. A part
     * that is not a number throws NumberFormatException.
     */
    fun isVersionCompatible(portalVersion: String?, apiVersion: String): Boolean {
        if (apiVersion.isNotEmpty()) {
            return true
        }
        if (portalVersion == null || portalVersion.isEmpty()) {
            return false
        }
        // Dots and dashes both split, so "5.10.1" gives [5, 10, 1].
        val version = portalVersion.split(".", "-").map { it.toInt() }
        val minVersion = listOf(5, 10, 0, 0)
        // zip stops at the shorter list, and the first unequal part decides. If every compared
        // part is equal, the length difference decides: "5.10" gives -2 and "5.10.0-0" gives 0, so
        // both return false.
        val difference = version.zip(minVersion).map { (part, min) -> part.compareTo(min) }.firstOrNull { it != 0 }
        if ((difference ?: (version.size - minVersion.size)) > 0) {
            return true
        }
        return false
    }
}
