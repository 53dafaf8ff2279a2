/*
 * Declares a renderer contract: attach a holder, check readiness, draw a frame into a holder,
 * report canvas bounds and expose its EGL context.
 */
package app.render

import javax.microedition.khronos.egl.EGLContext
import ly.img.android.opengl.canvas.i_2

interface GlRenderer {
  fun attachCanvas(mutableHolder: i_2)
  fun isReady(): Boolean
  fun renderFrame(holder: i_2, isCanvasNew: Boolean)
  fun getCanvasBounds(): i_2.c_2?

  val eglContext: EGLContext
}
