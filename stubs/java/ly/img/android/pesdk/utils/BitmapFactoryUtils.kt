// Stand-in for the editor SDK's BitmapFactoryUtils (the SDK is not served).
package ly.img.android.pesdk.utils

import android.graphics.Bitmap

object BitmapFactoryUtils {
    @JvmField
    val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
}
