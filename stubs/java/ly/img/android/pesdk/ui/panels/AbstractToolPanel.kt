// Stand-in for the editor SDK's tool panel base (the SDK is not served).
package ly.img.android.pesdk.ui.panels

abstract class AbstractToolPanel {
    open val isCancelable = true
}
