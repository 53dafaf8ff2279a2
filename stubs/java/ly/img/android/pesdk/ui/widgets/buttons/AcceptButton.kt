// Stand-in for the editor SDK's AcceptButton (the SDK is not served): the save button of the
// editor's tool bar. Only the main menu is ever open here, so a press asks the menu to save.
package ly.img.android.pesdk.ui.widgets.buttons

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.model.state.UiStateMenu

class AcceptButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    init {
        setOnClickListener { (context as ImgLyActivity).stateHandler[UiStateMenu::class].notifySaveClicked() }
    }
}
