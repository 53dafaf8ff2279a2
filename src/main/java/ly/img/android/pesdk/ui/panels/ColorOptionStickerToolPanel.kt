/*
 * Shared base for color panels that work on a sticker layer. On attach it binds the layer list's
 * selected layer if that layer is an image sticker. Subclasses read and write their color through
 * this binding. Detach clears the binding again, so color writes made while detached change
 * nothing.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import java.util.ArrayList
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.ColorItem

abstract class ColorOptionStickerToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {

    private val layerListSettings = stateHandler[LayerListSettings::class]

    private val stickerConfig = stateHandler[UiConfigSticker::class]

    protected var currentStickerLayerSettings: ImageStickerLayerSettings? = null
        private set

    override val historyLevel: Int
        get() = -2

    override val historySettings: Array<Class<out Settings<*>>>
        get() = arrayOf(LayerListSettings::class.java
        )

    override fun onAttached(context: Context?, panelView: View) {
        super.onAttached(context, panelView)
        val layerSettings = layerListSettings.selected
        // Any other selected layer type, or no selection, leaves the binding null, so subclass
        // getters report 0.
        currentStickerLayerSettings = if (layerSettings is ImageStickerLayerSettings) layerSettings else null
    }

    override fun onDetached() {
        super.onDetached()
        currentStickerLayerSettings = null
    }

    /**
     * Neither sticker subclass overrides this, so ink and tint offer the same sticker color list.
     */
    override val colorList: ArrayList<ColorItem>?
        get() = stickerConfig.stickerColorList
}
