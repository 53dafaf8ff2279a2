// Stand-in for the editor SDK's ColorOptionToolPanel (the SDK is not served): the base of the
// colour tool panels; its colour tools are not licensed, so no panel is shown.
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.ColorItem

abstract class ColorOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel() {
    abstract var color: Int
    abstract val colorList: ArrayList<ColorItem>?
    open val historyLevel = 0
    open val historySettings: Array<Class<out Settings<*>>> = arrayOf()

    open fun onAttached(context: Context?, panelView: View) {}

    open fun onDetached() {}

    fun setPipetteColor() {}
}
