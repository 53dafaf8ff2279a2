// Stand-in for the editor SDK's DelegateHolder (the SDK is not served): GL objects bound to the GL
// thread. No GL thread is here; work meant for it runs on the caller's thread.
package ly.img.android.opengl.canvas

open class DelegateHolder {
    open fun onRelease() {}

    open fun onRebound() {}

    companion object {
        fun runOnGlThread(runnable: Runnable) = runnable.run()
    }
}
