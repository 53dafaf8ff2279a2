package ly.img.android.pesdk.backend.encoder.video

import android.annotation.TargetApi
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Build
import android.view.Surface

import ly.img.android.opengl.canvas.EglCurrentContext

/**
 * Wraps the input Surface of the video encoder in an EGL window surface.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class VideoEncoderInputSurface(private val surface: Surface) {
    companion object {
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }

    // EGL display and context
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY

    private lateinit var glCurrent: EglCurrentContext

    init {
        // Setup EGL
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        throwOtherwise(eglDisplay != EGL14.EGL_NO_DISPLAY, "unable to get EGL14 display")

        val version = IntArray(2)
        // The EGL major version is written to index 0 and the minor version to index 1.
        throwOtherwise(EGL14.eglInitialize(eglDisplay, version, 0, version, 1), "unable to initialize EGL14")

        // An 8-bit RGBA, ES2 config flagged as recordable is needed so the window surface can feed
        // the video encoder.
        val attribList = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        )
        // Only one config is requested, and the first match is used.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.size, numConfigs, 0)) {
            throw RuntimeException("unable to find RGB888+recordable ES2 EGL config")
        }

        val eglConfig = configs[0]

        checkEglError("eglCreateContext RGB888+recordable ES2")
        // No new context is created. The context current on the calling thread is reused, so
        // construction must happen on a thread with a current GL context.
        eglContext = EGL14.eglGetCurrentContext()

        // Create a window surface, and attach it to the Surface we received.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
                ?: throw RuntimeException("surface was null")

        glCurrent = EglCurrentContext(
                eglDisplay,
                eglSurface
        )
    }

    private fun throwOtherwise(trueCondition: Boolean, errorString: String) {
        if (!trueCondition) throw RuntimeException(errorString)
    }

    /**
     * Checks for EGL errors.
     */
    private fun checkEglError(msg: String) {
        val error = EGL14.eglGetError()

        if (error != EGL14.EGL_SUCCESS) throw RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error))
    }

    /**
     * Makes our EGL surface current.
     */
    fun enable() {
        // Pending GL commands are finished before switching the current surface, so they do not
        // land on the new target.
        GLES20.glFinish()
        // Make the input surface current.
        glCurrent.enable()

        // A swap interval of 0 keeps swapBuffers from waiting for display refresh.
        EGL14.eglSwapInterval(eglDisplay, 0)
    }

    /**
     * Discards the EGL surface and display. Also releases the Surface that was passed
     * to our constructor.
     */
    fun release() {
        // The display is skipped once it has been terminated, so a second release does not touch
        // it again.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglTerminate(eglDisplay)
        }

        surface.release()

        // this is more like insurance...
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    /**
     * Sets the presentation time stamp (nsecs) for the EGL surface.
     */
    fun setPresentationTime(nsec: Long) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsec)
        checkEglError("eglPresentationTimeANDROID")
    }

    /**
     * Submits the drawn frame to the surface.
     *
     * @return true if succeed.
     */
    fun swapBuffers(): Boolean {
        // Drawing must complete before the frame is handed to the encoder.
        GLES20.glFinish()
        val result = EGL14.eglSwapBuffers(eglDisplay, eglSurface)
        // Any EGL error throws here, so a false result is only returned when no error was
        // recorded.
        checkEglError("eglSwapBuffers")
        return result
    }

    fun disable() {
        glCurrent.disable()
    }
}
