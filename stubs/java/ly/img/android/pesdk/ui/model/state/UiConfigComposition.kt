// Stand-in for the editor SDK's UiConfigComposition (the SDK is not served): video clips; a photo
// has none to add.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class UiConfigComposition : ImglySettings() {
    val allowAddVideoClips = false
}
