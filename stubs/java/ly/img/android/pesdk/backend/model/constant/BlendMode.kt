// Stand-in for the editor SDK's BlendMode (the SDK is not served): how a layer is mixed in.
package ly.img.android.pesdk.backend.model.constant

enum class BlendMode { NORMAL }
