// Stand-in for the editor SDK's EditorShowState (the SDK is not served): the editor's preview. The
// GL preview view (GlGround) is kept out of the build, so no display is ever shown.
package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class EditorShowState : ImglyState() {
    var currentPreviewDisplay: PreviewDisplay? = null
    val previewRect = Rect()

    /** The image-to-screen transformation; without a preview it maps nothing. */
    fun obtainWorldTransformation() = Transformation()

    fun hasCanvasMode(mode: Int) = false

    fun triggerUiOverlayRedraw() {}

    fun callPreviewDirty() = dispatchEvent("EditorShowState.PREVIEW_DIRTY")

    /** Closes the preview at once; no preview is shown here. */
    fun finishNow() {}

    fun setPreviewSize(left: Int, top: Int, width: Int, height: Int) = previewRect.set(left, top, left + width, top + height)

    interface PreviewDisplay {
        fun startExport()
    }
}
