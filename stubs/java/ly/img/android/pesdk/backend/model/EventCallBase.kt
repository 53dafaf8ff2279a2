// Stand-in part shared by the editor SDK's generated $EventCall_<Model>_<EVENT> classes (the SDK is
// not served): each registers itself under its event's name and hands the event to the listeners
// of an event set in the way its interfaces say.
package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher

abstract class EventCallBase(event: String) : EventCall {
    init {
        @Suppress("LeakingThis")
        ImglyEventDispatcher.eventInterfaces[event] = this
    }

    override fun call(listeners: EventSetInterface, debug: Boolean) {}

    override fun callInMainThread(listeners: EventSetInterface, debug: Boolean) {}

    override fun callOnWorkerThread(listeners: EventSetInterface, debug: Boolean) {}
}
