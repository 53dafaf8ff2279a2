/*
 * Panel for the selected sticker's tint color. Reading gives the bound layer's tintColor, or 0
 * when no sticker is bound. Writing goes to setStickerSolidColor.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ColorOptionStickerTintToolPanel @Keep constructor(stateHandler: StateHandler) :
    ColorOptionStickerToolPanel(stateHandler) {

    companion object {
        const val TOOL_ID = "imgly_tool_sticker_tint_color"
    }

    override var color: Int
        get() = currentStickerLayerSettings?.tintColor ?: 0
        set(value) { currentStickerLayerSettings?.setStickerSolidColor(value) }
}
