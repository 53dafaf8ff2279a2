// Stand-in for the editor SDK's UiStateMenu (the SDK is not served): the editor's tool stack. No
// tool is licensed, so only the main menu is ever open; its buttons are sent as events.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import ly.img.android.pesdk.ui.panels.MenuToolPanel

class UiStateMenu : ImglyState() {
    private val mainMenu by lazy { MenuToolPanel() }

    fun getCurrentTool(): AbstractToolPanel = mainMenu

    val isRootTool get() = getCurrentTool() === mainMenu

    /**
     * The tool id is ignored, whereas the SDK opens the tool it names.
     */
    fun openMainTool(toolId: String) {}

    fun goBackwards(revertChanges: Boolean) {}

    fun notifyCloseClicked() = dispatchEvent("UiStateMenu.CLOSE_CLICKED")

    fun notifyCancelClicked() = dispatchEvent("UiStateMenu.CANCEL_CLICKED")

    fun notifyAcceptClicked() = dispatchEvent("UiStateMenu.ACCEPT_CLICKED")

    fun notifySaveClicked() = dispatchEvent("UiStateMenu.SAVE_CLICKED")
}
