// Stand-in for the editor SDK's Decoder (the SDK is not served).
package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri

object Decoder {
    /** android.resource://package/type/name of a resource. */
    @JvmStatic
    fun resourceToUri(resources: Resources, resourceId: Int): Uri = Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(resources.getResourcePackageName(resourceId))
        .appendPath(resources.getResourceTypeName(resourceId))
        .appendPath(resources.getResourceEntryName(resourceId)).build()
}
