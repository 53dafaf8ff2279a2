// Stand-in for the editor SDK's RoxSaveOperation (the SDK is not served): the export step of the
// renderer, which is not here.
package ly.img.android.pesdk.backend.operator.rox

abstract class RoxSaveOperation : RoxOperation() {
    companion object {
        @JvmStatic
        fun acquireLowPriorityBackgroundEncoding() {}

        @JvmStatic
        fun releaseLowPriorityBackgroundEncoding() {}
    }
}
