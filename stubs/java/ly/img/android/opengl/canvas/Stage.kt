// Stand-in for the editor SDK's Stage (the SDK is not served): the GL viewport a program draws
// into; the renderer is not here.
package ly.img.android.opengl.canvas

import ly.img.android.opengl.programs.GlProgramShapeDraw

class Stage(mode: Int, full: Boolean) {
    fun bind(program: GlProgramShapeDraw) {}

    fun unbind() {}

    companion object {
        const val DEFAULT_MODE = 0
    }
}
