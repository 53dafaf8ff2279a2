/*
 * Access lookups try memory, then the TOKEN_PERSIST preferences, then a network fetch through
 * AuthTokenProvider. The fetchers read the refresh token back from here, so saveRefreshToken must
 * run before the first refresh. Synchronized methods make other callers wait until a refresh
 * returns or throws.
 */
package auth.token

import android.content.Context
import android.content.SharedPreferences

/**
 * Caches the access token and persists the access and refresh tokens
 */
object TokenStore {
  private var cachedToken = ""

  private var preferences: SharedPreferences? = null

  private fun refreshCachedToken(context: Context)
  {
    cachedToken = AuthTokenProvider.getToken(context)
    // An empty token from a fetcher is stored as well, which triggers another refresh on the next
    // lookup.
    writePref(context, "ACCESS_TOKEN", cachedToken)
  }

  @Synchronized fun clearTokens(context: Context)
  {
    cachedToken = ""
    writePref(context, "ACCESS_TOKEN", "")
    writePref(context, "REFRESH_TOKEN", "")
  }

  /**
   * If a refresh throws, the exception propagates and cachedToken keeps its previous value.
   */
  @Synchronized fun getAccessToken(context: Context, forceRefresh: Boolean = false):String
  {
    if (forceRefresh)
    {
      refreshCachedToken(context)
    }else if (cachedToken.isEmpty()) {
      cachedToken = readPref(context, "ACCESS_TOKEN") ?: ""
      if (cachedToken.isEmpty()) {
        refreshCachedToken(context)
      }
    }

    return cachedToken
  }

  @Synchronized fun saveRefreshToken(refreshToken:String, context: Context)
  {
    writePref(context, "REFRESH_TOKEN", refreshToken)
  }
  @Synchronized fun getRefreshToken(context: Context):String?
  {
    return readPref(context, "REFRESH_TOKEN")
  }

  private fun readPref(context: Context, key: String) : String? {
    // A missing key returns an empty string, which callers treat as no token.
    return getPreferences(context).getString(key, "")
  }

  /**
   * The handle is created from the first context passed in, using mode 0 (private), and is reused
   * afterwards.
   */
  private fun getPreferences(context: Context)= preferences ?:  context.getSharedPreferences("TOKEN_PERSIST", 0).also {
    preferences = it
  }

  private fun writePref(context: Context, key: String, value: String) {
    getPreferences(context)?.edit()?.putString(key, value)?.commit()
  }
}
