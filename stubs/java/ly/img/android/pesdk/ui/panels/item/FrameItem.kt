// Stand-in for the editor SDK's FrameItem (the SDK is not served): the frame tool's entry for the
// frame asset of the same id.
package ly.img.android.pesdk.ui.panels.item

class FrameItem(id: String) : AbstractItem(id)
