// Stand-in for the editor SDK's RectRecycler (the SDK is not served): hands out rects; this one
// keeps no pool.
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

object RectRecycler {
    @JvmStatic
    fun obtain(left: Int, top: Int, right: Int, bottom: Int) = Rect(left, top, right, bottom)
}
