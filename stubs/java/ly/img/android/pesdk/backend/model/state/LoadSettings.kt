// Stand-in for the editor SDK's LoadSettings (the SDK is not served): the source the editor opens.
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class LoadSettings : ImglySettings() {
    var source: Uri? by ValueImp(null)

    fun setSource(source: Uri?): LoadSettings {
        this.source = source
        return this
    }
}
