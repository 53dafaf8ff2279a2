// Stand-in for the editor SDK's ImgLyUIRelativeContainer (the SDK is not served): a relative
// layout of the editor.
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

open class ImgLyUIRelativeContainer(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : RelativeLayout(context, attrs, defStyleAttr)
