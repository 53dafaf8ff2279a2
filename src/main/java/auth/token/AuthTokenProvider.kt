package auth.token

import android.content.Context
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs

abstract class AuthTokenProvider {
  companion object {
    /**
     * Depending on the auth scheme this will fetch either an access token or an ID token
     */
    fun getToken(context: Context) : String {
      // When the Auth0 login flag is set, an access token is returned. Otherwise an ID token from
      // the delegation endpoint is returned.
      return if (AutoSettingsPrefs.getAuth0Login(context)) {
        AccessTokenRefresher.fetchAccessToken(context)
      }else {
        IdTokenFetcher.fetchIdToken(context)
      }
    }
  }
}
