// Stand-in for the editor SDK's TrimSettings (the SDK is not served): video trim; photos have none.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class TrimSettings : ImglySettings() {
    val trimDurationInNanoseconds = 0L
    val minimalVideoLengthInNanoseconds = 0L
}
