// Stand-in for the editor SDK's ConfirmPopupView (the SDK is not served): a yes/no question, here
// as a plain dialog. A dialog takes the back key itself, so the editor never sees it while one is
// open.
package ly.img.android.pesdk.ui.widgets

import android.app.AlertDialog
import android.content.Context
import android.view.View

class ConfirmPopupView(private val context: Context) {
    private var listener: (Boolean) -> Unit = {}

    fun setListener(listener: (Boolean) -> Unit): ConfirmPopupView {
        this.listener = listener
        return this
    }

    fun show(anchor: View) = show(anchor, null, null, context.getString(android.R.string.ok), context.getString(android.R.string.cancel))

    fun show(anchor: View, title: String?, message: String?, ok: String, cancel: String) {
        AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(ok) { _, _ -> listener(true) }
            .setNegativeButton(cancel) { _, _ -> listener(false) }
            .show()
    }

    companion object {
        @JvmStatic
        fun onBackPressed(rootView: View) = false
    }
}
