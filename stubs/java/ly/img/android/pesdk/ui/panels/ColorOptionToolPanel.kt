// Stand-in for the editor SDK's ColorOptionToolPanel (the SDK is not served): the base of the
// colour tool panels.
package ly.img.android.pesdk.ui.panels

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class ColorOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel() {
    fun setPipetteColor() {}
}
