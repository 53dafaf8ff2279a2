// Stand-in for the editor SDK's FrameLayoutMode (the SDK is not served): which sides of a patch
// frame reach the corners.
package ly.img.android.pesdk.backend.frame

enum class FrameLayoutMode { HorizontalInside, VerticalInside }
