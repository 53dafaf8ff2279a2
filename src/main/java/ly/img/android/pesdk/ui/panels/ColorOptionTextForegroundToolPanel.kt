/*
 * Panel for the text foreground color. It follows the background panel's pattern but uses the
 * config color, setTextColor and the text color list.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep
import java.util.ArrayList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.ColorItem

open class ColorOptionTextForegroundToolPanel @Keep constructor(stateHandler: StateHandler) :
    ColorOptionTextToolPanel(stateHandler) {

    companion object {
        const val TOOL_ID = "imgly_tool_text_foreground_color"
    }

    override var color: Int
        get() = currentTextLayerSettings?.stickerConfig?.color ?: 0
        set(value) {
            // Runs before the layer check, so the UI state takes the color even without a bound
            // layer.
            uiStateText.setTextColor(value)
            currentTextLayerSettings?.let {
                it.stickerConfig.color = value
                it.refreshConfig()
            }
        }

    override val colorList: ArrayList<ColorItem>?
        get() = textConfig.textColorList
}
