package ly.img.android.pesdk.backend.layer.base

import ly.img.android.opengl.canvas.DelegateHolder
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Base class for all layer witch needs to render to the given texture.
 * Useful to lazy initialize the needed rendering locks and resources.
 * And to handle render tasks which needs multiple render updates with no feedback.
 */
abstract class GlLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    var isIncomplete: Boolean = false
        private set

    private var needBlocksInit = true
    protected var needSetup = true
    /**
     * Held only for its release and rebound callbacks. They force the setup blocks and glSetup to
     * run again on the next draw.
     */
    private var glContextDestroyDetectionDummy: DelegateHolder? = null

    /**
     * Mark this layer as incomplete.
     * glDrawLayer then reports the current run as not finished.
     */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    open fun onRebound() {
        // override if you need to handle destroyed and recall.
    }

    val isSetupDone: Boolean
        get() = !needSetup

    protected open fun afterGlSetupDone() {
    }

    /**
     * Returns true only if setup has succeeded and onDrawLayer did not call flagAsIncomplete.
     * False means this run is not finished.
     */
    fun glDrawLayer(requested: Requested): Boolean {
        isIncomplete = false

        // Runs on the first draw and after the GL context is released or rebound, so the setup
        // block values belong to the current context.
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
                    // Subclass hook, called after the flags are reset.
                    this@GlLayer.onRebound()
                }
            }
            setupBlocks.forEach { it.init() }
        }

        if (needSetup) {
            // Retried on every call until it returns true. afterGlSetupDone runs once per
            // successful setup.
            needSetup = !glSetup()
            if (!needSetup) {
                afterGlSetupDone()
            }
        }

        if (!needSetup) {
            onDrawLayer(requested)
            return !isIncomplete
        }
        return false
    }

    /**
     * Rendering done here.
     */
    protected abstract fun onDrawLayer(requested: Requested)

    protected fun finalize() {
        glContextDestroyDetectionDummy = null
    }

    override fun onActivated() {
        // The base call comes first so isEnabled is already updated when the render is requested.
        super<GlLayerBase>.onActivated()
        @Suppress("LeakingThis")
        render()
    }

    override fun onDeactivated() {
        super<GlLayerBase>.onDeactivated()
        @Suppress("LeakingThis")
        render()
    }
}
