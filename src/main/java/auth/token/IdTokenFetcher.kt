/*
 * Obtains an ID token by POSTing a JSON jwt-bearer delegation request to the configured auth URL
 * plus /delegation, built from the stored client id and refresh token. Inputs are checked before
 * any network call. The status then decides the outcome: 200 returns id_token, and any other
 * status raises HttpStatusException with the error body. JSON and I/O failures become the aliased
 * ApiErrorResponse with status 0.
 */
package auth.token

import android.content.Context
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import app.upload.error.HttpStatusException2 as ApiErrorResponse
import app.upload.error.HttpStatusException
import network.HttpConnector
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object IdTokenFetcher {
  @JvmStatic
  fun fetchIdToken(context: Context?):String {
    val mPrefs = AutoSettingsPrefs
    val loginId = mPrefs.getClientId(context!!)
    val authUrl = mPrefs.getAuthUrl(context) + "/delegation"
    val refreshToken = TokenStore.getRefreshToken(context)

    // authUrl equals "/delegation" only when getAuthUrl returned an empty string, because then
    // only the suffix remains.
    if (loginId.isNullOrEmpty() || authUrl == "/delegation" || refreshToken.isNullOrEmpty()) {
      throw  ApiErrorResponse(0, "Invalid clientId or URL or refreshToken")
    }

    try {
      val jsonMap = JSONObject()
        .put("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer")
        .put("client_id", loginId)
        .put("refresh_token", refreshToken)
        .put("scope", "openid")

      val connection = HttpConnector.openConnection2(authUrl, "POST").apply { doOutput = true }
      val status = HttpConnector.writeBody(connection, jsonMap.toString())

      // A missing id_token field yields an empty string rather than an exception.
      if (status == 200) {
        return HttpConnector.parseJson(connection.inputStream).optString("id_token", "")
      }else if (status == 403) {
        // On 403 the stored tokens are cleared
        TokenStore.clearTokens(context)
        // After this clearing, the next TokenStore.getAccessToken call attempts a refresh, and
        // with an empty refresh token this method fails the precheck with status 0 without
        // contacting the server.
        throw HttpStatusException(
          status,
          "[SolrenoAuthentication] refresh AccessToken failed. Error message: ${HttpConnector.readErrorStream(
            connection
          )}",
          authUrl
        )
      }else {
        throw HttpStatusException(
          status,
          "[SolrenoAuthentication] refresh AccessToken failed. Error message: ${HttpConnector.readErrorStream(
            connection
          )}",
          authUrl
        )
      }
    } catch (e: JSONException) {
      throw  ApiErrorResponse(0, e.message)
    } catch (e: IOException) {
      throw  ApiErrorResponse(0, e.message)
    }
  }

}
