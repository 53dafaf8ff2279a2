// Stand-in for the editor SDK's Requested (the SDK is not served): what a render pass asks of a
// layer; the renderer is not here.
package ly.img.android.pesdk.backend.operator.rox.models

class Requested
