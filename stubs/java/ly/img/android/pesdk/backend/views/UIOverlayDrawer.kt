// Stand-in for the editor SDK's UIOverlayDrawer (the SDK is not served): draws over the preview.
package ly.img.android.pesdk.backend.views

import android.graphics.Canvas

interface UIOverlayDrawer {
    var willDrawUi: Boolean
    fun onDrawUI(canvas: Canvas)
}
