/*
 * Talks to a storage device's REST file API over HTTP to prepare and check uploads. It finds or
 * creates the device-named upload folder, pages through that folder's listing into lookup maps by
 * name, hash, size and date, and decides whether a local file is already on the device by name
 * plus either content hash or size. Most GET calls go through makeRequest, which turns any non-200
 * status into a RouteException carrying the code; callers such as getOrCreateUploadFolder and
 * checkServerConnection branch on that code. The ETag probe instead uses one lazily built OkHttp
 * client shared by all instances. Several methods read deviceURL, accessToken and corId from the
 * UploadTask, so enqueueUpload or the caller must fill them first.
 */
package app.upload.data

import android.content.Context
import android.text.TextUtils
import android.util.Log
import logging.Logger
import app.auth.TokenStore
import app.media.CameraBackupScanner as CameraScannerUtil
import app.media.FileHashResolver
import app.media.Util
import app.upload.UploadCallback
import app.upload.UploadDispatcher
import app.upload.UploadService
import app.upload.error.FolderNotFoundException
import app.upload.error.HttpStatusException
import app.upload.error.RouteException
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.model.ScanInfo
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.connection.RouteType
import network.HttpConnector
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import collection.LongMap
import upload2.UploadRouteManager
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

/**
 * Implements UploadService with stateless request helpers; per-call state lives in the UploadTask
 * and in the maps passed in.
 */
class RestSdkWrapper : UploadService {
    private val tag = "RestSDKWrapper"
    private val devicePath = "/device/v1/device/"
    private val networkPathFormat = "/v1/device/%s/network"
    private val filesPath = "/sdk/v2/files/"
    /**
     * Paths ending in Format are filled with String.format; the name argument must already be
     * URL-encoded by the caller.
     */
    private val fileSearchByNameFormat =
        "/sdk/v2/filesSearch/parentAndName?fields=id&parentID=%s&name=%s"
    private val childFilesFormat =
        "/sdk/v2/filesSearch/parents?fields=id,image,pageToken,files.name,files.size,files.image&ids=%s&limit=%s"
    private val childFilesWithCustomFormat =
        "/sdk/v2/filesSearch/parents?fields=id,custom,image,pageToken,files.name,files.size,files.image&ids=%s&limit=%s"
    private val folderSearchFormat = "/sdk/v2/filesSearch/parents?fields=id,custom,pageToken&ids=%s&limit=%s"
    private val hashSearchFormat = "/sdk/v2/filesSearch/parentAndContentHash?parentID=%s&contentHash=%s&checkOnly=true"
    /**
     * Sent as the limit query value on every listing request; larger folders are read page by page
     * through pageToken.
     */
    private val pageSize = "1000"
    private val connectTimeout = 60000
    private val readTimeout = 60000
    /**
     * The shorter probe timeouts apply only when checkServerConnection is called with
     * enableTimeout true; every other request uses the two values above.
     */
    private val probeConnectTimeout = 10000
    private val probeReadTimeout = 5000
    private val deviceFieldsPath = "/sdk/v1/device?fields=id"

    companion object {
        /**
         * One client for the whole process, so its connection pool is reused across fetchEtag
         * calls.
         */
        private var client: OkHttpClient? = null

        // Creates the shared client on first use.
        private fun getClient(): OkHttpClient? {
            if (client == null) {
                // Keeps up to 5 idle connections alive for 60 seconds each.
                val connectionPool = ConnectionPool(
                    5, 60,
                    TimeUnit.SECONDS
                )
                val builder = OkHttpClient.Builder()
                    .connectionPool(connectionPool)
                client = builder.build()
            }
            return client
        }
    }

    @Throws(Exception::class)
    private fun createUploadFolder(context: Context, params: UploadTask) {
        // The correlation id is stored on the task here and then rebuilt separately for
        // finishFile.
        params.corId = Util.buildCorrelationId(context, params)
        val multipartUploader = MultipartUploader(params)
        val scanner = CameraScannerUtil
        val folderName = scanner.getDeviceName()
        val parentID = scanner.getOwnerName(context)
        // Zero creation and modification times are passed on to buildMetadataHeader's clamping,
        // and the empty hash leaves the custom field out of the header.
        val header = buildMetadataHeader(
            folderName,
            parentID,
            0,
            0,
            true,
            ""
        )
        multipartUploader.setHeader(header)
        val corrId = Util.buildCorrelationId(context, params)
        multipartUploader.finishFile(corrId)
    }

    /**
     * Fills the caller's maps from one listing page of parentID and then recurses on the returned
     * pageToken until a page has none, so all pages end up merged into the same maps.
     */
    private fun searchFiles(
        fileMap: MutableMap<String, String>,
        hashes: MutableMap<String, MutableList<String>>?,
        sizeMap: LongMap<MutableList<String>>,
        dateMap: LongMap<MutableList<String>>,
        url: String,
        token: String,
        corrId: String,
        parentID: String,
        canUseHash: Boolean,
        pageToken: String? = null
    ) {
        // Only the hash-capable format asks the server for the custom field, which holds the
        // stored content hash.
        val format = if (canUseHash) childFilesWithCustomFormat else childFilesFormat
        val childPath = String.format(format, parentID, pageSize)
        // An empty or null pageToken requests the first page; for example a second call with token
        // "abc" appends &pageToken=abc to the URL.
        val hasToken = pageToken?.isNotEmpty() ?: false
        val callUrl = "$url$childPath${if (hasToken) "&pageToken=$pageToken" else ""}"
        val response = sendGetRequest(callUrl, token, corrId)
        if (TextUtils.isEmpty(response)) {
            Logger.d("filesSearch: Response is empty")
            // An empty body is treated as a failure rather than an empty folder, and it aborts the
            // whole scan.
            throw Exception("filesSearch: Response is empty")
        }
        val parentObj = JSONObject(response)
        // A page without a files array ends the scan at once, even if it also carries a pageToken.
        if (!parentObj.has("files")) return
        val filesArr = parentObj.getJSONArray("files")
        val size = filesArr.length()
        for (i in 0 until size) {
            val json = filesArr.getJSONObject(i)
            val id = json.optString("id")
            val name = json.optString("name")
            val hash = json.optString("custom")
            val image = json.optJSONObject("image")
            // Names are unique keys here, so a later entry with the same name replaces the earlier
            // id.
            fileMap[name] = id
            // In hash mode a file is indexed only by hash; the continue skips the date and size
            // maps, so both stay empty for that file.
            if (canUseHash && hashes != null) {
                val mapList = hashes[hash] ?: mutableListOf()
                mapList.add(name)
                hashes[hash] = mapList
                continue
            }
            // A file goes into dateMap only when its image date parses; the key is the parsed
            // date's epoch milliseconds.
            if (image != null) {
                val dateText = image.optString("date")
                val date = if (dateText.isNotEmpty()) {
                    Util.parseDate(dateText)
                } else null
                if (date != null) {
                    val time = date.time
                    val mapList = dateMap.get(time) ?: mutableListOf()
                    mapList.add(name)
                    dateMap.put(time, mapList)
                }
            }
            // optLong yields 0 when size is missing, so such files group under key 0.
            val fileSize = json.optLong("size")
            val mapList = sizeMap.get(fileSize) ?: mutableListOf()
            mapList.add(name)
            sizeMap.put(fileSize, mapList)
        }
        // Recursion depth grows by one per page, so the number of stack frames tracks the folder
        // size divided by pageSize.
        if (parentObj.has("pageToken")) {
            val newPageToken = parentObj.optString("pageToken")
            if (newPageToken.isNotEmpty()) {
                searchFiles(
                    fileMap,
                    hashes,
                    sizeMap,
                    dateMap,
                    url,
                    token,
                    corrId,
                    parentID,
                    canUseHash,
                    newPageToken
                )
            }
        }
    }

    @Throws(Exception::class)
    private fun getUploadFolderId(context: Context, params: UploadTask): String {
        val deviceUrl: String = params.deviceURL!!
        val token: String = params.accessToken!!
        val scanner = CameraScannerUtil
        // URLEncoder encodes spaces as plus, so they are switched to %20 for use in a query value;
        // for example "My Phone" becomes "My%20Phone".
        val folderName = URLEncoder.encode(scanner.getDeviceName(), "UTF-8")
        val value = folderName.replace("+", "%20")
        val parentID = scanner.getOwnerName(context)
        return findFileIdByName(
            deviceUrl,
            token,
            value,
            parentID,
            Util.buildCorrelationId(context, params)
        )
    }

    /**
     * Asks the device whether a file with the task's hash already exists in the target folder; a
     * 204 reply means yes.
     */
    private fun hasSameContentHash(params: UploadTask): Boolean {
        var isExist = false
        try {
            val deviceUrl = params.deviceURL!!
            val hashSearchPath = String.format(
                hashSearchFormat,
                params.targetFolderId,
                params.hash
            )
            val callUrl = "$deviceUrl$hashSearchPath"
            val conn =
                HttpConnector.openConnection2(
                    callUrl,
                    "GET",
                    params.accessToken,
                    params.corId,
                    readTimeout,
                    connectTimeout
                )
            val responseCode = HttpConnector.getResponseCode2(conn)
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                isExist = true
            }
        } catch (e: Exception) {
        }
        return isExist
    }

    /**
     * Hash-based listing is enabled only when the device's firmware and API version meet
     * FileHashResolver's minimum.
     */
    private fun isHashSearchEnabled(params: UploadTask): Boolean {
        return FileHashResolver.INSTANCE.isMinimumVersionMet(
            params.deviceFirmware,
            params.deviceApiVersion
        )
    }

    @Throws(Exception::class)
    private fun makeRequest(
        url: String,
        token: String,
        connectTimeout: Int,
        readTimeout: Int,
        corrId: String,
        shouldReadResponse: Boolean
    ): String {
        val connection = HttpConnector.openConnection2(
            url, "GET", token, corrId, readTimeout, connectTimeout
        )
        val responseCode = HttpConnector.getResponseCode2(connection)
        if (responseCode != HttpURLConnection.HTTP_OK) {
            val error = HttpConnector.readErrorStream(connection)
            throw RouteException(
                responseCode,
                "[RestSDKWrapper] makeRequest: Request failed for URL: $url; Error message: $error",
                url
            )
        }
        return if (shouldReadResponse) HttpConnector.readStream(connection.inputStream) else ""
    }

    @Throws(Exception::class)
    private fun sendGetRequest(url: String, token: String, corrId: String, shouldReadResponse: Boolean = true
    ): String {
        return makeRequest(
            url,
            token,
            connectTimeout,
            readTimeout,
            corrId,
            shouldReadResponse
        )
    }

    @Throws(Exception::class)
    private fun enqueueUpload(context: Context, params: UploadTask, overrideDeviceUrl: Boolean) {
        params.accessToken = TokenStore.INSTANCE.getValidToken(context, false, false)
        if (overrideDeviceUrl || params.deviceURL.isNullOrEmpty()) {
            UploadRouteManager.getInstance(context).scheduleRouteUpdate(params)
        }
    }

    /**
     * Finds the remote file with the same encoded name in the target folder, then compares it by
     * hash or by size using the stored device hash-support setting.
     */
    override fun isAlreadyUploaded(context: Context, params: UploadTask): Boolean {
        val deviceUrl = params.deviceURL!!
        val token = params.accessToken!!
        val filename = URLEncoder.encode(params.name, "UTF-8").replace("+", "%20")
        val parentID = params.targetFolderId
        // findFileIdByName rejects an empty parent id, so targetFolderId must already be set, as
        // searchUploadFiles does.
        val corId = params.corId!!
        val fileId = findFileIdByName(
            deviceUrl,
            token,
            filename,
            parentID,
            corId
        )
        val canUseHash = AutoSettingsStore.getDeviceHashSupported(context)
        return isSameFile(params, fileId, canUseHash)
    }

    /**
     * Always refreshes the route first, then either hands hash-upgrade tasks to startUpload or
     * skips the upload when the device already holds a file with the same content hash.
     */
    override fun upload(context: Context, params: UploadTask, callback: UploadCallback) {
        enqueueUpload(context, params, true)
        if (params.isNeedHashUpgrade) {
            UploadDispatcher.startUpload(context, this, params, callback)
            return
        }
        val isSupported = FileHashResolver.INSTANCE.isDeviceVersionAtLeast(params.deviceApiVersion)
        // The hash lookup runs only on devices whose API version is new enough; on older ones the
        // task goes straight to the retry checks.
        val hasHashApi = isSupported && hasSameContentHash(params)
        if (!(isSupported && hasHashApi)) {
            // A first attempt goes straight to retryUpload; a retried task goes there only when
            // Util.tryUpload returns false.
            if (params.retryCount == 0 || params.retryCount > 0 && !Util.tryUpload(
                    context,
                    this,
                    params
                )
            ) {
                UploadDispatcher.retryUpload(context, this, params, callback)
            }
        }
    }

    /**
     * Sends a HEAD request for the file content at the given resolution and returns its etag
     * header, falling back to Util.sessionId when the request fails or the header is missing or
     * empty.
     */
    override fun fetchEtag(context: Context, params: UploadTask, resolution: String): String {
        var etag: String? = null
        var response: Response? = null
        try {
            val deviceUrl = params.deviceURL
            val path = String.format(
                "/sdk/v3/files/%s/content?size=%s&tempSizeMax=1024",
                params.fileUploadId, resolution
            )
            val callUrl = URL("$deviceUrl$path")
            val request: Request = Request.Builder()
                .head().url(callUrl)
                .addHeader("Accept", "*/*")
                .addHeader("X-Correlation-ID", Util.buildCorrelationId(context, params))
                .addHeader("Authorization", "Bearer " + params.accessToken)
                .build()
            // Unlike the other calls, this goes through the shared OkHttp client rather than
            // HttpConnector.
            val client = getClient()!!
            response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val headers = response.headers
                if (headers.size > 0) {
                    etag = headers["etag"]
                }
            }
        } catch (e: Exception) {
            Logger.e("updateEtag", e)
        } finally {
            // Closing in finally releases the pooled connection even when reading the headers
            // fails.
            response?.body?.close()
            response?.close()
        }
        if (etag == null || etag.isEmpty()) {
            etag = Util.sessionId
        }
        return etag
    }

    @Throws(Exception::class)
    fun collectFilesByHash(
        hashMap: MutableMap<String, MutableList<String>>,
        requestURL: String,
        token: String,
        corId: String,
        parentID: String,
        parentPageToken: String
    ) {
        val path = String.format(folderSearchFormat, parentID, pageSize)
        val hasToken = parentPageToken.isNotEmpty()
        val url = requestURL + path + if (hasToken) "&pageToken=$parentPageToken" else ""
        val response = sendGetRequest(url, token, corId)
        if (TextUtils.isEmpty(response)) {
            Logger.d("filesSearch: Response is empty")
            throw Exception("filesSearch: Response is empty")
        }
        val parentObj = JSONObject(response)
        if (!parentObj.has("files")) return
        val filesArr = parentObj.getJSONArray("files")
        val size = filesArr.length()
        for (i in 0 until size) {
            val json = filesArr.getJSONObject(i)
            val id = json.optString("id")
            val hash = json.optString("custom")
            val mapList = hashMap[hash] ?: mutableListOf()
            // Files with no custom value all group under the empty-string key, because optString
            // returns an empty string.
            mapList.add(id) // Add id to list
            hashMap[hash] = mapList // Put in HashMap
        }
        if (parentObj.has("pageToken")) {
            val newPageToken = parentObj.optString("pageToken")
            if (newPageToken.isNotEmpty()) {
                collectFilesByHash(
                    hashMap,
                    requestURL,
                    token,
                    corId,
                    parentID,
                    newPageToken
                )
            }
        }
    }

    @Throws(RouteException::class)
    fun getOrCreateUploadFolder(context: Context, params: UploadTask): String {
        return try {
            enqueueUpload(context, params, false)
            getUploadFolderId(context, params)
        } catch (e: RouteException) {
            // Only a 404 triggers creation; every other route failure propagates unchanged.
            if (e.code != HttpURLConnection.HTTP_NOT_FOUND) throw e
            try {
                Logger.d("Upload folder does not exist, creating new")
                createUploadFolder(context, params)
                getUploadFolderId(context, params)
            } catch (e1: RouteException) {
                // When no autobackup root folder id is stored, the original 404 is rethrown
                // instead of the creation error.
                if (AutoSettingsStore.getAutobackupRootFolderId(context).isEmpty()) throw e
                // A second 404 after creation becomes FolderNotFoundException, so callers can tell
                // a missing folder apart from other route errors.
                if (e1.code == HttpURLConnection.HTTP_NOT_FOUND) throw FolderNotFoundException()
                // Other failures while creating the folder yield an empty id.
                ""
            }
        }
    }

    @Throws(Exception::class)
    fun findFileIdByName(
        requestURL: String, token: String, fileName: String, parentID: String, corId: String
    ): String {
        // Blank arguments fail fast with IllegalArgumentException before any network call is made.
        require(!(TextUtils.isEmpty(requestURL) || token.isEmpty() || fileName.isEmpty() || parentID.isEmpty())) {
            "url, token, filename and parent id cannot be null"
        }
        val filesSearchUrl =
            "$requestURL${String.format(fileSearchByNameFormat, parentID, fileName)}"
        val response = sendGetRequest(filesSearchUrl, token, corId)
        if (TextUtils.isEmpty(response)) return ""
        val parentObj = JSONObject(response)

        // Get the value of "id" key.
        val value = parentObj.optString("id")
        return if (value.isEmpty()) "" else value
    }

    @Throws(Exception::class)
    override fun searchUploadFiles(context: Context, params: UploadTask): ScanInfo {
        val parentID = getOrCreateUploadFolder(context, params)
        params.targetFolderId = parentID
        params.corId = Util.buildCorrelationId(context, params)
        val canUseHash = isHashSearchEnabled(params)

        // Maps of file names by hash, id, size and date
        val hashes: MutableMap<String, MutableList<String>>? = if (canUseHash) HashMap() else null
        val fileMap = HashMap<String, String>()
        val sizeMap = LongMap<MutableList<String>>()
        val dateMap = LongMap<MutableList<String>>()
        val deviceUrl = params.deviceURL!!
        val token = params.accessToken!!
        val corId = params.corId!!
        searchFiles(
            fileMap,
            hashes,
            sizeMap,
            dateMap,
            deviceUrl,
            token,
            corId,
            parentID,
            canUseHash,
            ""
        )
        return ScanInfo(fileMap, hashes, sizeMap, dateMap, canUseHash)
    }

    /**
     * Builds the JSON metadata sent ahead of an upload; the creation and modification times are
     * each passed with the current time to Util.clampToRange, then combined by
     * Util.adjustModifiedTime.
     */
    fun buildMetadataHeader(
        name: String,
        parentID: String,
        cTime: Long,
        mTime: Long,
        isFolder: Boolean,
        hash: String? = null
    ): String {
        val header = JSONObject()
        try {
            header.put("name", name).put("parentID", parentID)
            val curTime = System.currentTimeMillis()
            val cDate = Util.clampToRange(cTime, curTime)
            val mDate = Util.clampToRange(mTime, curTime)
            val modifiedTime = Util.adjustModifiedTime(mDate, cDate)
            header.put("cTime", Util.formatTimestamp(cDate.toLong()))
            header.put("mTime", Util.formatTimestamp(modifiedTime))
            // Folders get a fixed mimeType value, and files leave it out.
            if (isFolder) {
                header.put("mimeType", "application/x.wd.dir")
            }
            if (hash != null && hash.isNotEmpty()) {
                header.put("custom", hash)
            }
        } catch (e: JSONException) {
            Log.d(tag, e.message ?: "")
        }
        return header.toString()
    }

    @Throws(Exception::class)
    fun getDeviceNetwork(
        deviceServiceUrl: String,
        deviceId: String,
        token: String,
        corId: String,
        useInternalPath: Boolean = false
    ): Map<String, String> {
        require(!(TextUtils.isEmpty(deviceServiceUrl) || deviceId.isEmpty())) { "url and device id cannot be null" }
        // useInternalPath selects the network endpoint; otherwise the device path is used with the
        // id appended.
        val path = if (useInternalPath) {
            val internalUrl = String.format(networkPathFormat, deviceId)
            "$deviceServiceUrl$internalUrl"
        } else "$deviceServiceUrl$devicePath$deviceId"
        val response = sendGetRequest(path, token, corId)
        val json = JSONObject(response)
        val data = json.getJSONObject("data")
        // getJSONObject throws when data, network or firmware is missing, while the optString
        // fields fall back to empty strings.
        val nwObj = data.getJSONObject("network")

        // Get device key-value pairs
        return mapOf(
            "type" to data.optString("type"),
            "cloudConnected" to data.optString("cloudConnected"),
            "apiVersion" to data.optString("apiVersion"),
            "firmware" to data.getJSONObject("firmware").optString("wiri"),
            // Add network values
            RouteType.INTERNAL_DNS.title to "https://${nwObj.optString("internalDNSName")}",
            RouteType.INTERNAL.title to nwObj.optString("internalURL"),
            RouteType.PF.title to nwObj.optString("portForwardURL"),
            RouteType.RELAY.title to nwObj.optString("proxyURL")
        )
    }

    /**
     * Reports true only for a 200 on the file's metadata; every other status or error gives false.
     */
    fun fileExists(
        requestURL: String,
        token: String,
        fileUploadID: String,
        corId: String
    ): Boolean {
        var isExist = false
        try {
            val filesUrl = "$requestURL$filesPath$fileUploadID"
            val conn =
                HttpConnector.openConnection2(
                    filesUrl,
                    "GET",
                    token,
                    corId,
                    readTimeout,
                    connectTimeout
                )
            val responseCode = HttpConnector.getResponseCode2(conn)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                isExist = true
            }
        } catch (e: Exception) {
        }
        return isExist
    }

    /**
     * Probes the device with a light GET and reports whether it can be reached.
     */
    fun checkServerConnection(
        requestURL: String, token: String, corId: String, enableTimeout: Boolean = true
    ): Boolean {
        require(!TextUtils.isEmpty(requestURL)) { "url cannot be null" }
        require(!TextUtils.isEmpty(token)) { "token cannot be null" }

        try {
            val path = "$requestURL$deviceFieldsPath"
            if (enableTimeout) {
                makeRequest(
                    path,
                    token,
                    probeConnectTimeout,
                    probeReadTimeout,
                    corId,
                    false
                )
            } else {
                sendGetRequest(path, token, corId, false)
            }
            return true
        } catch (e: Exception) {
            // Network-level failures and a 404 mean unreachable; other route errors are rethrown,
            // and any other exception falls through to the final return true.
            if (e is SocketException || e is SocketTimeoutException ||
                e is SSLException || e is UnknownHostException
            ) {
                return false
            } else if (e is RouteException) {
                if (e.code == HttpURLConnection.HTTP_NOT_FOUND) {
                    return false
                } else throw e
            }
        }
        return true
    }

    @Throws(Exception::class)
    fun isSameFile(params: UploadTask, fileUploadID: String, hashCheck: Boolean): Boolean {
        val url = params.deviceURL + filesPath + fileUploadID
        val conn =
            HttpConnector.openConnection2(
                url,
                "GET",
                params.accessToken,
                params.corId,
                readTimeout,
                connectTimeout
            )

        val responseCode = HttpConnector.getResponseCode2(conn)
        if (responseCode != HttpURLConnection.HTTP_OK) {
            val error = HttpConnector.readErrorStream(conn)
            throw RouteException(
                responseCode,
                "[RestSDKWrapper] validateIfSameFile: Request failed. Error message: $error",
                url
            )
        }
        val stream = conn.inputStream
        val fileObj = HttpConnector.parseJson(stream)
        // An empty JSON object is reported as HttpStatusException with code 1.
        if (fileObj.length() == 0) {
            throw HttpStatusException(
                1, "[RestSDKWrapper] validateIfSameFile: Response is empty"
            )
        }

        // Check for similarity based on conditions
        if (hashCheck) {
            val value = fileObj.getString("custom")
            // This is an equality test against the local hash. getString
            // throws JSONException when "custom" is absent.
            if (params.hash != value) return false
        } else {
            var fileSize = params.fileSize
            val name = fileObj.optString("name")
            val targetSize = fileObj.getLong("size")
            // When the remote size is a multiple of 1024, the local size is rounded up to the next
            // multiple before comparing; for example 3000 leaves remainder 952, gains 72 and
            // becomes 3072, while 2048 stays 2048.
            if (targetSize % 1024 == 0L) {
                val rSize = fileSize % 1024
                if (rSize > 0) fileSize += (1024 - rSize)
            }
            // Both name and adjusted size must match; a mismatch in either returns false.
            if (params.name != name || fileSize != targetSize) return false
        }
        Log.e(tag, "Both files are same")
        return true
    }
}
