/*
 * Panel for the text background color. It reads from the bound text layer's config and writes to
 * both the shared UI text state and that layer, using the background color list from the text UI
 * config.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep
import java.util.ArrayList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.ColorItem

@Keep
open class ColorOptionTextBackgroundToolPanel @Keep constructor(stateHandler: StateHandler) :
    ColorOptionTextToolPanel(stateHandler) {

    companion object {
        const val TOOL_ID = "imgly_tool_text_background_color"
    }

    override var color: Int
        get() = currentTextLayerSettings?.stickerConfig?.backgroundColor ?: 0
        set(value) {
            // The UI text state is updated even when no text layer is bound; the layer changes
            // only if one is.
            uiStateText.setTextBackgroundColor(value)
            currentTextLayerSettings?.let {
                it.stickerConfig.setBackgroundColor(value)
                it.refreshConfig()
            }
        }

    override val colorList: ArrayList<ColorItem>?
        get() = textConfig.textBackgroundColorList
}
