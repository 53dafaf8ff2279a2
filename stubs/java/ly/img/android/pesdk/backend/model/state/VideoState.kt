// Stand-in for the editor SDK's VideoState (the SDK is not served): a photo has no duration.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class VideoState : ImglyState() {
    var durationInNanoseconds = 0L
}
