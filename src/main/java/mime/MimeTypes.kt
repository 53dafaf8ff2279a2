package mime

import android.webkit.MimeTypeMap

/** MIME types of file extensions, from the platform's own table. */
object MimeTypes {

    /** The MIME type of a lowercase extension without its dot ("jpg" gives "image/jpeg"), or null. */
    @JvmStatic
    fun fromExtension(extension: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
}
