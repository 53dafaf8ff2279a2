// Stand-in for the editor SDK's TrimSettings (the SDK is not served): video trim; photos have none,
// and none is forced.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class TrimSettings : ImglySettings() {
    val trimDurationInNanoseconds = 0L
    var startTimeInNanoseconds = 0L
    var endTimeInNanoseconds = -1L
    val minimalVideoLengthInNanoseconds = 0L
    val maximumVideoLengthInNanoseconds = 0L
    val forceTrimMode = ForceTrim.IF_NEEDED

    enum class ForceTrim { ALWAYS, IF_NEEDED }
}
