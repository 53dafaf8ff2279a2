// Stand-in for the editor SDK's LoadState (the SDK is not served): what the decoder learnt about
// the source in LoadSettings; an image that can't be decoded is BROKEN.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class LoadState : ImglyState() {
    enum class SourceType { UNKNOWN, NONE, IMAGE, VIDEO, BROKEN }

    var sourceType = SourceType.UNKNOWN
        private set
    var imageSource: ImageSource? = null
        private set
    var sourceSize = ImageSize.ZERO
        private set
    /** Videos are not decoded here. */
    val videoSource: VideoSource? = null
    val isSourceInfoReady get() = sourceType != SourceType.UNKNOWN

    fun loadSourceInfo() {
        val source = getStateModel(LoadSettings::class.java).source
        val image = source?.let { ImageSource.create(it) }
        sourceSize = image?.size ?: ImageSize.ZERO
        imageSource = image?.takeUnless { sourceSize.isZero }
        sourceType = when {
            source == null -> SourceType.NONE
            imageSource == null -> SourceType.BROKEN
            else -> SourceType.IMAGE
        }
        dispatchEvent(if (sourceType == SourceType.BROKEN) "LoadState.SOURCE_IS_BROKEN" else "LoadState.SOURCE_INFO")
    }
}
