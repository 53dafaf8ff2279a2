/*
 * Thumbnail sizes, each with a pixel size, a string form, flags for square shape and caching, and
 * a tempSizeMax string read through accessor methods.
 */
package com.selrovik.keystone.android.upload.model

enum class ImageThumbnail(size: Int, sizeString: String, isSquare: Boolean, isCacheble: Boolean, tempSizeMax: String) {

    /**
     * The only size that is square and cacheable; every other entry has both flags false.
     */
    SIZE_200_C            (200, "200c",   true,    true,    "50"),
    SIZE_240_H            (240, "240h",   false,   false,   "150"),
    SIZE_480_H            (480, "480h",   false,   false,   "300"),
    SIZE_720_H            (720, "720h",   false,   false,   "500"),
    SIZE_1080_H           (1080, "1080h",   false,   false,   "1000");

    private val size: Int
    private val sizeString: String
    private val tempSizeMax: String
    public val isSquare: Boolean
    public val isCacheble: Boolean

    /**
     * The constructor takes plain parameters, not properties, so init copies them into the fields
     * the accessors return.
     */
    init {
        this.size = size
        this.sizeString = sizeString
        this.isSquare = isSquare
        this.isCacheble = isCacheble
        this.tempSizeMax = tempSizeMax
    }

    public fun size(): Int {
        return this.size
    }

    fun string(): String {
        return this.sizeString
    }

    fun tempSizeMax(): String {
        return this.tempSizeMax
    }
}
