// Stand-in for the editor SDK's GlLimits (the SDK is not served): a GL texture of the renderer,
// which is not here.
package ly.img.android.opengl.textures

abstract class GlLimits
