// Stand-in for the editor SDK's UiConfigAspect (the SDK is not served): when the crop tool opens by
// itself; here only when the crop doesn't match a forced aspect.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class UiConfigAspect : ImglySettings() {
    val forceCropMode = ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED

    enum class ForceCrop { SHOW_TOOL_ALWAYS, SHOW_TOOL_WHEN_CROP_UNMATCHED }
}
