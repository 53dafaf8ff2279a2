// Stand-in for the editor SDK's MultiRect (the SDK is not served): a rect taken from a pool; this
// one keeps no pool.
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

class MultiRect : RectF() {
    fun recycle() {}

    companion object {
        @JvmStatic
        fun obtain() = MultiRect()
    }
}
