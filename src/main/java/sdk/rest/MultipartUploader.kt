/*
 * Uploads a local file and its metadata to a device's file REST API over HTTP or HTTPS, and keeps
 * the file's membership in a file group up to date. createFile posts the JSON header, plus any
 * thumbnails, as a multipart/related body and returns a status map that says whether content still
 * has to be sent. updateResumableFile then PUTs the file content one chunk at a time, and after
 * the last accepted chunk it adds the file to its group and removes the file named by
 * remoteFileId. finishFile and updateFile send only the header, to create or patch a file. All of
 * these share the mutable uploadParams, the header set through setHeader, and the two process-wide
 * boundary strings.
 */
package sdk.rest

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import androidx.collection.ArrayMap
import analytics.AnalyticsReporter
import app.camera.FileHashUtils
import app.camera.StorageUtils2
import app.upload.db.UploadDatabase
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import com.selrovik.keystone.android.upload.model.SpeedMeter
import com.selrovik.keystone.android.upload.model.UploadItem
import logging.Logger
import errors.ApiException
import app.upload.error.InvalidFileException as FileReadException
import app.upload.error.WriteException as StreamException
import app.upload.error.UploadException
import network.HttpConnector
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps one UploadItem and writes back to it: corId is replaced before most requests, and fileId,
 * isCompressed and isSynced are updated so that later calls and the caller see the new values.
 */
class MultipartUploader(private val uploadParams: UploadItem) {

    /**
     * JSON text that createFile and finishFile send as the metadata part and that updateFile sends
     * as its whole body; it stays null until setHeader is called, and the `!!` reads in updateFile
     * and in the createFile error paths then throw.
     */
    private var header: String? = null

    init {
        // TextUtils.isEmpty treats null as empty, so a missing URL or token is rejected when the
        // object is built, before any request.
        if (TextUtils.isEmpty(uploadParams.deviceUrl) || TextUtils.isEmpty(uploadParams.accessToken)) {
            throw IllegalArgumentException("URL and token must be present")
        }
    }
    /**
     * Rejects null or empty text; each call replaces the previous header.
     */
    fun setHeader(header: String) {
        if (TextUtils.isEmpty(header)) throw IllegalArgumentException("Header json object must be present")
        this.header = header
    }

    @Throws(
        IOException::class,
        UploadException::class,
        JSONException::class
    )
    /**
     * Returns BYTES_SENT plus either FILE_ID with NEED_UPLOAD true (201), or NEED_UPLOAD false
     * with no FILE_ID when a 409 matches an identical remote file. A 409 on a different file
     * retries through a recursive call whose map is returned instead. Every other outcome throws
     * ApiException after reporting a CREATE_ERROR event.
     */
    fun createFile(context: Context, thumbnails: Map<ImageThumbnail, ByteArray>?): Map<String, Any> {
        val startTime = System.currentTimeMillis()
        val syncStatus = ArrayMap<String, Any>()
        val compress = uploadParams.isCompressed
        val url = (uploadParams.deviceUrl + "/sdk/v2/files/resumable"
                + (if (compress) "?resolveNameConflict=true" else ""))
        var fileId: String = ""
        // One "name: N bytes" entry per thumbnail, empty ones included; it is used only in the
        // ApiException body on failure.
        var thumbnailsSize: MutableList<String> = mutableListOf<String>()
        // Counts every body byte written, delimiters included, for BYTES_SENT and the analytics
        // events.
        var bytesSent = 0
        var responseCode: Int
        // A new correlation id for each create attempt; the success event reports the same id.
        uploadParams.corId = StorageUtils2.generateSessionId(context)
        var outputStream: BufferedOutputStream? = null
        val urlConnection: URLConnection
        try {
            urlConnection = URL(url).openConnection()
            urlConnection.readTimeout = UPLOAD_TIMEOUT
            urlConnection.connectTimeout = UPLOAD_TIMEOUT
            if (URLUtil.isHttpsUrl(url)) {
                val httpsURLConnection = urlConnection as HttpsURLConnection
                httpsURLConnection.requestMethod = "POST"
            } else {
                val httpURLConnection = urlConnection as HttpURLConnection
                httpURLConnection.requestMethod = "POST"
            }
            urlConnection.setRequestProperty("X-Correlation-ID", uploadParams.corId!!)
            urlConnection.setRequestProperty("Authorization", "Bearer " + uploadParams.accessToken!!)
            // The boundary comes from the companion object, so every instance and request in the
            // process uses the same value.
            urlConnection.setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
            urlConnection.doOutput = true
            val os = BufferedOutputStream(urlConnection.getOutputStream())
            outputStream = os

            // Body order: the metadata part ends on an open outer boundary; the optional thumbnail
            // block ends on the same boundary; the final "--" turns whichever came last into the
            // closing delimiter.
            var tempByte = metadataPart().toByteArray()
            bytesSent += tempByte.size
            os.write(tempByte)
            // With no thumbnails, or an empty map, the body is only the metadata part followed by
            // "--".
            if (!thumbnails.isNullOrEmpty()) {
                tempByte = buildPreamble().toByteArray()
                bytesSent += tempByte.size
                os.write(tempByte)
                for (thumbnail in thumbnails.keys) {
                    val bytes = thumbnails[thumbnail]!!
                    thumbnailsSize.add(thumbnail.string() + ": " + bytes.size + " bytes")
                    // Zero-length thumbnails are listed in thumbnailsSize but get no part of their
                    // own.
                    if (bytes.isNotEmpty()) {
                        tempByte = partSeparator().toByteArray()
                        bytesSent += tempByte.size
                        os.write(tempByte)
                        writeBytes(os, bytes)
                        bytesSent += bytes.size
                    }
                }
                tempByte = closingBoundary().toByteArray()
                bytesSent += tempByte.size
                os.write(tempByte)
            }
            tempByte = "--".toByteArray()
            bytesSent += tempByte.size
            os.write(tempByte)

            // Recorded before the response is read, so the value is in the map whichever success
            // path follows.
            syncStatus["BYTES_SENT"] = bytesSent
            os.flush()
            // Reading responseCode sends the buffered body and blocks until the server answers or
            // the read timeout ends.
            responseCode = if (URLUtil.isHttpsUrl(url)) {
                (urlConnection as HttpsURLConnection).responseCode
            } else {
                (urlConnection as HttpURLConnection).responseCode
            }
        }  finally {
            // A failure while closing is ignored, so it does not replace the result or an
            // exception from the try block.
            try {
                outputStream?.close()
            } catch (e: Exception) {}
        }

        when (responseCode) {
            HttpURLConnection.HTTP_CREATED -> {
                val headerVal = urlConnection.getHeaderField("location")
                if (!TextUtils.isEmpty(headerVal)) {
                    // The location header ends with the id of the created file
                    fileId = Regex("/sdk/v2/files/").split(headerVal, 0).dropLastWhile { it.isEmpty() }
                        .toTypedArray()[1]
                }
                syncStatus["FILE_ID"] = fileId
                syncStatus["NEED_UPLOAD"] = true

                val eventType = UploadEvent.EventType.CREATED
                // Successes go through reportUploadResult and failures through reportUploadEvent.
                AnalyticsReporter.reportUploadResult(
                    context, uploadParams, UploadEvent(
                        startTime, eventType, responseCode, "",
                        bytesSent, uploadParams.corId
                    )
                )
            }
            HttpURLConnection.HTTP_CONFLICT -> {
                // Only items that are not trashed and that belong to a file group try to reuse or
                // rename; every other 409 is handled as a failure.
                if (!uploadParams.isTrashed && !uploadParams.fileGroupId.isNullOrEmpty()) {
                    // A file with the same name exists: reuse it if identical, else retry resolving the name
                    val apiWrapper = RestSdkWrapper()
                    // The name lookup and the comparison that follows each get their own
                    // correlation id.
                    uploadParams.corId = StorageUtils2.generateSessionId(context)
                    val remoteFileId = apiWrapper.findFileIdByName(uploadParams.deviceUrl!!, uploadParams.accessToken!!,
                        uploadParams.displayName, uploadParams.targetFolderId, uploadParams.corId!!)
                    uploadParams.corId = StorageUtils2.generateSessionId(context)
                    val deviceHashSupported = AutoSettingsPrefs.getDeviceHashSupported(context)
                    // Compares the local item with the remote file, taking into account whether
                    // the device supports hashes; remoteFileId is passed as returned by the
                    // lookup.
                    if (apiWrapper.isSameFile(uploadParams, remoteFileId, deviceHashSupported)) {
                        uploadParams.fileId = remoteFileId
                        // addFileToGroup uses the fileId set on the line above, and after a
                        // successful add it also patches the group.
                        addFileToGroup(context)
                        syncStatus["NEED_UPLOAD"] = false
                    } else {
                        // Stays set on uploadParams, so this retry and any later finishFile call
                        // add resolveNameConflict=true.
                        uploadParams.isCompressed = true
                        // The cast holds because each return of createFile is its own syncStatus
                        // ArrayMap or the result of a further call; this attempt's bytesSent is
                        // dropped.
                        val res: Map<String, Any> = createFile(context, thumbnails) as ArrayMap<String, Any>
                        return res
                    }
                } else {
                    val msg = "[MultipartUpload] createFile failed with " +
                            responseCode + ". Error message: " + HttpConnector.readErrorStream(urlConnection)
                    val eventType = UploadEvent.EventType.CREATE_ERROR
                    AnalyticsReporter.reportUploadEvent(
                        context, uploadParams, UploadEvent(
                            startTime, eventType, responseCode, msg,
                            bytesSent, uploadParams.corId
                        )
                    )
                    // Throws NullPointerException here instead of ApiException if setHeader was
                    // never called.
                    val messageHeader = header!!
                    // An empty body when no thumbnails were sent; otherwise, for example,
                    // "Thumbnails:A: 10 bytes, B: 0 bytes".
                    val messageBody = if (thumbnailsSize.size == 0) "" else "Thumbnails:" + TextUtils.join(
                        ", ",
                        thumbnailsSize
                    )
                    throw ApiException(responseCode, msg, url, messageHeader, messageBody)
                }
            }
            else -> {
                // Any code other than 201 or 409 counts as a failure here, including 200.
                val msg = "[MultipartUpload] createFile failed with " + responseCode +
                        ". Error message: " + HttpConnector.readErrorStream(urlConnection)

                val eventType = UploadEvent.EventType.CREATE_ERROR
                AnalyticsReporter.reportUploadEvent(context, uploadParams, UploadEvent(
                    startTime, eventType, responseCode, msg, bytesSent,
                    uploadParams.corId
                ))
                val messageHeader = header!!
                val messageBody = if (thumbnailsSize.size == 0) "" else "Thumbnails:" + TextUtils.join(", ", thumbnailsSize)
                throw ApiException(responseCode, msg, url, messageHeader, messageBody)
            }
        }

        return syncStatus
    }

    @Throws(
        IOException::class,
        ApiException::class
    )
    /**
     * Creates a file from metadata alone: the body is the metadata part closed with "--", sent to
     * the non-resumable endpoint. Only 201 counts as success. The caller provides the correlation
     * id, and uploadParams.corId is left unchanged.
     */
    fun finishFile(corId: String) {
        val compress = uploadParams.isCompressed
        // isCompressed may have been set by a conflict retry in createFile, which adds
        // resolveNameConflict=true here as well.
        val url = (uploadParams.deviceUrl + "/sdk/v2/files" + if (compress) "?resolveNameConflict=true" else "")
        val urlConnection = URL(url).openConnection()
        urlConnection.readTimeout = UPLOAD_TIMEOUT
        urlConnection.connectTimeout = UPLOAD_TIMEOUT
        if (URLUtil.isHttpsUrl(url)) {
            val httpsURLConnection = urlConnection as HttpsURLConnection
            httpsURLConnection.requestMethod = "POST"
        } else {
            val httpURLConnection = urlConnection as HttpURLConnection
            httpURLConnection.requestMethod = "POST"
        }
        urlConnection.setRequestProperty("X-Correlation-ID", corId)
        urlConnection.setRequestProperty("Authorization", "Bearer " + uploadParams.accessToken!!)
        urlConnection.setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
        urlConnection.doOutput = true
        var outputStream: BufferedOutputStream? = null
        val responseCode: Int
        try {
            val os = BufferedOutputStream(urlConnection.getOutputStream())
            outputStream = os
            val stringBuilder = (metadataPart()
                    + "--")
            os.write(stringBuilder.toByteArray())
            os.flush()
            responseCode = if (URLUtil.isHttpsUrl(url)) {
                (urlConnection as HttpsURLConnection).responseCode
            } else {
                (urlConnection as HttpURLConnection).responseCode
            }
        }
        finally {
            try {
                outputStream?.close()
            } catch (e: Exception) {}
        }
        // Logs the code before the check, so failures are logged too.
        Logger.d( "finish Response code $responseCode")
        if (responseCode != HttpURLConnection.HTTP_CREATED) {
            throw ApiException( responseCode, "[finish] file not created. Error message: " +
                responseCode + " " + HttpConnector.readErrorStream(urlConnection), url)
        }
    }

    @Throws(
        IOException::class,
        ApiException::class,
        JSONException::class
    )
    /**
     * PATCHes the group with previewFileID when the item is resumable, and with the group name
     * when it has not yet been recorded as renamed; when neither applies, it returns without a
     * request. Only 204 counts as success, and only then is the rename stored in the database.
     */
    fun patchFileGroup(context: Context) {
        val database = UploadDatabase.getInstance(context)
        // The && stops early, so the database is queried only when there is a name; fileGroupId
        // must then be non-null or `!!` throws.
        val renamed = !uploadParams.fileGroupName.isNullOrEmpty() && !database.isGroupRenamed(uploadParams.fileGroupId!!)
        if (!renamed && !uploadParams.isResumable) {
            return
        }

        uploadParams.corId = StorageUtils2.generateSessionId(context)
        // For example, fileGroupId "g1" gives "<deviceUrl>/sdk/v1/fileGroups/g1".
        val url = (uploadParams.deviceUrl + String.format("/sdk/v1/fileGroups/%s", uploadParams.fileGroupId))
        val urlConnection = URL(url).openConnection()
        urlConnection.readTimeout = UPLOAD_TIMEOUT
        urlConnection.connectTimeout = UPLOAD_TIMEOUT
        if (URLUtil.isHttpsUrl(url)) {
            val httpsURLConnection = urlConnection as HttpsURLConnection
            httpsURLConnection.requestMethod = "PATCH"
        } else {
            val httpURLConnection = urlConnection as HttpURLConnection
            httpURLConnection.requestMethod = "PATCH"
        }
        urlConnection.setRequestProperty("X-Correlation-ID", uploadParams.corId)
        urlConnection.setRequestProperty("Authorization", "Bearer " + uploadParams.accessToken!!)
        urlConnection.setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
        urlConnection.doOutput = true
        val json = JSONObject()
        if (uploadParams.isResumable) {
            // uploadParams.fileId here is the id that addFileToGroup just added, which is the
            // remote id when createFile reused an identical file.
            json.put("previewFileID", uploadParams.fileId)
        }
        if (renamed) {
            json.put("name", uploadParams.fileGroupName)
        }
        var outputStream: BufferedOutputStream? = null
        try {
            val output = BufferedOutputStream(urlConnection.getOutputStream())
            outputStream = output
            output.write(json.toString().toByteArray())
            output.flush()
        } finally {
            try {
                outputStream?.close()
            } catch (e: Exception) {}
        }
        // The body stream is already closed; reading the code sends the request and waits for the
        // reply.
        val responseCode = if (URLUtil.isHttpsUrl(url)) {
            (urlConnection as HttpsURLConnection).responseCode
        } else {
            (urlConnection as HttpURLConnection).responseCode
        }
        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            throw ApiException(responseCode, "[MultipartUpload] patch file group failed. Error message: " +
                responseCode + " " + HttpConnector.readErrorStream(urlConnection), url)
        }
        // Stored only after a 204, so a failed patch sends the name again on the next call.
        if (renamed) {
            database.addRenamedGroup(uploadParams.fileGroupId!!)
        }
        Logger.d( "patchFileGroup successfull $responseCode")
    }

    @Throws(
        IOException::class,
        ApiException::class
    )
    /**
     * PATCHes an existing file, sending the header JSON as the whole request body; only 204 counts
     * as success.
     */
    fun updateFile(corId: String, fileId: String) {
        val url = (uploadParams.deviceUrl + "/sdk/v2/files/" + fileId)
        val urlConnection = URL(url).openConnection()
        urlConnection.readTimeout = UPLOAD_TIMEOUT
        urlConnection.connectTimeout = UPLOAD_TIMEOUT
        if (URLUtil.isHttpsUrl(url)) {
            val httpsURLConnection = urlConnection as HttpsURLConnection
            httpsURLConnection.requestMethod = "PATCH"
        } else {
            val httpURLConnection = urlConnection as HttpURLConnection
            httpURLConnection.requestMethod = "PATCH"
        }
        urlConnection.setRequestProperty("X-Correlation-ID", corId)
        urlConnection.setRequestProperty("Authorization", "Bearer " + uploadParams.accessToken!!)
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.doOutput = true
        var outputStream: BufferedOutputStream? = null
        val responseCode: Int
        try {
            val os = BufferedOutputStream(urlConnection.getOutputStream())
            outputStream = os
            // Throws NullPointerException if setHeader was never called.
            os.write(header!!.toByteArray())
            os.flush()
            responseCode = if (URLUtil.isHttpsUrl(url)) {
                (urlConnection as HttpsURLConnection).responseCode
            } else {
                (urlConnection as HttpURLConnection).responseCode
            }
        }
        finally {
            try {
                outputStream?.close()
            } catch (e: Exception) {}
        }
        Logger.d( "updateFile Response code $responseCode")
        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            throw ApiException(responseCode, "[updateFile] file not updated. Error message: "
                +  responseCode + " " + HttpConnector.readErrorStream(urlConnection), url)
        }
    }

    @Throws(
        IOException::class,
        FileReadException::class,
        ApiException::class,
        JSONException::class
    )
    /**
     * Sends one chunk of the file with PUT. The URL takes fileId and the offset from uploadParams,
     * while the bytes are read from params.fileUri starting at params.bytesUploaded, so the two
     * offsets must match. The offset is not advanced here. A non-204 reply reports COMMITT_ERROR
     * on the last chunk, RESUME_ERROR otherwise, and throws.
     */
    fun updateResumableFile(context: Context, params: UploadItem, chunk: Int, eof: Boolean): SpeedMeter {
        val startTime = System.currentTimeMillis()
        val speedMeter = SpeedMeter()
        // Example: fileId "f1", eof false, bytesUploaded 2048 gives
        // ".../sdk/v2/files/f1/resumable/content?done=false&offset=2048".
        val url = (uploadParams.deviceUrl!!
                + String.format("/sdk/v2/files/%s/resumable/content?done=%s&offset=%s",
            uploadParams.fileId, eof, uploadParams.bytesUploaded))
        // contentHashConflict is requested only on the final chunk and only for device API
        // versions that FileHashUtils accepts.
        val endpoint = (if (eof && FileHashUtils.isDeviceApiVersionSupported(params.deviceApiVersion))
            "$url&contentHashConflict=true"
        else
            url)
        var outputStream: BufferedOutputStream? = null
        val urlConnection = URL(endpoint).openConnection()
        urlConnection.readTimeout = UPLOAD_TIMEOUT
        urlConnection.connectTimeout = UPLOAD_TIMEOUT
        if (URLUtil.isHttpsUrl(endpoint)) {
            val httpsUrlConn = urlConnection as HttpsURLConnection
            httpsUrlConn.requestMethod = "PUT"
        }
        else {
            val httpUrlConn = urlConnection as HttpURLConnection
            httpUrlConn.requestMethod = "PUT"
        }
        urlConnection.setRequestProperty("Accept", "*/*")
        urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate")
        urlConnection.setRequestProperty("Accept-Language", "en-us")
        urlConnection.setRequestProperty("Authorization", "Bearer " + uploadParams.accessToken!!)
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Uses params.corId, not uploadParams.corId, and throws if it is null.
        urlConnection.setRequestProperty("X-Correlation-ID", params.corId!!)
        urlConnection.doOutput = true
        val responseCode: Int
        val bytesSent: Int
        try {
            val os = BufferedOutputStream(urlConnection.getOutputStream())
            outputStream = os
            // Writes at most chunk bytes and returns how many were actually written; fewer can be
            // written near the end of the file.
            bytesSent = copyFileContent(
                context,
                os,
                params.fileUri,
                params.bytesUploaded,
                chunk
            )
            os.flush()
            responseCode = if (URLUtil.isHttpsUrl(endpoint)) {
                (urlConnection as HttpsURLConnection).responseCode
            }
            else {
                (urlConnection as HttpURLConnection).responseCode
            }
        }
        finally {
            val os = outputStream
            try {
                os?.close()
            } catch (e: Exception) {}
        }
        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            val msg = "[updateResumableFile] response is empty. Error message: " +
                responseCode + " " + HttpConnector.readErrorStream(urlConnection)
            val eventType =
                if (eof) UploadEvent.EventType.COMMITT_ERROR else UploadEvent.EventType.RESUME_ERROR
            AnalyticsReporter.reportUploadEvent(
                context,
                params,
                UploadEvent(startTime, eventType, responseCode, msg, bytesSent, params.corId)
            )
            throw ApiException(responseCode, msg, endpoint)
        }
        // Set after every accepted chunk, not only after the last one.
        uploadParams.isSynced = true
        // The add runs before the removal below; it also patches the group and replaces
        // uploadParams.corId.
        if (eof && !uploadParams.fileGroupId.isNullOrEmpty()) {
            addFileToGroup(context)
        }
        // This runs only after the last accepted chunk. A 404 on removal is tolerated by
        // manageFileGroupFile.
        if (eof && !uploadParams.remoteFileId.isNullOrEmpty()) {
            removeFileFromGroup(context)
        }
        // Successful chunks are reported as RESUMED, and the final one as COMMITTED.
        val eventType =
            if (eof) UploadEvent.EventType.COMMITTED else UploadEvent.EventType.RESUMED
        AnalyticsReporter.reportUploadResult(
            context,
            params,
            UploadEvent(startTime, eventType, responseCode, "", bytesSent, params.corId)
        )
        return speedMeter.finish(bytesSent)
    }

    @Throws(
        IOException::class,
        FileReadException::class
    )
    /**
     * Copies bytes from offset up to offset + chunk, without going past uploadParams.fileSize.
     * Errors while writing to os reach the caller as IOException; errors while skipping or reading
     * become FileReadException. A content URI that cannot be opened also throws FileReadException.
     */
    private fun copyFileContent(
        context: Context,
        os: OutputStream,
        fileUri: String,
        offset: Long,
        chunk: Int
    ): Int {
        var localOffset = offset
        var bytesRead = 0
        val input =
            context.contentResolver.openInputStream(Uri.parse(fileUri))
                ?: throw FileReadException("File is not valid")
        try {
            // The absolute end offset of this chunk: offset 2048 and chunk 1024 give 3072.
            val limit = offset + chunk
            val fileSize = uploadParams.fileSize
            input.skip(localOffset)
            // Reads in pieces of at most 1024 bytes, trimmed to the limit. For example, offset 0
            // and chunk 1500 write 1500 bytes when the file is long enough. A read returning -1
            // ends the copy early.
            while (localOffset < fileSize && localOffset < limit) {
                // buffSize ends up as the smallest of the bytes left in the file, 1024, and the
                // bytes left in the chunk; with fileSize 2500 and localOffset 2048 it is 452.
                var buffSize = fileSize - localOffset
                if (buffSize >= 1024L) {
                    buffSize = 1024L
                }
                if (buffSize > limit - localOffset) buffSize = limit - localOffset
                val buf = ByteArray(buffSize.toInt())
                // A short read is allowed: the loop goes on from the advanced offset.
                val len = input.read(buf, 0, buf.size)
                if (len == -1) {
                    break
                }
                try {
                    os.write(buf, 0, len)
                    localOffset += len.toLong()
                    bytesRead += len
                } catch (e: IOException) {
                    // Wrapping write errors keeps them apart from read errors, which the
                    // IOException catch below converts.
                    throw StreamException(e.message)
                }
            }
        } catch (c: StreamException) {
            throw IOException(c.message)
        } catch (e: IOException) {
            throw FileReadException(e.message)
        } finally {
            try {
                input.close()
            } catch (e: Exception) {
            }
        }
        // 0 when offset is already at or past fileSize, or when chunk is 0 or less.
        return bytesRead
    }

    @Throws(IOException::class)
    private fun writeBytes(os: OutputStream, bytes: ByteArray) {
        os.write(bytes)
    }

    /**
     * Opens a nested multipart inside the outer part. The leading CRLFs follow the outer boundary
     * that metadataPart leaves open, and the nested parts use partBoundary.
     */
    private fun buildPreamble(): String {
        return "\r\n\r\n\r\n--$boundary" +
                "\r\nContent-Type: multipart/related; boundary=$partBoundary" +
                "\r\n"
    }

    /**
     * The part has no headers: a blank line, then the header JSON. It ends on an outer delimiter
     * without a line break, so the caller must append "--" or go on with buildPreamble.
     */
    private fun metadataPart(): String {
        return "\r\n--$boundary\r\n\r\n$header" +
                "\r\n--$boundary"
    }

    /**
     * Delimiter followed directly by a blank line, so the thumbnail bytes come next with no part
     * headers.
     */
    private fun partSeparator(): String {
        return "\r\n--" + partBoundary +
                "\r\n\r\n"
    }

    /**
     * Closes the nested multipart with "--partBoundary--" and then opens the outer boundary again,
     * which createFile closes by appending "--".
     */
    private fun closingBoundary(): String {
        return "\r\n--" + partBoundary +
                "--\r\n--" + boundary
    }

    @Throws(
        IOException::class,
        ApiException::class,
        JSONException::class
    )
    /**
     * Adds the file with PUT; when that succeeds or the server answers 409, the group is then
     * patched.
     */
    fun addFileToGroup(context: Context) {
        manageFileGroupFile(context, uploadParams.fileId, false)
    }

    @Throws(
        IOException::class,
        ApiException::class,
        JSONException::class
    )
    /**
     * Removes remoteFileId from the group with DELETE; a 404 counts as done.
     */
    fun removeFileFromGroup(context: Context) {
        manageFileGroupFile(context, uploadParams.remoteFileId, true)
    }

    @Throws(
        IOException::class,
        ApiException::class,
        JSONException::class
    )
    /**
     * Sends a bodiless PUT or DELETE for the file in the group. 204 always succeeds, 404 is
     * accepted only for removal and 409 only for addition, and every other code throws
     * ApiException. After an add that did not throw, patchFileGroup runs.
     */
    private fun manageFileGroupFile(context: Context, fileId: String?, isRemove: Boolean) {
        // Overwrites whatever correlation id the caller had set on uploadParams.
        uploadParams.corId = StorageUtils2.generateSessionId(context)
        val url =
            (uploadParams.deviceUrl + String.format("/sdk/v1/fileGroups/%s/files/%s",
                uploadParams.fileGroupId, fileId))
        val urlConnection = URL(url).openConnection()
        urlConnection.readTimeout = UPLOAD_TIMEOUT
        urlConnection.connectTimeout = UPLOAD_TIMEOUT
        if (URLUtil.isHttpsUrl(url)) {
            val httpsUrlConn = urlConnection as HttpsURLConnection
            httpsUrlConn.requestMethod = if (isRemove) "DELETE" else "PUT"
        } else {
            val httpUrlConn = urlConnection as HttpURLConnection
            httpUrlConn.requestMethod = if (isRemove) "DELETE" else "PUT"
        }
        urlConnection.setRequestProperty("X-Correlation-ID", uploadParams.corId)

        urlConnection.setRequestProperty("Authorization", "Bearer " + uploadParams.accessToken!!)
        urlConnection.setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
        // doOutput is not set, so reading the code sends the request with no body.
        val responseCode = if (URLUtil.isHttpsUrl(url)) {
            (urlConnection as HttpsURLConnection).responseCode
        } else {
            (urlConnection as HttpURLConnection).responseCode
        }
        val action = if (isRemove) "remove file" else "add file"
        when (responseCode) {
            HttpURLConnection.HTTP_NO_CONTENT -> {
                Logger.d( "manageFileGroup $action successfull $responseCode")
            }
            HttpURLConnection.HTTP_NOT_FOUND -> {
                if (isRemove) {
                    Logger.d( "manageFileGroup $action NOT_FOUND $responseCode")
                }
                else {
                    throw ApiException(responseCode, "[MultipartUpload] manageFileGroup " +
                        "$action failed. Error message: $responseCode " + HttpConnector.readErrorStream(urlConnection), url)
                }
            }
            HttpURLConnection.HTTP_CONFLICT -> {
                if (isRemove) {
                    throw ApiException(responseCode, "[MultipartUpload] manageFileGroup " +
                        "$action failed. Error message: $responseCode " + HttpConnector.readErrorStream(urlConnection), url)
                }
                else {
                    Logger.d( "manageFileGroup $action already added $responseCode")
                }
            }
            else -> {
                throw ApiException(responseCode, "[MultipartUpload] manageFileGroup " +
                    "$action failed. Error message: $responseCode " + HttpConnector.readErrorStream(urlConnection), url)
            }
        }

        if (!isRemove) {
            patchFileGroup(context)
        }
    }

    companion object {
        /**
         * Milliseconds, so both the connect and the read timeout are 120 seconds.
         */
        private const val UPLOAD_TIMEOUT = 120000
        /**
         * Created once, when the class is initialised, and shared by all instances and requests; a
         * random UUID makes it unlikely that the boundary appears in the header or file bytes.
         */
        private val boundary = UUID.randomUUID().toString()
        /**
         * A separate random value for the nested thumbnail multipart, so its delimiters cannot be
         * mistaken for the outer ones.
         */
        private val partBoundary = UUID.randomUUID().toString()
    }
}
