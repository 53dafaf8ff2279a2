// Stand-in for the editor SDK's RoxOperation (the SDK is not served): one step of the renderer,
// which is not here.
package ly.img.android.pesdk.backend.operator.rox

abstract class RoxOperation
