// Stand-in for the editor SDK's TransformSettings (the SDK is not served): crop and rotation; no
// crop aspect is forced here.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class TransformSettings : ImglySettings() {
    fun needForceCrop() = false
}
