// Stand-in for the editor SDK's generated event call of UiStateMenu.CANCEL_CLICKED (the SDK is not
// served): hands the event to the listeners of an event set on the main thread.
package ly.img.android.events

import ly.img.android.pesdk.backend.model.EventCall
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.forEachListener
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher

class `$EventCall_UiStateMenu_CANCEL_CLICKED` : EventCall {
    interface MainThread<T> {
        fun `$callEvent_UiStateMenu_CANCEL_CLICKED_MAIN_TREAD`(target: T, isSynchron: Boolean)
    }

    @Suppress("UNCHECKED_CAST")
    override fun callInMainThread(listeners: EventSetInterface, debug: Boolean) =
        listeners.forEachListener { (listeners as MainThread<Any>).`$callEvent_UiStateMenu_CANCEL_CLICKED_MAIN_TREAD`(it, debug) }

    override fun call(listeners: EventSetInterface, debug: Boolean) {}

    override fun callOnWorkerThread(listeners: EventSetInterface, debug: Boolean) {}

    companion object {
        init {
            ImglyEventDispatcher.eventInterfaces["UiStateMenu.CANCEL_CLICKED"] = `$EventCall_UiStateMenu_CANCEL_CLICKED`()
        }
    }
}
