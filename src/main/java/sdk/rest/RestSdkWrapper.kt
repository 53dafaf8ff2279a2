/*
 * Wraps GET calls against a device's REST API, where every URL is a device base URL followed by
 * one of the path templates below. makeRequest opens the connection through HttpConnector, turns
 * any status other than 200 into ApiException and optionally returns the body. The two listing
 * methods fill maps supplied by the caller and call themselves once per page token, so all pages
 * end up in the same maps. Other calls search by name or content hash, check that files exist,
 * compare remote metadata with an UploadItem, read device network routes, ping the device and
 * build the JSON header for file creation.
 */
package sdk.rest

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.collection.set
import app.upload.error.HttpStatusException2 as ApiErrorResponse
import errors.ApiException
import app.camera.StorageUtils2
import collection.LongMap as LongKeyedMap
import com.selrovik.keystone.android.upload.model.UploadItem
import com.selrovik.keystone.android.upload.upload.connection.RouteType
import network.HttpConnector
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class RestSdkWrapper {

    private val TAG = "RestSDKWrapper"
    private val deviceInfoPath = "/sdk/v1/device?fields=id"
    private val filesPath = "/sdk/v2/files/"
    private val devicePath = "/device/v1/device/"
    private val networkPath = "/v1/device/%s/network"
    /**
     * Parent ID goes in the first %s and the file name in the second; only the name is URI-encoded
     * by the caller.
     */
    private val fileByNameSearchPath = "/sdk/v2/filesSearch/parentAndName?fields=id&parentID=%s&name=%s"
    /**
     * Each search template takes the parent ID and then pageLimit; the listing methods append any
     * page token after formatting.
     */
    private val filesSearchPath =
        "/sdk/v2/filesSearch/parents?fields=id,image,pageToken,files.name,files.size,files.image&ids=%s&limit=%s"
    private val filesSearchWithCustomPath =
        "/sdk/v2/filesSearch/parents?fields=id,custom,image,pageToken,files.name,files.size,files.image&ids=%s&limit=%s"
    private val filesSearchCustomPath =
        "/sdk/v2/filesSearch/parents?fields=id,custom,pageToken&ids=%s&limit=%s"
    private val contentHashSearchPath =
        "/sdk/v2/filesSearch/parentAndContentHash?parentID=%s&contentHash=%s&checkOnly=true"

    /**
     * This is kept as a string because it is inserted through %s, so every search page asks for up
     * to 1000 entries.
     */
    private val pageLimit = "1000"
    private val connectTimeout = 60000
    private val readTimeout = 60000
    /**
     * These shorter ping values are used only by pingDevice on the old API; every other request
     * uses the 60000 pair above.
     */
    private val pingConnectTimeout = 10000
    private val pingReadTimeout = 5000

    @Throws(
        IOException::class,
        ApiException::class
    )
    /**
     * Returns the body only when readResponse is true and otherwise returns "" without opening the
     * input stream. Any status except 200, including 204, throws ApiException with the code, the
     * error-stream text and the URL.
     */
    private fun makeRequest(
        requestURL: String,
        token: String,
        connectTimeout: Int,
        readTimeout: Int,
        corId: String,
        readResponse: Boolean
    ): String {
        val conn = HttpConnector.openConnection2(requestURL, "GET", token, corId, connectTimeout = connectTimeout, readTimeout = readTimeout)

        val responseCode = HttpConnector.getResponseCode2(conn)
        if (responseCode != 200) {
            throw ApiException(
                responseCode,
                "[RestSDKWrapper] makeRequest: Request failed for URL: " +
                        requestURL + "; Error message: " + HttpConnector.readErrorStream(conn),
                requestURL
            )
        }

        return if (readResponse) {
            val stream: InputStream = conn.inputStream
            HttpConnector.readStream(stream)
        } else {
            ""
        }
    }

    @Throws(IOException::class, ApiException::class, JSONException::class)
    fun listFilesInto(
        fileIdStore: MutableMap<String, String>,
        fileIdStoreByCustom: MutableMap<String, MutableList<String>>?,
        fileNameStoreBySize: LongKeyedMap<MutableList<String>>,
        fileNameStoreByDate: LongKeyedMap<MutableList<String>>,
        device: String,
        token: String,
        corId: String,
        parentID: String,
        isFileUploaded: Boolean,
        pageToken: String
    ) {

        // For example, parentID "p1" with pageToken "t2" gives
        // "...&ids=p1&limit=1000&pageToken=t2"; the token is appended as received, without
        // encoding.
        val relativeURL = String.format(
            if (isFileUploaded) filesSearchWithCustomPath else filesSearchPath,
            parentID,
            pageLimit
        ) + (if (pageToken.isNotEmpty()) "&pageToken=$pageToken" else "")

        val filesJsonString = requestGet(device + relativeURL, token, corId, true)

        // An empty body throws a plain Exception rather than ApiException.
        if (filesJsonString.isEmpty()) {
            Logger.log("filesSearch: Response is empty")
            throw Exception("filesSearch: Response is empty")
        } else {
            val resJson = JSONObject(filesJsonString)
            // A response without "files" ends the listing, and any pageToken in that response is
            // not followed.
            if (!resJson.has("files")) {
                return
            }

            val filesJson = resJson.getJSONArray("files")
            for (i in 0 until filesJson.length()) {
                val fObj = filesJson.getJSONObject(i)
                val fileName = fObj.optString("name")
                val fileID = fObj.optString("id")
                val custom = fObj.optString("custom")
                val fileImage = fObj.optJSONObject("image")

                // File names are the keys, so a later entry with the same name replaces the
                // earlier ID.
                fileIdStore[fileName] = fileID

                // The custom grouping happens only when both conditions hold, and then the size
                // and date maps stay untouched. Otherwise, including the case where isFileUploaded
                // is set but no custom map was passed, names are indexed by date and size.
                if (isFileUploaded && fileIdStoreByCustom != null) {
                    val fileIdsByCustomKey = fileIdStoreByCustom[custom] ?: mutableListOf()
                    fileIdsByCustomKey.add(fileName)
                    fileIdStoreByCustom[custom] = fileIdsByCustomKey
                } else {
                    if (fileImage != null) {
                        val dateAdded = fileImage.optString("date")
                        if (dateAdded.isNotEmpty()) {
                            // A date that parseDate cannot handle returns null, so the file is
                            // left out of the date map but still indexed by size.
                            val date = StorageUtils2.parseDate(dateAdded)
                            if (date != null) {
                                val dateLong = date.time
                                val fileNamesForDate = fileNameStoreByDate.get(dateLong) ?: mutableListOf()
                                fileNamesForDate.add(fileName)
                                fileNameStoreByDate[dateLong] = fileNamesForDate
                            }
                        }
                    }

                    // optLong returns 0 when "size" is missing, so such files are grouped under
                    // size 0.
                    val sizeLong = fObj.optLong("size")
                    val fileNamesForSize = fileNameStoreBySize.get(sizeLong) ?: mutableListOf()
                    fileNamesForSize.add(fileName)
                    fileNameStoreBySize[sizeLong] = fileNamesForSize
                }
            }

            if (resJson.has("pageToken")) {
                val nextPageToken = resJson.optString("pageToken")
                if (nextPageToken.isNotEmpty()) {
                    // Each further page adds one level of recursion and adds to the same maps that
                    // the caller passed in.
                    listFilesInto(
                        fileIdStore,
                        fileIdStoreByCustom,
                        fileNameStoreBySize,
                        fileNameStoreByDate,
                        device,
                        token,
                        corId,
                        parentID,
                        isFileUploaded,
                        nextPageToken
                    )
                }
            }
        }
    }

    /**
     * Collects the file IDs of the parent folder grouped by their custom value, following page tokens.
     */
    @Throws(Exception::class)
    fun collectFileIdsByCustom(
        out: MutableMap<String, MutableList<String>>,
        device: String,
        token: String,
        corId: String,
        parentID: String,
        pageToken: String
    ) {
        // This template requests only id, custom and pageToken, so the maps are keyed by custom
        // value and hold file IDs instead of names.
        val relativeURL = String.format(
            filesSearchCustomPath,
            parentID,
            pageLimit
        ) + (if (pageToken.isNotEmpty()) "&pageToken=$pageToken" else "")

        val filesJsonString = requestGet(device + relativeURL, token, corId, true)

        if (filesJsonString.isEmpty()) {
            Logger.log("filesSearch: Response is empty")
            throw Exception("filesSearch: Response is empty")
        } else {
            val resJson = JSONObject(filesJsonString)
            if (!resJson.has("files")) {
                return
            }

            val filesJson = resJson.getJSONArray("files")
            for (i in 0 until filesJson.length()) {
                val fObj = filesJson.getJSONObject(i)
                val fileId = fObj.optString("id")
                val custom = fObj.optString("custom")
                // Files that share a custom value are collected in one list, in response order
                // across all pages.
                val list = out[custom] ?: mutableListOf()
                list.add(fileId)
                out[custom] = list
            }

            if (resJson.has("pageToken")) {
                val nextPageToken = resJson.optString("pageToken")
                if (nextPageToken.isNotEmpty()) {
                    collectFileIdsByCustom(out, device, token, corId, parentID, nextPageToken)
                }
            }
        }
    }

    @Throws(IOException::class, ApiException::class, JSONException::class)
    fun findFileIdByName(
        device: String,
        token: String,
        fileName: String,
        parentID: String,
        corId: String
    ): String {

        // Any empty argument throws IllegalArgumentException before a request is made; corId is
        // not checked.
        require(!(TextUtils.isEmpty(device) || TextUtils.isEmpty(token) ||
                TextUtils.isEmpty(fileName) || TextUtils.isEmpty(parentID))) {
            "url, token, filename and parent id cannot be null"
        }

        val relativeURL = String.format(fileByNameSearchPath, parentID, Uri.encode(fileName))

        val searchJsonString = requestGet(device + relativeURL, token, corId, true)

        // Returns "" when the body is empty or has no "id". A non-200 status instead propagates as
        // ApiException from makeRequest.
        return if (searchJsonString.isEmpty()) {
            ""
        } else {
            val searchJson = JSONObject(searchJsonString)
            val fileId = searchJson.optString("id")
            if (TextUtils.isEmpty(fileId)) "" else fileId
        }
    }

    /**
     * Builds the JSON body used when a file or directory is created: name, parentID, ISO-formatted
     * cTime and mTime, an optional directory mime type and an optional custom value.
     */
    fun buildCreateFileHeader(
        fileName: String,
        parentId: String,
        dateAdded: Long,
        dateModified: Long,
        makeDirectories: Boolean,
        custom: String?
    ): String {
        val jsonObject = JSONObject()
        try {
            jsonObject
                .put("name", fileName)
                .put("parentID", parentId)

            // Both fallbacks read the same instant, so when both dates are invalid cTime and mTime
            // start out equal.
            val nowMillis = System.currentTimeMillis()

            // Both times fall back to now; mTime is then adjusted against cTime.
            val cTime = StorageUtils2.validOrFallback(dateAdded, nowMillis)
            val mTime = StorageUtils2.adjustModifiedTime(
                StorageUtils2.validOrFallback(dateModified, nowMillis),
                cTime
            )

            jsonObject.put("cTime", StorageUtils2.formatIsoTimestamp(cTime))
            jsonObject.put("mTime", StorageUtils2.formatIsoTimestamp(mTime))

            if (makeDirectories) {
                jsonObject.put("mimeType", "application/x.wd.dir")
            }

            if (!custom.isNullOrEmpty()) {
                jsonObject.put("custom", custom)
            }

        } catch (e: JSONException) {
            // A JSON error is only logged, and the returned string then holds whatever fields were
            // added before it.
            Log.d(TAG, e.message ?: "")
        }

        return jsonObject.toString()
    }

    @Throws(IOException::class, ApiException::class, JSONException::class)
    fun getDeviceNetworkInfo(
        deviceUrl: String,
        deviceId: String,
        token: String,
        corId: String,
        oldApi: Boolean
    ): Map<String, String> {
        // Token is not checked here; an empty token still reaches the request.
        require(!(TextUtils.isEmpty(deviceUrl) || TextUtils.isEmpty(deviceId))) {
            "url and device id cannot be null"
        }

        val urlBuilder = StringBuilder()
        if (oldApi) {
            urlBuilder.append(deviceUrl)
            urlBuilder.append(String.format(networkPath, deviceId))
        } else {
            urlBuilder.append(deviceUrl)
            urlBuilder.append(devicePath)
            urlBuilder.append(deviceId)
        }

        val deviceResString = requestGet(urlBuilder.toString(), token, corId, true)
        // The response must contain a "data" object with "network" and "firmware" objects;
        // getJSONObject throws JSONException when one is missing.
        val dataJson = JSONObject(deviceResString).getJSONObject("data")
        val networkJson = dataJson.getJSONObject("network")
        val result = mutableMapOf<String, String>()

        // optString yields "" for absent keys, so the scalar fields are always present in the map,
        // possibly empty.
        result["type"] = dataJson.optString("type")
        result["cloudConnected"] = dataJson.optString("cloudConnected")
        result["apiVersion"] = dataJson.optString("apiVersion")
        result["firmware"] = dataJson.getJSONObject("firmware").optString("wiri")
        result[RouteType.INTERNAL_DNS.title] = "https://" + networkJson.optString("internalDNSName")
        result[RouteType.INTERNAL.title] = networkJson.optString("internalURL")
        result[RouteType.PF.title] = networkJson.optString("portForwardURL")
        result[RouteType.RELAY.title] = networkJson.optString("proxyURL")
        return result
    }

    @Throws(IOException::class, ApiException::class)
    private fun requestGet(
        url: String,
        token: String,
        corId: String,
        isReadBody: Boolean
    ): String {
        // Every caller of this helper gets the 60000 connect and read timeouts.
        return makeRequest(url, token, connectTimeout, readTimeout, corId, isReadBody)
    }

    /**
     * Returns true only for status 200 and false for any other status or any exception; the body
     * is never read.
     */
    fun checkFileExists(
        deviceUrl: String,
        token: String,
        fileUploadID: String,
        corId: String
    ): Boolean {
        return try {
            val urlNew = deviceUrl + filesPath + fileUploadID
            val connection = HttpConnector.openConnection2(urlNew, "GET", token, corId, connectTimeout = connectTimeout, readTimeout = readTimeout)
            val responseCode = HttpConnector.getResponseCode2(connection)
            responseCode == 200
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The item's fileName fills the contentHash query parameter, and with checkOnly=true only
     * status 204 counts as a match. Any other status, a null deviceUrl or any exception returns
     * false.
     */
    fun checkContentHashExists(item: UploadItem) : Boolean {
        try {
            val urlNew = item.deviceUrl!! + String.format(contentHashSearchPath, item.targetFolderId,item.fileName)
            val connection = HttpConnector.openConnection2(urlNew, "GET", item.accessToken, item.corId, connectTimeout = connectTimeout, readTimeout = readTimeout)
            return HttpConnector.getResponseCode2(connection) == 204
        }catch (e: Exception){
            return false
        }
    }

    @Throws(IOException::class, ApiException::class)
    fun pingDevice(url: String, token: String, corId: String, oldApi: Boolean): Boolean {
        // These checks sit outside the try, so IllegalArgumentException reaches the caller.
        if (TextUtils.isEmpty(url)) throw IllegalArgumentException("url cannot be null")
        if (TextUtils.isEmpty(token)) throw IllegalArgumentException("token cannot be null")
        // Neither branch reads the body, so success means only that the device answered with
        // status 200.
        try {
            val urlNew = url + deviceInfoPath
            if (oldApi) {
                makeRequest(urlNew, token, pingConnectTimeout, pingReadTimeout, corId, false)
            } else {
                requestGet(urlNew, token, corId, false)
            }
        } catch (e: Exception) {
            // Connectivity failures and 404 mean unreachable; other API errors propagate.
            if (e is SocketException || e is SocketTimeoutException || e is SSLException || e is UnknownHostException) {
                return false
            }
            if (e is ApiException) {
                if (e.code != 404) {
                    throw e
                }
                return false
            }
            // Exceptions not matched above, such as an IOException that is not a socket, SSL or
            // host error, still report the device as reachable.
            return true
        }
        return true
    }

    @Throws(IOException::class, ApiErrorResponse::class, JSONException::class)
    fun isSameFile(item: UploadItem, fileId: String, useCustom: Boolean): Boolean {
        // The file ID is appended to the path as given; the item's token and corId authorize and
        // tag the request.
        val url = item.deviceUrl + filesPath + fileId
        val conn = HttpConnector.openConnection2(url, "GET", item.accessToken, item.corId, connectTimeout = connectTimeout, readTimeout = readTimeout)
        val responseCode = HttpConnector.getResponseCode2(conn)
        val inputStream: InputStream?
        if (responseCode == 200) {
            inputStream = conn.inputStream
            val resJson = HttpConnector.parseJson(inputStream)
            // An empty JSON object throws ApiErrorResponse with code 1 instead of returning false.
            if (resJson.length() == 0) throw ApiErrorResponse(
                1,
                "[RestSDKWrapper] validateIfSameFile: Response is empty"
            )
            if (useCustom) {
                // getString throws JSONException when the remote file has no "custom" field, and
                // the comparison with fileName is case-sensitive.
                val custom = resJson.getString("custom")
                if (item.fileName.equals(custom, ignoreCase = false)) {
                    Log.e(TAG, "Both files are same")
                    return true
                }
            } else {
                // Despite its name, dateAdded starts as the local file size and is compared
                // against the remote size.
                var dateAdded: Long = item.fileSize
                val name = resJson.optString("name")
                val size = resJson.getLong("size")
                // When the remote size is a multiple of 1024, the local size is rounded up to the
                // next multiple. For example, local 3000 gives 3000 % 1024 = 952, plus 72 is 3072,
                // which matches a remote 3072; local sizes that are already multiples stay as they
                // are.
                if (size % 1024 == 0L) {
                    if (dateAdded % 1024 > 0) {
                        dateAdded += 1024 - dateAdded % 1024
                    }
                }
                // Both the display name and the possibly rounded size must match; any mismatch
                // falls through to false.
                if (item.displayName == name && dateAdded == size) {
                    Log.e(TAG, "Both files are same")
                    return true
                }
            }
            return false
        } else {
            // Any status other than 200 throws ApiException, not ApiErrorResponse, carrying the
            // code, the error-stream text and the URL.
            throw ApiException(
                responseCode,
                "[RestSDKWrapper] validateIfSameFile: Request failed. Error message: " + HttpConnector.readErrorStream(
                    conn
                ), url
            )
        }
    }
}
