// Stand-in for the editor SDK's FrameTileMode (the SDK is not served).
package ly.img.android.pesdk.backend.frame

enum class FrameTileMode { Repeat, Stretch }
