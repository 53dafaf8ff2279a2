// Stand-in for the editor SDK's generated event call of UiStateMenu.SAVE_CLICKED
// (the SDK is not served).
package ly.img.android.events

import ly.img.android.pesdk.backend.model.EventCallBase
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.forEachListener

class `$EventCall_UiStateMenu_SAVE_CLICKED` : EventCallBase("UiStateMenu.SAVE_CLICKED") {
    interface MainThread<T> {
        fun `$callEvent_UiStateMenu_SAVE_CLICKED_MAIN_TREAD`(target: T, isSynchron: Boolean)
    }

    @Suppress("UNCHECKED_CAST")
    override fun callInMainThread(listeners: EventSetInterface, debug: Boolean) =
        listeners.forEachListener { (listeners as MainThread<Any>).`$callEvent_UiStateMenu_SAVE_CLICKED_MAIN_TREAD`(it, debug) }

    companion object {
        init {
            `$EventCall_UiStateMenu_SAVE_CLICKED`()
        }
    }
}
