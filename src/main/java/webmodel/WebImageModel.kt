package webmodel

import android.content.Context
import com.bumptech.glide.load.Key
import java.security.MessageDigest

/**
 * The Glide model of a network image (NetworkImageLoader loads it): its URL, the access token sent
 * with it, and whether a reload leaves out the cached ETag. Glide's caches and the ETag cache keep
 * it under its key, the URL.
 */
class WebImageModel(
    val context: Context,
    val url: String,
    val authToken: String?,
    val isForceReload: Boolean = false,
) : Key {
    val key: String
        get() = url

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(key.toByteArray(Key.CHARSET))
    }

    // A forced reload is another request than the load it follows, which Glide would otherwise restart.
    override fun equals(other: Any?): Boolean =
        other is WebImageModel && key == other.key && isForceReload == other.isForceReload

    override fun hashCode(): Int = key.hashCode()
}
