/*
 * Gates a layer's GL drawing behind lazy initialization, the same way GlLayer does, and can also
 * draw a supplied GlLimits texture as a full-stage backdrop. On the first glDrawLayer call, and
 * again after the DelegateHolder reports a release or rebind, every registered setup block is
 * initialized and glSetup is retried until it returns true. Once setup has succeeded, the backdrop
 * may be drawn first and onDrawLayer runs next. The return value is false while setup is pending
 * or when the subclass flagged the current run as incomplete.
 */
package ly.img.android.pesdk.backend.layer.base

import android.opengl.GLES20

import ly.img.android.opengl.canvas.DelegateHolder
import ly.img.android.opengl.canvas.Stage
import ly.img.android.opengl.textures.GlLimits
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

import ly.img.android.opengl.programs.GlProgramShapeDraw

abstract class GlBackdropLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    var isIncomplete: Boolean = false
        private set

    private var needBlocksInit = true
    private var needSetup = true
    private var glContextDestroyDetectionDummy: DelegateHolder? = null

    private var shapeDraw: GlProgramShapeDraw? = null
    private var fullStage: Stage? = null

    fun flagAsIncomplete() {
        isIncomplete = true
    }

    fun glDrawLayer(requested: Requested, limiter: GlLimits?): Boolean {
        // This resets on every call, so flagAsIncomplete only affects the run in progress.
        isIncomplete = false

        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true

            glContextDestroyDetectionDummy = object : DelegateHolder() {
                override fun onRelease() {
                    needBlocksInit = true
                    needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    needBlocksInit = true
                    needSetup = true
                }
            }

            setupBlocks.forEach { it.init() }
        }

        if (needSetup) {
            // If glSetup returns false, needSetup stays true, nothing is drawn and the next call
            // tries again.
            needSetup = !glSetup()
        }

        if (!needSetup) {
            // The backdrop is drawn only when the show state has canvas mode 16 set and a limiter
            // was passed, and it is drawn before the subclass output. It relies on fullStage and
            // shapeDraw, so a subclass that overrides glSetup must still create them.
            if (showState.hasCanvasMode(16) && limiter != null) {
                fullStage!!.bind(shapeDraw!!)
                shapeDraw!!.setUniformImage(limiter)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                fullStage!!.unbind()
            }

            onDrawLayer(requested, limiter)
            return !isIncomplete
        }
        return false
    }

    abstract fun needBackdrop(): Boolean

    protected abstract fun onDrawLayer(requested: Requested, limiter: GlLimits?)

    override fun glSetup(): Boolean {
        fullStage = Stage(Stage.DEFAULT_MODE, full = true)
        shapeDraw = GlProgramShapeDraw()
        return true
    }
}
