// Stand-in for the editor SDK's FrameImageGroup (the SDK is not served): one side of a patch frame,
// a middle piece between optional start and end corners.
package ly.img.android.pesdk.backend.frame

import ly.img.android.pesdk.backend.decoder.ImageSource

class FrameImageGroup(val start: ImageSource?, val mid: ImageSource, val midTileMode: FrameTileMode, val end: ImageSource?) {
    constructor(mid: ImageSource, midTileMode: FrameTileMode) : this(null, mid, midTileMode, null)
}
