// Stand-in for the editor SDK's ViewUtils (the SDK is not served).
package ly.img.android.pesdk.ui.utils

import android.view.View

object ViewUtils {
    /** The nearest view with the id below one of the view's parents. */
    @JvmStatic
    fun findViewByIdInParent(view: View, id: Int): View? {
        var parent = view.parent
        while (parent is View) {
            parent.findViewById<View>(id)?.let { return it }
            parent = parent.parent
        }
        return null
    }
}
