// Stand-in for the editor SDK's CustomPatchFrameAsset (the SDK is not served): a frame built from
// four side groups.
package ly.img.android.pesdk.backend.frame

import android.os.Parcel
import android.os.Parcelable

class CustomPatchFrameAsset(
    val layoutMode: FrameLayoutMode,
    val top: FrameImageGroup,
    val left: FrameImageGroup,
    val right: FrameImageGroup,
    val bottom: FrameImageGroup
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(layoutMode.name)
        for (group in listOf(top, left, right, bottom)) {
            dest.writeParcelable(group.start, flags)
            dest.writeParcelable(group.mid, flags)
            dest.writeString(group.midTileMode.name)
            dest.writeParcelable(group.end, flags)
        }
    }
}
