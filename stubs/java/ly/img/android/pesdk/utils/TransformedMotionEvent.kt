// Stand-in for the editor SDK's TransformedMotionEvent (the SDK is not served): a touch on the
// preview in image coordinates; no preview takes touches here.
package ly.img.android.pesdk.utils

class TransformedMotionEvent
