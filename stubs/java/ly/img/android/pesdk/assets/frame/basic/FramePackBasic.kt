// Stand-in for the editor SDK's basic frame pack (the SDK is not served): the frame tool's items
// for "no frame" and the four frames this package's INIT registers.
package ly.img.android.pesdk.assets.frame.basic

import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.ui.panels.item.FrameItem

object FramePackBasic {
    @JvmStatic
    fun getFramePack() = arrayListOf(FrameAsset.NONE_FRAME_ID, "imgly_frame_dia", "imgly_frame_art_decor",
        "imgly_frame_black_passepartout", "imgly_frame_wood_passepartout").map(::FrameItem)
}
