/*
 * Helpers for JSON-over-HTTP calls built on URLConnection: openConnection2 configures a
 * connection, writeBody sends a body and returns the status, getResponseCode2 connects and returns
 * the status, and the read helpers turn response streams into text or JSON. The same connection
 * object is passed from helper to helper, so openConnection2 comes first and any body must be
 * written before the status is read. Each helper picks the HTTPS or HTTP connection type by
 * testing the URL string.
 */
package network

import android.webkit.URLUtil

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

object HttpConnector {
	@Throws(IOException::class)
	fun openConnection2(url: String, method: String, token: String?=null, correlationId: String?=null, readTimeout:Int=60*1000, connectTimeout:Int=60*1000): URLConnection {
		val url1 = URL(url)
		val connection = url1.openConnection()
		connection.run {
			this.readTimeout = readTimeout
			this.connectTimeout = connectTimeout
			if (URLUtil.isHttpsUrl(url))
				(this as HttpsURLConnection).requestMethod = method
			else
				(this as HttpURLConnection).requestMethod = method
			this.setRequestProperty("Content-Type", "application/json")
			// Headers are added only for non-empty values, so a null or empty token or correlation
			// id sends no header.
			if (token != null && token.isNotEmpty()) this.setRequestProperty("Authorization", "Bearer $token")
			if (correlationId != null && correlationId.isNotEmpty()) this.setRequestProperty("X-Correlation-ID", correlationId)
			this.doInput = true
		}
		return connection
	}


	@Throws(IOException::class, JSONException::class)
	fun parseJson(inputStream: InputStream): JSONObject =
			JSONObject(readStream(inputStream).takeUnless { it.isNullOrEmpty() } ?: "{}")

	@Throws(IOException::class)
	fun readStream(stream: InputStream?): String {
		val reader = BufferedReader(InputStreamReader(stream))
		val content = StringBuilder()
		var line: String?
		while (reader.readLine().also { line = it } != null) {
			content.append(line)
		}
		return content.toString()
	}

	@Throws(IOException::class)
	fun readErrorStream(client: URLConnection): String {
		val connection:HttpURLConnection
		if (URLUtil.isHttpsUrl(client.url.toString()))
			connection = client as HttpsURLConnection
		else
			connection = client as HttpURLConnection
		// An absent error body yields an empty string
		return connection.errorStream?.let { readStream(it) } ?: ""
	}


	@Throws(IOException::class)
	fun getResponseCode2(client: URLConnection): Int {
		client.connect()
		if (URLUtil.isHttpsUrl(client.url.toString())) {
			return (client as HttpsURLConnection).responseCode
		} else {
			return (client as HttpURLConnection).responseCode
		}
	}

	@Throws(IOException::class)
	fun writeBody(client: URLConnection, requestParams: String): Int {
		// The output stream needs doOutput, which openConnection2 leaves unset.
		client.doOutput = true
		val writer = BufferedOutputStream(client.outputStream)
		writer.write(requestParams.toByteArray())
		writer.flush()
		// Closing the stream completes the body, so reading responseCode afterwards sends the
		// request and waits for the status.
		writer.close()
		if (URLUtil.isHttpsUrl(client.url.toString()))
			return (client as HttpsURLConnection).responseCode
		else
			return (client as HttpURLConnection).responseCode
	}
}
