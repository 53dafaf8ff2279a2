// Stand-in for the editor SDK's GlProgramShapeDraw (the SDK is not served): a GL program of the
// renderer, which is not here; it draws nothing.
package ly.img.android.opengl.programs

import ly.img.android.opengl.textures.GlLimits

class GlProgramShapeDraw {
    var useDynamicInput = true

    fun setUniformImage(texture: GlLimits) {}
}
