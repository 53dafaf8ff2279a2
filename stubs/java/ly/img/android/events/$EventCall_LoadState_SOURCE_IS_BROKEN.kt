// Stand-in for the editor SDK's generated event call of LoadState.SOURCE_IS_BROKEN (the SDK is not
// served): hands the event to the listeners of an event set on the main thread.
package ly.img.android.events

import ly.img.android.pesdk.backend.model.EventCall
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.forEachListener
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher

class `$EventCall_LoadState_SOURCE_IS_BROKEN` : EventCall {
    interface MainThread<T> {
        fun `$callEvent_LoadState_SOURCE_IS_BROKEN_MAIN_TREAD`(target: T, isSynchron: Boolean)
    }

    @Suppress("UNCHECKED_CAST")
    override fun callInMainThread(listeners: EventSetInterface, debug: Boolean) =
        listeners.forEachListener { (listeners as MainThread<Any>).`$callEvent_LoadState_SOURCE_IS_BROKEN_MAIN_TREAD`(it, debug) }

    override fun call(listeners: EventSetInterface, debug: Boolean) {}

    override fun callOnWorkerThread(listeners: EventSetInterface, debug: Boolean) {}

    companion object {
        init {
            ImglyEventDispatcher.eventInterfaces["LoadState.SOURCE_IS_BROKEN"] = `$EventCall_LoadState_SOURCE_IS_BROKEN`()
        }
    }
}
