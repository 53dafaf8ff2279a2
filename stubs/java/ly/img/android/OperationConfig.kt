// Stand-in for the editor SDK's OperationConfig (the SDK is not served): where its render
// operations live.
package ly.img.android

object OperationConfig {
    const val operationPackage = "ly.img.android.pesdk.backend.operator.rox"
}
