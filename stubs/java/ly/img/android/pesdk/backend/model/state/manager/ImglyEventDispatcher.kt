// Stand-in for the editor SDK's ImglyEventDispatcher (the SDK is not served): the base of the app's
// generated IMGLYEvents. A listener is registered with the event set (the generated
// $..._EventAccessor) its class maps to; an event is handed to each set that lists it, through the
// generated $EventCall_<Model>_<EVENT> class, which registers itself under the event's name.
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.model.EventCall
import ly.img.android.pesdk.utils.ThreadUtils

abstract class ImglyEventDispatcher(private val stateHandler: StateHandler) {
    private val eventSets = LinkedHashMap<Class<*>, `$EventSet`>()
    private val firedEvents = HashSet<String>()

    protected open fun getEventSetClass(event: Any): Class<*>? = null

    open fun init(settingsHolderInterface: SettingsHolderInterface) {}

    @Synchronized
    fun register(listener: Any) {
        val type = getEventSetClass(listener) ?: return
        eventSets.getOrPut(type) {
            (type.getDeclaredConstructor().newInstance() as `$EventSet`).also { it.bind(stateHandler, firedEvents) }
        }.add(listener)
    }

    @Synchronized
    fun unregister(listener: Any) {
        eventSets.values.forEach { it.remove(listener) }
    }

    fun dispatch(event: String) {
        val call = synchronized(this) {
            firedEvents += event
            eventInterfaces[event] ?: try {
                Class.forName("ly.img.android.events.\$EventCall_" + event.replace('.', '_'))
                eventInterfaces[event]
            } catch (e: ClassNotFoundException) {
                null
            }
        } ?: return
        for (set in synchronized(this) { eventSets.values.toList() }) {
            if (event in set.synchronyEventNames) call.call(set, false)
            if (event in set.mainThreadEventNames) ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                override fun run() = call.callInMainThread(set, false)
            })
            if (event in set.workerThreadEventNames) call.callOnWorkerThread(set, false)
        }
    }

    companion object {
        @JvmField
        val eventInterfaces = HashMap<String, EventCall>()
    }
}
