/*
 * Shared base for the text color panels. On attach it binds the layer list's selected layer if
 * that layer is a text layer, and detach clears it. Subclasses use this binding together with the
 * text UI config, which supplies the color lists, and the UI text state, which also receives each
 * chosen color.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiStateText

abstract class ColorOptionTextToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {

    protected val textConfig = stateHandler[UiConfigText::class]

    protected val uiStateText = stateHandler[UiStateText::class]

    private val layerListSettings = stateHandler[LayerListSettings::class]

    protected var currentTextLayerSettings: TextLayerSettings? = null
        private set

    override val historyLevel: Int
        get() = -2

    override val historySettings: Array<Class<out Settings<*>>>
        get() = arrayOf(LayerListSettings::class.java
        )

    override fun onAttached(context: Context?, panelView: View) {
        super.onAttached(context, panelView)
        val layerSettings = layerListSettings.selected
        // If the selection isn't a text layer, the binding stays null. Subclass getters then
        // return 0 and only UiStateText is written.
        currentTextLayerSettings = if (layerSettings is TextLayerSettings) layerSettings else null
    }

    override fun onDetached() {
        super.onDetached()
        currentTextLayerSettings = null
    }
}
