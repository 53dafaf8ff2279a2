/*
 * Serves as a Glide cache key for an image identified by fileId and resolution, while also
 * carrying the thumbnail bytes through a Parcel. The key string joins the two with an underscore,
 * and equality, hashCode and the disk-cache digest all come from it, so two instances with
 * different thumbnails compare equal. The encoded key bytes and the hash are computed lazily and
 * written into the parcel along with the other fields.
 */
package com.solreno.wdt.webimage.model

import android.os.Parcel
import android.os.Parcelable
import com.bumptech.glide.load.Key
import java.security.MessageDigest

class LocalImage(
    private val fileId: String,
    private val resolution: String,
    private val thumbnail: ByteArray
) : Key, Parcelable {

    companion object {
        @JvmField
        val CREATOR = LocalImageCreator()
    }

    /**
     * Reads fields in the order writeToParcel writes them; a null cachedBytes comes back as null
     * and is rebuilt on first use.
     */
    constructor(source: Parcel) : this(source.readString()!!, source.readString()!!, source.createByteArray()!!) {
        this.cachedBytes = source.createByteArray()
        this.hashCache = source.readInt()
    }

    override fun hashCode(): Int {
        // Zero marks an uncomputed hash, so a key whose string hash really is 0 is recomputed on
        // every call.
        if (hashCache == 0) {
            hashCache = key.hashCode()
        }
        return hashCache
    }

    // Encoded form of the key, built on first use
    private var cachedBytes: ByteArray? = null
    private var hashCache = 0

    override fun describeContents(): Int {
        return 0
    }

    fun getThumbnail(): ByteArray {
        return thumbnail
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(getEncodedBytes())
    }

    private fun getEncodedBytes(): ByteArray {
        if (cachedBytes == null) {
            cachedBytes = key.toByteArray(Key.CHARSET)
        }
        return cachedBytes!!
    }

    /**
     * Example: fileId abc and resolution 200x200 give abc_200x200.
     */
    val key: String
        get() = "${fileId}_$resolution"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(fileId)
        dest.writeString(resolution)
        dest.writeByteArray(thumbnail)
        dest.writeByteArray(cachedBytes)
        dest.writeInt(hashCache)
    }

    override fun equals(other: Any?): Boolean {
        return if (LocalImage::class.java != other!!.javaClass) {
            false
        } else key == (other as LocalImage).key
    }

    class LocalImageCreator : Parcelable.Creator<LocalImage> {
        override fun createFromParcel(source: Parcel): LocalImage {
            return LocalImage(source)
        }

        override fun newArray(size: Int): Array<LocalImage?> {
            return arrayOfNulls(size)
        }
    }
}
