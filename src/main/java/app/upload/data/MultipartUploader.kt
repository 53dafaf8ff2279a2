/*
 * Talks to a device's REST endpoints to create, fill, finish and organise an uploaded file. A
 * resumable upload starts with createResumableFile. It posts the caller's JSON header and any
 * thumbnails as one multipart/related body and returns the new file ID taken from the Location
 * header. updateResumableFile then streams file bytes from a content URI in chunks, and on the
 * last chunk it adds the file to its file group and removes an original file when one is set. The
 * UploadTask passed in is shared state: methods read its URL, token, IDs and cursor, and write
 * back the correlation ID, the file upload ID and the conflict and post-processing flags.
 * setHeader has to run before any method that sends the header.
 */
package app.upload.data

import logging.Logger
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import androidx.collection.ArrayMap
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.analytics.UploadEvent.EventType
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import com.selrovik.keystone.android.upload.model.TransferStats
import com.selrovik.keystone.android.upload.model.UploadTask
import app.analytics.UploadAnalytics
import storage.UploadLogStore
import app.upload.error.InvalidFileException
import app.upload.error.RouteException
import app.upload.error.WriteException
import network.HttpConnector
import app.media.FileHashResolver
import app.media.Util
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_CONFLICT
import java.net.HttpURLConnection.HTTP_CREATED
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_NO_CONTENT
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.math.min
import org.json.JSONObject

/**
 * Wraps one UploadTask. The init block rejects a task with an empty device URL or access token, so
 * every request can build its URL and Bearer header from it.
 */
class MultipartUploader constructor(private val uploadParams: UploadTask) {
    /**
     * JSON text set by setHeader. It is the body of the first multipart part in
     * createResumableFile and finishFile, and the whole PATCH body in updateFile. Until it is set
     * it is null.
     */
    private var header: String? = null

    companion object {
        /**
         * Both boundaries live in the companion object, so every uploader in the process shares
         * the same pair for its lifetime. The outer one also goes into each multipart Content-Type
         * header as boundary=...
         */
        private val boundary: String = UUID.randomUUID().toString()
        private val nestedBoundary: String = UUID.randomUUID().toString()
    }

    /**
     * Ends the nested thumbnail section with its closing delimiter and then opens the next outer
     * boundary. The caller appends "--" afterwards, so this outer boundary becomes the closing
     * one.
     */
    private fun closingDelimiter(): String {
        return "\r\n--$nestedBoundary--\r\n--$boundary"
    }

    /**
     * Opens the outer body with a boundary line, an empty part-header block (the blank line) and
     * the header JSON. It ends with the next outer boundary and no line break, which the caller
     * either closes with "--" or follows with relatedPartHeader.
     */
    private fun headerPart(): String {
        return "\r\n--$boundary\r\n\r\n$header\r\n--$boundary"
    }

    /**
     * Starts an outer part whose Content-Type is multipart/related with the nested boundary, so
     * the thumbnails sit in their own inner multipart section.
     */
    private fun relatedPartHeader(): String {
        return "\r\n\r\n\r\n--$boundary\r\nContent-Type: multipart/related; boundary=$nestedBoundary\r\n"
    }

    /**
     * Opens one nested part with no part headers; the thumbnail bytes follow directly.
     */
    private fun nestedPartStart(): String {
        return "\r\n--$nestedBoundary\r\n\r\n"
    }

    init {
        require(!TextUtils.isEmpty(uploadParams.deviceURL) && !TextUtils.isEmpty(uploadParams.accessToken)) {
            "URL and token must be present"
        }
    }

    /**
     * Copies up to length bytes of the file at uri, starting at byte start, into outputStream and
     * returns how many were written. Reading stops at the range end, at uploadParams.fileSize or
     * at end of stream. For example, start 2048, length 3000 and fileSize 4000 give chunks of 1024
     * and 928 bytes and a result of 1952.
     */
    private fun copyFileContent(context: Context, outputStream: OutputStream, uri: String?, start: Long, length: Int): Int {
        var offset = start
        var totalWritten = 0

        var byteCount: Int
        val uriPath = Uri.parse(uri)
        // A null stream from the content resolver means the URI cannot be opened, which is
        // reported as an invalid file.
        val inputStream = context.contentResolver.openInputStream(uriPath) ?: throw InvalidFileException("File is not valid")
        try {
            val endOffset = offset + length
            val fileSize = uploadParams.fileSize
            inputStream.skip(offset)
            while (offset < fileSize && offset < endOffset) {
                val remaining = fileSize - offset
                // Each chunk is at most 1024 bytes and never crosses the range end or the file
                // size, so a short last chunk gets an exact-size buffer.
                val size = min(min(remaining, endOffset - offset), 1024L).toInt()
                val buffer = ByteArray(size)
                byteCount = inputStream.read(buffer, 0, buffer.size)
                // read may return fewer bytes than asked for. Only byteCount bytes are written and
                // counted, and -1 ends the copy early.
                if (byteCount == -1) {
                    break
                }
                try {
                    outputStream.write(buffer, 0, byteCount)
                    offset += byteCount.toLong()
                    totalWritten += byteCount
                } catch (e: IOException) {
                    throw WriteException(e.message)
                }
            }
        } catch(e: WriteException) {
            throw IOException(e.message)
        } catch (e: IOException) {
            throw InvalidFileException(e.message)
        } finally {
            // The input stream is closed on every path, and any error from closing is dropped so
            // it does not replace the result or the exception already thrown.
            try { inputStream?.close() } catch(ignored: Exception) {}
        }
        return totalWritten
    }

    /**
     * Adds (PUT) or removes (DELETE) the file fileID in the task's file group and sends no body. A
     * 204 is success for both. A 409 is accepted for an add, since the file is already in the
     * group, but fails a removal. A 404 is accepted for a removal but fails an add. Any other code
     * throws RouteException. After an add that did not throw, patchFileGroup runs.
     */
    private fun manageFileGroup(context: Context, fileID: String, deleteFlag: Boolean) {
        var responseCode: Int? = 0
        var deviceURL: String

        uploadParams.let {
            // Refresh the correlation ID
            it!!.corId = Util.buildCorrelationId(context, it)
            // For example, fileGroupId g7 and fileID f1 give deviceURL +
            // /sdk/v1/fileGroups/g7/files/f1.
            deviceURL = uploadParams.deviceURL + String.format("/sdk/v1/fileGroups/%s/files/%s", uploadParams.fileGroupId, fileID)
        }

        val conn = URL(deviceURL).openConnection()

        // Both timeouts are in milliseconds, two minutes each; every request in this class uses
        // the same values.
        conn.readTimeout = 120000
        conn.connectTimeout = 120000

        // HttpsURLConnection extends HttpURLConnection, so both branches set the same method; the
        // URL scheme only picks the cast.
        if (URLUtil.isHttpsUrl(deviceURL)) {
            with (conn as HttpsURLConnection) {
                requestMethod = if (deleteFlag) "DELETE" else "PUT"
            }
        } else {
            with (conn as HttpURLConnection) {
                requestMethod = if (deleteFlag) "DELETE" else "PUT"
            }
        }
        conn.setRequestProperty("X-Correlation-ID", uploadParams.corId)
        val token = uploadParams.accessToken!!
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
        // Reading the response code sends the request and waits for the reply. Output is never
        // enabled here, so the request has no body.
        responseCode = if (URLUtil.isHttpsUrl(deviceURL)) {
            with (conn as HttpsURLConnection) {
                this.responseCode
            }
        } else {
            with (conn as HttpURLConnection) {
                this.responseCode
            }
        }

        val action = if (deleteFlag) "remove file" else "add file"

        when (responseCode) {
            HTTP_NO_CONTENT -> Logger.d("manageFileGroup $action successfull $responseCode")
            HTTP_CONFLICT  -> {
                when (deleteFlag) {
                    false -> Logger.d("manageFileGroup $action already added $responseCode")
                    true -> {
                        throw RouteException(responseCode, "[MultipartUpload] manageFileGroup $action failed. Error message: $responseCode " + HttpConnector.readErrorStream(conn), deviceURL)
                    }
                }
            }
            HTTP_NOT_FOUND -> {
                when (deleteFlag) {
                    false -> {
                        throw RouteException(responseCode, "[MultipartUpload] manageFileGroup $action failed. Error message: $responseCode " + HttpConnector.readErrorStream(conn), deviceURL)
                    }
                    true -> {
                        Logger.d("manageFileGroup $action NOT_FOUND $responseCode")
                    }
                }
            }
            else -> {
                throw RouteException(responseCode!!, "[MultipartUpload] manageFileGroup $action failed. Error message: $responseCode " + HttpConnector.readErrorStream(conn), deviceURL)
            }
        }

        // Only the add path goes on to patch the group, so a preview ID or a new group name is
        // sent once the file is a member.
        if (deleteFlag == false) {
            patchFileGroup(context)
        }
    }

    /**
     * Must be non-empty JSON text, and it is stored as given.
     */
    fun setHeader(header: String) {
        require(!TextUtils.isEmpty(header)) { "Header json object must be present" }
        this.header = header
    }

    /**
     * Adds the file named by uploadParams.fileUploadId to the task's file group, then patches the
     * group.
     */
    fun addFile(context: Context) {
        manageFileGroup(context, uploadParams.fileUploadId, false)
    }

    /**
     * Creates a resumable file on the device. It returns NEED_UPLOAD true with FILE_ID on
     * creation. It returns NEED_UPLOAD false when a 409 name clash turns out to be the same file,
     * which is then reused. BYTES_SENT counts every body byte written, boundaries included.
     */
    fun createResumableFile(context: Context, dataMap: Map<ImageThumbnail, ByteArray?>?): Map<String, Any> {
        val timeStart = System.currentTimeMillis()
        val response = ArrayMap<String, Any>()
        // For example, a task with resolveNameConflict set posts to deviceURL +
        // /sdk/v2/files/resumable?resolveNameConflict=true.
        val deviceURL: String = uploadParams.deviceURL + "/sdk/v2/files/resumable" + if (uploadParams.resolveNameConflict()) "?resolveNameConflict=true" else ""
        val dataList = ArrayList<String>()
        var outputStream: OutputStream? = null
        var responseCode = 0
        var bytesSent = 0

        // Refresh the correlation ID
        uploadParams.corId = Util.buildCorrelationId(context, uploadParams)

        val conn = URL(deviceURL).openConnection()
        conn.readTimeout = 120000
        conn.connectTimeout = 120000

        if (URLUtil.isHttpsUrl(deviceURL)) {
            with(conn as HttpsURLConnection) {
                requestMethod = "POST"
            }
        } else {
            with(conn as HttpURLConnection) {
                requestMethod = "POST"
            }
        }
        conn.setRequestProperty("X-Correlation-ID", uploadParams.corId!!)
        val token = uploadParams.accessToken!!
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
        conn.doOutput = true

        // getOutputStream connects, and everything written after this goes into the request body.
        outputStream = BufferedOutputStream(conn.getOutputStream())

        try {
            var buf = headerPart().toByteArray()
            bytesSent += buf.size
            outputStream.write(buf)

            // The nested section is written only when there is at least one thumbnail entry.
            // Otherwise the header part is closed straight away by the final "--".
            if (dataMap?.isNotEmpty() == true) {
                buf = relatedPartHeader().toByteArray()
                bytesSent += buf.size
                outputStream.write(buf) // content type for nested response

                for (thumbnail in dataMap.keys) {
                    // Every key must map to a non-null array; a null value throws here before
                    // anything more is written.
                    val buffer = dataMap[thumbnail]!!

                    // Each thumbnail is recorded for the error report even when its array is
                    // empty, but only non-empty arrays get a nested part.
                    val nameAndSize = thumbnail.string()
                    dataList.add("$nameAndSize: ${buffer.size} bytes")
                    if (buffer.isNotEmpty()) {
                        buf = nestedPartStart().toByteArray()
                        bytesSent += buf.size
                        outputStream.write(buf) // thumbnail boundary

                        writeBytes(outputStream, buffer)
                        bytesSent += buffer.size
                    }
                }

                buf = closingDelimiter().toByteArray() // end nested part
                bytesSent += buf.size
                outputStream.write(buf)
            }
            // Appended to the last outer boundary, this turns it into the closing delimiter of the
            // whole body.
            buf = "--".toByteArray()
            bytesSent += buf.size
            outputStream.write(buf)
            // Stored before the reply is read, so the count is also present in the map returned on
            // the 409 reuse path.
            response["BYTES_SENT"] = bytesSent
            outputStream.flush()

            responseCode = if (URLUtil.isHttpsUrl(deviceURL)) {
                with (conn as HttpsURLConnection) {
                    this.getResponseCode()
                }
            } else {
                with (conn as HttpURLConnection) {
                    this.getResponseCode()
                }
            }
        } finally {
            try { outputStream?.close() } catch(ignored: Exception) {}
        }

        if (responseCode != 201) {
            // A 409 means a file with the same name exists. For a manual upload that belongs to a
            // file group, the existing file is looked up by name and compared. Auto uploads and
            // uploads without a group fall through to the error below.
            if (responseCode == 409 && !uploadParams.isAutoUpload && !uploadParams.fileGroupId.isNullOrEmpty()) {
                val api = RestSdkWrapper()

                // Refresh the correlation ID
                uploadParams.corId = Util.buildCorrelationId(context, uploadParams)
                // The name is form-encoded and each + is turned into %20, so "my photo.jpg" is
                // looked up as my%20photo.jpg.
                val fileId = api.findFileIdByName(uploadParams.deviceURL!!,
                    uploadParams.accessToken!!,
                    URLEncoder.encode(uploadParams.name, "UTF-8").replace("+", "%20"),
                    uploadParams.targetFolderId,
                    uploadParams.corId!!)

                // Refresh the correlation ID
                uploadParams.corId = Util.buildCorrelationId(context, uploadParams)

                // The device's hash support setting is passed on to isSameFile for the comparison.
                val hashSupported = AutoSettingsStore.getDeviceHashSupported(context)
                if (api.isSameFile(uploadParams, fileId, hashSupported)) {
                    // The existing file's ID replaces the upload ID, so addFile puts that file in
                    // the group and no content needs to be sent.
                    uploadParams.fileUploadId = fileId
                    addFile(context) 
                    response["NEED_UPLOAD"] = false
                    return response
                } else {
                    // create resume file but rename it to unique name
                    uploadParams.setResolveNameConflict(true)
                    // The repeat call builds its URL with ?resolveNameConflict=true, and its map
                    // is returned in place of this one.
                    return createResumableFile(context, dataMap) as ArrayMap<String, Any>
                }
            }

            // Any other failure is logged as a CREATE_ERROR with the bytes sent. It is then thrown
            // with the header JSON and the thumbnail list attached, so header must be set by this
            // point.
            val errorMessage = "[MultipartUpload] createFile failed with $responseCode. Error message: " + HttpConnector.readErrorStream(conn)

            // add analytics
            UploadAnalytics.logFailure(context, uploadParams, UploadEvent(timeStart, EventType.CREATE_ERROR, responseCode, errorMessage, bytesSent, uploadParams.corId))
            throw RouteException(responseCode, errorMessage, deviceURL, header!!, if (dataList.size != 0) "Thumbnails:" + TextUtils.join(", ", dataList) else "")
        }

        var fileId = ""
        // The new file ID is the text after /sdk/v2/files/ in the Location header; for
        // .../sdk/v2/files/abc123 it is abc123. With no Location header the ID stays empty.
        val location = conn.getHeaderField("location")

        if (!TextUtils.isEmpty(location)) {
            val parts = location.split("/sdk/v2/files/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            fileId = parts[1]
        }

        response["FILE_ID"] = fileId
        response["NEED_UPLOAD"] = true

        // add analytics
        UploadAnalytics.logSuccess(context, uploadParams, UploadEvent(timeStart, EventType.CREATED, responseCode, "", bytesSent, uploadParams.corId))

        return response
    }

    /**
     * Writes the whole array with no framing; IOExceptions pass to the caller.
     */
    @Throws(IOException::class)
    private fun writeBytes(outputStream: OutputStream, buffer: ByteArray) {
        outputStream.write(buffer)
    }

    /**
     * Removes the file named by originalFileId from the file group; unlike an add, no group patch
     * follows.
     */
    fun removeFile(context: Context) {
        manageFileGroup(context, uploadParams.originalFileId, true)
    }

    /**
     * Posts a body made only of the header part, closed by "--", to /sdk/v2/files. It uses the
     * given correlation ID rather than refreshing the task's one. Only 201 Created counts as
     * success; anything else throws RouteException.
     */
    fun finishFile(corId: String) {
        var responseCode: Int? = 0
        var deviceURL: String
        var outputStream: OutputStream? = null

        // The conflict flag is read from the task, so a flag set during createResumableFile also
        // applies here.
        deviceURL = uploadParams.deviceURL + "/sdk/v2/files" + if (uploadParams.resolveNameConflict()) "?resolveNameConflict=true" else ""
        val conn = URL(deviceURL).openConnection()
        conn.readTimeout = 120000
        conn.connectTimeout = 120000

        if (URLUtil.isHttpsUrl(deviceURL)) {
            with (conn as HttpsURLConnection) {
                requestMethod = "POST"
            }
        } else {
            with (conn as HttpURLConnection) {
                requestMethod = "POST"
            }
        }
        conn.setRequestProperty("X-Correlation-ID", corId)
        val token = uploadParams.accessToken!!
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")
        conn.doOutput = true

        outputStream = BufferedOutputStream(conn.getOutputStream())
        try {
            val finalHeader = headerPart() + "--"
            outputStream.write(finalHeader.toByteArray())
            outputStream.flush()

            responseCode = if (URLUtil.isHttpsUrl(deviceURL)) {
                with (conn as HttpsURLConnection) {
                    this.getResponseCode()
                }
            } else {
                with (conn as HttpURLConnection) {
                    this.getResponseCode()
                }
            }
            Logger.d("finish Response code $responseCode")
        } finally  {
            try { outputStream?.close() } catch(ignored: Exception) {}
        }

        when (responseCode) {
            HTTP_CREATED -> {}
            else -> {
                throw RouteException(responseCode!!, "[finish] file not created. Error message: $responseCode " + HttpConnector.readErrorStream(conn), deviceURL)
            }
        }
    }

    /**
     * Patches the file group with a JSON body. It holds previewFileID when the task is a preview,
     * and name when a group name is set and the log store has not recorded the group as renamed.
     * With neither field to send, it returns without a request; for example, a preview task whose
     * group was already renamed sends only previewFileID.
     */
    fun patchFileGroup(context: Context) {
        var responseCode: Int? = 0
        var deviceURL: String
        var newNameVersion = false

        val logStore = UploadLogStore.getInstance(context)

        if (!uploadParams.fileGroupName.isNullOrEmpty()) {
            // newNameVersion is true only when the store reports exactly false for this group.
            newNameVersion = logStore.isFileGroupRenamed(uploadParams.fileGroupId!!) == false // fg sent with new name 
        }

        if (newNameVersion == false && uploadParams.isPreview == false) {
            return
        }

        uploadParams.corId = Util.buildCorrelationId(context, uploadParams)
        deviceURL = uploadParams.deviceURL + String.format("/sdk/v1/fileGroups/%s", uploadParams.fileGroupId)
        val conn = URL(deviceURL).openConnection()
        conn.readTimeout = 120000
        conn.connectTimeout = 120000

        if (URLUtil.isHttpsUrl(deviceURL)) {
            with (conn as HttpsURLConnection) {
                requestMethod = "PATCH"
            }
        } else {
            with (conn as HttpURLConnection) {
                requestMethod = "PATCH"
            }
        }
        conn.setRequestProperty("X-Correlation-ID", uploadParams.corId)
        val token = uploadParams.accessToken!!
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "multipart/related;boundary=$boundary")

        var stream: OutputStream? = null

        try {
            conn.doOutput = true
            val previewFileJson = JSONObject()

            if (uploadParams.isPreview) {
                previewFileJson.put("previewFileID", uploadParams.fileUploadId)
            }
            if (newNameVersion) {
                previewFileJson.put("name", uploadParams.fileGroupName)
            }

            // The stream is kept in stream so the finally block can close it even if writing
            // fails.
            val outputStream = BufferedOutputStream(conn.outputStream).apply { stream = this }
            outputStream.write(previewFileJson.toString().toByteArray())
            outputStream.flush()
        } finally {
            try {
                stream?.close()
            } catch (ignored: Exception) {}
        }

        // The response code is read only after the body stream has been closed.
        responseCode = if (URLUtil.isHttpsUrl(deviceURL)) {
            with(conn as HttpsURLConnection) {
                this.responseCode
            }
        } else {
            with(conn as HttpURLConnection) {
                this.responseCode
            }
        }
        when (responseCode) {
            HTTP_NO_CONTENT -> {
                // The rename is recorded only after a 204, so a failed patch sends the name again
                // on the next call.
                if (newNameVersion) {
                    logStore.markFileGroupRenamed(uploadParams.fileGroupId!!)
                }
                Logger.d("patchFileGroup successfull $responseCode")
            }
            else -> {
                throw RouteException(responseCode, "[MultipartUpload] patch file group failed. Error message: $responseCode " + HttpConnector.readErrorStream(conn), deviceURL)
            }
        }
    }

    /**
     * Sends the stored header JSON as a PATCH to /sdk/v2/files/{fileId} with the given correlation
     * ID, and only 204 counts as success. header must be set, or the !! throws once the connection
     * is open but before any body is written.
     */
    fun updateFile(corId: String, fileId: String) {
        var responseCode: Int? = 0
        var deviceURL: String
        var outputStream: OutputStream? = null

        deviceURL = uploadParams.deviceURL + "/sdk/v2/files/$fileId"
        val conn = URL(deviceURL).openConnection()
        conn.readTimeout = 120000
        conn.connectTimeout = 120000

        if (URLUtil.isHttpsUrl(deviceURL)) {
            with (conn as HttpsURLConnection) {
                requestMethod = "PATCH"
            }
        } else {
            with (conn as HttpURLConnection) {
                requestMethod = "PATCH"
            }
        }
        conn.setRequestProperty("X-Correlation-ID", corId)
        val token = uploadParams.accessToken!!
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true

        outputStream = BufferedOutputStream(conn.getOutputStream())
        try {
            outputStream.write(header!!.toByteArray())
            outputStream.flush()

            responseCode = if (URLUtil.isHttpsUrl(deviceURL)) {
                with (conn as HttpsURLConnection) {
                    this.getResponseCode()
                }
            } else {
                with (conn as HttpURLConnection) {
                    this.getResponseCode()
                }
            }
            Logger.d("updateFile Response code $responseCode")
        } finally  {
            try { outputStream?.close() } catch(ignored: Exception) {}
        }

        when (responseCode) {
            HTTP_NO_CONTENT -> {}
            else -> {
                throw RouteException(responseCode!!, "[updateFile] file not updated. Error message: $responseCode " + HttpConnector.readErrorStream(conn), deviceURL)
            }
        }
    }

    /**
     * Uploads one chunk of up to length bytes starting at uploadTask.cursor and returns stats for
     * the bytes sent. The URL offset comes from uploadParams.cursor and done carries finish. A
     * final chunk to a device whose API version passes isDeviceVersionAtLeast also gets
     * contentHashConflict=true.
     */
    fun updateResumableFile(context: Context, uploadTask: UploadTask, length: Int, finish: Boolean): TransferStats {
        val timeStart = System.currentTimeMillis()
        val stats = TransferStats()

        // For example, fileUploadId f1, finish false and cursor 1048576 give
        // .../sdk/v2/files/f1/resumable/content?done=false&offset=1048576.
        val deviceURL = uploadParams.deviceURL!! + String.format("/sdk/v2/files/%s/resumable/content?done=%s&offset=%s", uploadParams.fileUploadId, finish, uploadParams.cursor)
        val resolvedURL = if (finish && FileHashResolver.INSTANCE.isDeviceVersionAtLeast(uploadTask.deviceApiVersion)) {
            "$deviceURL&contentHashConflict=true"
        } else {
            deviceURL
        }

        val conn = URL(resolvedURL).openConnection()
        conn.readTimeout = 120000
        conn.connectTimeout = 120000

        // Both URL kinds are used through HttpURLConnection, which HttpsURLConnection extends; the
        // second cast only checks the type.
        var buf = conn as HttpURLConnection
        if (URLUtil.isHttpsUrl(resolvedURL)) {
            buf = conn as HttpsURLConnection
        }
        buf.requestMethod = "PUT"
        buf.setRequestProperty("Accept", "*/*")
        buf.setRequestProperty("Accept-Encoding", "gzip, deflate")
        buf.setRequestProperty("Accept-Language", "en-us")
        val token = uploadParams.accessToken!!
        buf.setRequestProperty("Authorization", "Bearer $token")
        buf.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        buf.setRequestProperty("X-Correlation-ID", uploadTask.corId!!)
        buf.doOutput = true

        val outputStream = BufferedOutputStream(buf.outputStream)
        var uploadedBytes = 0
        var responseCode: Int
        try {
            // The copy and the response read share one try, so the stream is closed whichever of
            // them fails.
            uploadedBytes = copyFileContent(context, outputStream, uploadTask.fileUri, uploadTask.cursor, length)
            outputStream.flush()
            responseCode = if (URLUtil.isHttpsUrl(resolvedURL)) {
                with (buf as HttpsURLConnection) {
                    this.responseCode
                }
            } else {
                with (buf as HttpURLConnection) {
                    this.responseCode
                }
            }
        } finally {
            try { outputStream?.close() } catch(ex: Exception) {}
        }

        // Only 204 is success. A failure is logged as COMMITT_ERROR for the final chunk or
        // RESUME_ERROR otherwise, with the bytes written, and then thrown.
        when (responseCode) {
            HTTP_NO_CONTENT -> {}
            else -> {
                val errorMessage = "[updateResumableFile] response is empty. Error message: $responseCode " + HttpConnector.readErrorStream(conn)
                val errorType = if (finish) EventType.COMMITT_ERROR else EventType.RESUME_ERROR

                // add analytics
                UploadAnalytics.logFailure(context, uploadTask, UploadEvent(timeStart, errorType, responseCode, errorMessage, uploadedBytes, uploadTask.corId))
                throw RouteException(responseCode, errorMessage, resolvedURL)
            }
        }

        // Set after every accepted chunk and before any group work, so it stays set even if the
        // add or removal below throws.
        uploadParams.setPostProcessOnly(true)

        // We are committing file because no more content, can add to fg
        if (finish) {
            // Without a group ID, both the add and the group patch that follows it are skipped.
            if (!uploadParams.fileGroupId.isNullOrEmpty()) {
                addFile(context)
            }
        }
        // Remove the original file if necessary
        if (finish && uploadParams.originalFileId.isNotEmpty()) {
            // Runs only on the final chunk while originalFileId is set. It runs
            // after the add, so a failed add throws before the original is removed.
            removeFile(context)
        }

        // add analytics
        val committDone = if (finish) EventType.COMMITTED else EventType.RESUMED
        // Success is logged as COMMITTED or RESUMED with the bytes written in this chunk.
        UploadAnalytics.logSuccess(context, uploadTask, UploadEvent(timeStart, committDone, responseCode, "", uploadedBytes, uploadTask.corId))

        // The stats come from finish applied to this chunk's byte count, not the file total.
        return stats.finish(uploadedBytes)
    }

}
