// Stand-in for the editor SDK's EglCurrentContext (the SDK is not served): makes an EGL surface the
// current one.
package ly.img.android.opengl.canvas

import android.opengl.EGL14
import android.opengl.EGLDisplay
import android.opengl.EGLSurface

class EglCurrentContext(private val display: EGLDisplay, private val surface: EGLSurface) {
    private var previousDraw = EGL14.EGL_NO_SURFACE
    private var previousRead = EGL14.EGL_NO_SURFACE

    fun enable() {
        previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        EGL14.eglMakeCurrent(display, surface, surface, EGL14.eglGetCurrentContext())
    }

    fun disable() {
        EGL14.eglMakeCurrent(display, previousDraw, previousRead, EGL14.eglGetCurrentContext())
    }
}
