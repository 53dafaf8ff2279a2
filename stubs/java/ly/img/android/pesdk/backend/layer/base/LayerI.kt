// Stand-in for the editor SDK's LayerI (the SDK is not served): a layer of the editor's preview.
package ly.img.android.pesdk.backend.layer.base

import ly.img.android.pesdk.utils.TransformedMotionEvent

interface LayerI {
    fun onActivated()
    fun onDeactivated()
    fun onAttached(): Boolean
    fun onDetached(): Boolean
    fun onSizeChanged(width: Int, height: Int)
    fun onMotionEvent(event: TransformedMotionEvent)
    fun doRespondOnClick(event: TransformedMotionEvent): Boolean
}
