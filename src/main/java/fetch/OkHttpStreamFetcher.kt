/*
 * Adapts an OkHttp call to a Glide data fetcher. loadData builds a request from the GlideUrl and
 * its headers and enqueues it with this object as the callback; onResponse or onFailure later
 * report to the stored Glide callback. A successful response hands Glide the body's byte stream,
 * and an etag from any 2xx or 304 response is saved under cacheKey. cleanup closes the stream and
 * body and drops the callback, so it belongs after Glide has consumed the data.
 */
package fetch

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.solreno.wdt.webimage.ImageEtagCache
import logging.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * Fetches an [InputStream] using the okhttp library.
 *
 */
class OkHttpStreamFetcher(
    private val client: Call.Factory,
    private val url: GlideUrl,
    private val cacheKey: String
) : DataFetcher<InputStream>, Callback {
    /**
     * Set only in onResponse when the response succeeds; cleanup closes it.
     */
    private var stream: InputStream? = null
    private var responseBody: ResponseBody? = null
    private var callback: DataFetcher.DataCallback<in InputStream>? = null

    /**
     * Kept so cancel can reach the in-flight request; it is null until loadData enqueues, and
     * until then cancel does nothing.
     */
    private var call: Call? = null

    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    override fun cleanup() {
        try {
            stream?.close()
        } catch (e: IOException) {
            // Ignored
        }
        responseBody?.close()
        callback = null
    }

    override fun cancel() {
        val local = call
        local?.cancel()
    }

    override fun getDataSource(): DataSource {
        return DataSource.REMOTE
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        val urlString = url.toStringUrl()
        try {
            val requestBuilder = Request.Builder().url(urlString)
            for ((key, value) in url.headers) {
                requestBuilder.addHeader(key, value)
            }
            val request = requestBuilder.build()
            // Stored before enqueue so the asynchronous OkHttp callbacks can find it when they
            // fire.
            this.callback = callback
            call = client.newCall(request)
            call!!.enqueue(this)
        } catch (e: IllegalArgumentException) {
            // A malformed URL makes the request builder throw IllegalArgumentException; that is
            // reported to Glide with code 999, and nothing reaches OkHttp.
            callback.onLoadFailed(
                HttpException("loadData failed for URL: $urlString", 999, e)
            )
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("CustomOkHttpStreamFetcher: OkHttp failed to obtain result:${e.message}")
        callback!!.onLoadFailed(e)
    }

    override fun onResponse(call: Call, response: Response) {
        responseBody = response.body
        // A 304 also enters this branch so its etag is recorded, but no stream is delivered and it
        // ends in HttpException with code 304. A 200 stores any non-empty etag and then delivers
        // the stream; empty etags are not stored.
        if (response.isSuccessful || response.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            var etag: String? = null
            etag = response.header("etag")
            if (etag != null && etag.isNotEmpty()) {
                ImageEtagCache.put(cacheKey, etag)
            }
            if (response.isSuccessful) {
                stream = if (responseBody != null) responseBody!!.byteStream() else null
                callback!!.onDataReady(stream)
            } else {
                callback!!.onLoadFailed(HttpException(response.message, response.code))
            }
        } else {
            callback!!.onLoadFailed(HttpException(response.message, response.code))
        }
    }

    companion object
}
