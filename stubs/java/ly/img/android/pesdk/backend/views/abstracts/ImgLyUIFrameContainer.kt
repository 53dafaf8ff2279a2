// Stand-in for the editor SDK's ImgLyUIFrameContainer (the SDK is not served): a frame layout of
// the editor, told when it joins the editor's session.
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.ImgLyActivity

open class ImgLyUIFrameContainer(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attrs, defStyleAttr) {
    val stateHandler: StateHandler get() = (context as ImgLyActivity).stateHandler

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAttachedToUI(stateHandler)
    }

    open fun onAttachedToUI(stateHandler: StateHandler) {}
}
