// Stand-in for the editor SDK's basic overlay pack (the SDK is not served): the overlays are not
// here, so the pack is empty.
package ly.img.android.pesdk.assets.overlay.basic

import ly.img.android.pesdk.ui.panels.item.AbstractItem

object OverlayPackBasic {
    @JvmStatic
    fun getOverlayPack() = ArrayList<AbstractItem>()
}
