/*
 * A model's identity is its URL alone: key, cacheKey and the disk-cache digest all use it, so the
 * token and the retry flag never split cache entries. Equality also compares isForceReload while
 * hashCode stays on the URL, so a forced model and a normal model for one URL share a hash yet
 * compare unequal.
 */
package webmodel

import android.content.Context
import com.bumptech.glide.load.Key
import java.security.MessageDigest

/**
 * The Glide model of a network image (NetworkImageLoader loads it): its URL, the access token sent
 * with it, and whether a reload leaves out the cached ETag. Glide's caches and the ETag cache keep
 * it under its key, the URL. The photo view gives it the token later and marks it retried once it
 * has been loaded again after a failure.
 */
class WebImageModel(
    val context: Context,
    var url: String,
    var authToken: String?,
    val isForceReload: Boolean = false,
) : Key {
    /**
     * Starts false for every instance and changes only through setRetried. It takes no part in
     * equality or cache keys.
     */
    private var retried = false

    /** A photo view's rendition of a file (fileId, its thumbnail size and the photo's size) at url, no token yet. */
    constructor(context: Context, fileId: String, url: String, thumbnail: String, width: Int, height: Int) : this(context, url, null)

    val key: String
        get() = url

    fun cacheKey(): String = key

    fun accessToken(): String? = authToken

    fun setAccessToken(token: String?) {
        authToken = token
    }

    fun isRetried(): Boolean = retried

    fun setRetried(retried: Boolean) {
        this.retried = retried
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Key.CHARSET fixes the encoding, so the same URL always yields the same disk-cache
        // digest.
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    // A forced reload is another request than the load it follows, which Glide would otherwise restart.
    override fun equals(other: Any?): Boolean =
        other is WebImageModel && key == other.key && isForceReload == other.isForceReload

    override fun hashCode(): Int = key.hashCode()
}
