// Stand-in for the editor SDK's EventCall (the SDK is not served): how a generated
// $EventCall_<Model>_<EVENT> class calls the listeners of one event set.
package ly.img.android.pesdk.backend.model

interface EventCall {
    fun call(listeners: EventSetInterface, debug: Boolean)
    fun callInMainThread(listeners: EventSetInterface, debug: Boolean)
    fun callOnWorkerThread(listeners: EventSetInterface, debug: Boolean)
}
