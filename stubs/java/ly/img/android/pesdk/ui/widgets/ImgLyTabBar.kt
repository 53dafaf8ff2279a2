// Stand-in for the editor SDK's ImgLyTabBar (the SDK is not served): the tabs of a title bar over
// the pages of a tab content holder.
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

class ImgLyTabBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var holder: ImgLyTabContentHolder? = null

    fun setTabContentHolder(holder: ImgLyTabContentHolder) {
        this.holder = holder
    }
}
