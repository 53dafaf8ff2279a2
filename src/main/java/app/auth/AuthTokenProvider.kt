/*
 * Exposes access-token retrieval as a companion function that delegates straight to
 * TokenRefresher.
 */
package app.auth

import android.content.Context

abstract class AuthTokenProvider {
    companion object {
        fun getAccessToken(context: Context, retry: Boolean): String {
            return TokenRefresher.refreshAccessToken(context, retry)
        }
    }
}
