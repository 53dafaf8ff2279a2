// Stand-in for the editor SDK's UiConfigTheme (the SDK is not served): the editor's theme.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R

class UiConfigTheme : ImglySettings() {
    var theme: Int by ValueImp(R.style.Imgly_Theme)
}
