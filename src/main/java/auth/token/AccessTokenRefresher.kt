/*
 * Exchanges the stored refresh token for a new access token by POSTing a form-encoded
 * refresh_token grant to the /oauth/token endpoint of the configured auth domain. The client id
 * and domain come from AutoSettingsPrefs and the refresh token from TokenStore, so a refresh token
 * must already be saved. Statuses other than 200 raise HttpStatusException with the error body and
 * URL.
 */
package auth.token

import android.content.Context
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import app.upload.error.HttpStatusException2 as ApiErrorResponse
import app.upload.error.HttpStatusException
import network.HttpConnector
import logging.Logger
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException

object AccessTokenRefresher {
    @JvmStatic
    fun fetchAccessToken(context: Context?): String {
        Logger.log("Auth0Authentication refreshAccessToken")
        val mPrefs = AutoSettingsPrefs
        val loginId = mPrefs.getClientId(context!!)
        val authDomain = mPrefs.getAuthDomain(context)
        val refreshUrl = "https://${authDomain!!}/oauth/token"
        val refreshToken = TokenStore.getRefreshToken(context)
        val body = String.format("grant_type=refresh_token&client_id=%s&refresh_token=%s", loginId, refreshToken)
        try {
            val connection = URL(refreshUrl).openConnection() as HttpsURLConnection
            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded")
            // Both timeouts are in milliseconds, so 60000 allows one minute to connect and one
            // minute per read.
            connection.readTimeout = 60000
            connection.connectTimeout = 60000
            connection.doOutput = true
            connection.requestMethod = "POST"
            val status = HttpConnector.writeBody(connection, body)
            if (status != 200) {
                throw HttpStatusException(status, "[SolrenoAuthentication] refreshAccessToken failed. Error message: "+HttpConnector.readErrorStream(connection),refreshUrl)
            } else {
                // A 200 response without access_token returns an empty string instead of failing.
                return HttpConnector.parseJson(connection.inputStream).optString("access_token", "")
            }
        } catch (e: JSONException) {
            Logger.log("Auth0Authentication refreshAccessToken ${e.message}")
            // Status 0 marks a failure that has no HTTP status.
            throw ApiErrorResponse(0, e.message)
        } catch (e: IOException) {
            Logger.log("Auth0AuthenticationrefreshAccessToken  ${e.message}")
            throw ApiErrorResponse(0, e.message)
        }
    }
}
