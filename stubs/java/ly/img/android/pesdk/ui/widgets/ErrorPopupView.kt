// Stand-in for the editor SDK's ErrorPopupView (the SDK is not served): an error message, here as
// a plain dialog; its button answers true.
package ly.img.android.pesdk.ui.widgets

import android.app.AlertDialog
import android.content.Context
import android.view.View

class ErrorPopupView(private val context: Context) {
    private var listener: (Boolean) -> Unit = {}

    fun setListener(listener: (Boolean) -> Unit): ErrorPopupView {
        this.listener = listener
        return this
    }

    fun show(title: String, message: String, anchor: View) {
        AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener(true) }
            .show()
    }
}
