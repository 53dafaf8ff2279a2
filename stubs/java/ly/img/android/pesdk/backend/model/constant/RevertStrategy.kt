// Stand-in for the editor SDK's RevertStrategy (the SDK is not served): how a settings value is
// restored on undo.
package ly.img.android.pesdk.backend.model.constant

enum class RevertStrategy { NONE, PRIMITIVE, CLONE_REVERT }
