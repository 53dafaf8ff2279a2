// Stand-in for the editor SDK's text sticker configuration (the SDK is not served): a text's
// colours.
package ly.img.android.pesdk.backend.model.config

class TextStickerConfig {
    var color = 0
    var backgroundColor = 0

    fun setBackgroundColor(color: Int): TextStickerConfig {
        backgroundColor = color
        return this
    }
}
