// Stand-in for the editor SDK's UiStateText (the SDK is not served): the colours the next text
// gets.
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class UiStateText : ImglyState() {
    var textColor = 0
    var textBackgroundColor = 0

    fun setTextColor(color: Int): UiStateText {
        textColor = color
        return this
    }

    fun setTextBackgroundColor(color: Int): UiStateText {
        textBackgroundColor = color
        return this
    }
}
