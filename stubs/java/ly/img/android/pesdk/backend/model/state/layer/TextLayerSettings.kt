// Stand-in for the editor SDK's TextLayerSettings (the SDK is not served): the settings of a text
// layer; the text tool is not licensed, so none is made.
package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.config.TextStickerConfig

abstract class TextLayerSettings : SpriteLayerSettings() {
    abstract val stickerConfig: TextStickerConfig

    fun refreshConfig() = dispatchEvent("TextLayerSettings.CONFIG")
}
