// Stand-in for the editor SDK's ResIds (the SDK is not served): resources the SDK code names.
package ly.img.android

object ResIds {
    @JvmField
    val defaultImage = R.drawable.imgly_default_image
}
