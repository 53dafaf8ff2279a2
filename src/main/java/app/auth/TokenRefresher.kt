/*
 * Obtains a new access token by posting the stored refresh token to the configured domain's token
 * endpoint with the OAuth refresh_token grant. Client id, domain and refresh token come from the
 * settings and token stores, and the JSON response supplies the access token. JSON and I/O
 * failures are either retried once or turned into HttpStatusException2.
 */
package app.auth

import android.content.Context
import app.upload.error.HttpStatusException
import app.upload.error.HttpStatusException2
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import logging.Logger
import network.HttpConnector
import org.json.JSONException

object TokenRefresher {

    /**
     * Applied to both the connect and read timeouts, in milliseconds, so each may take up to 60
     * seconds.
     */
    private const val HTTP_OPERATION_TIMEOUT = 60000

    internal fun refreshAccessToken(context: Context, retry: Boolean = false): String {
        Logger.d("Auth0Authentication refreshAccessToken")
        val applicationId = AutoSettingsStore.getClientId(context)
        // The domain must be set; a null value throws here before any request is made.
        val tenantId = AutoSettingsStore.getAuthDomain(context)!!
        val url = "https://$tenantId/oauth/token"
        val refreshToken = TokenStore.INSTANCE.getRefreshToken(context)
        val body = String.format(
            "grant_type=refresh_token&client_id=%s&refresh_token=%s",
            applicationId,
            refreshToken
        )
        var accessToken: String
        try {
            // create connection
            val con = URL(url).openConnection() as HttpsURLConnection
            con.setRequestProperty("content-type", "application/x-www-form-urlencoded")
            con.readTimeout = HTTP_OPERATION_TIMEOUT
            con.connectTimeout = HTTP_OPERATION_TIMEOUT
            con.doOutput = true
            con.requestMethod = "POST"

            // The returned response code decides between parsing the token and throwing.
            val responseCode = HttpConnector.writeBody(con, body)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // token refreshed successfully
                val response = HttpConnector.parseJson(con.inputStream)
                // A response without access_token yields an empty string rather than an error.
                accessToken = response.optString("access_token", "")
            } else {
                throw HttpStatusException(
                    responseCode,
                    "[SolrenoAuthentication] refreshAccessToken failed. Error message: " + HttpConnector.readErrorStream(
                        con
                    ),
                    url
                )
            }
        } catch (e: JSONException) {
            Logger.d("Auth0Authentication refreshAccessToken " + e.message)
                if (retry) {
                    Logger.d("Auth0Authentication refreshAccessToken - retry")
                    // The nested call uses the default retry of false, so there is at most one
                    // extra attempt and its own failure propagates.
                    accessToken = refreshAccessToken(context)
                } else throw HttpStatusException2(0, e.message)
        } catch (e: IOException) {
            Logger.d("Auth0Authentication refreshAccessToken  " + e.message)
            if (retry) {
                Logger.d("Auth0Authentication refreshAccessToken - retry")
                accessToken = refreshAccessToken(context)
            } else throw HttpStatusException2(0, e.message)
        }
        return accessToken
    }
}
