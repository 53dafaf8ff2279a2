// Stand-in for the editor SDK's MenuToolPanel (the SDK is not served): the main menu.
package ly.img.android.pesdk.ui.panels

class MenuToolPanel : AbstractToolPanel() {
    override val isCancelable = false
}
