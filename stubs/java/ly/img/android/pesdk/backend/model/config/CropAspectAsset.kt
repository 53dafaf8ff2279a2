// Stand-in for the editor SDK's CropAspectAsset (the SDK is not served): a crop aspect; none means
// free crop.
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

class CropAspectAsset(val aspect: BigDecimal?) : Parcelable {
    val isFreeCrop get() = aspect == null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(aspect)

    companion object {
        @JvmField
        val FREE_CROP = CropAspectAsset(null)
    }
}
