/*
 * Shared base for GL layers that holds lazily initialized GL values and throttles render requests.
 * Each SetupInit adds itself to setupBlocks when it is constructed, and GlLayer and
 * GlBackdropLayer call init() on all of them before glSetup. render marks the preview dirty at
 * most once per main-thread turn, and any requests that arrive while busy are merged into one more
 * render.
 */
package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources

import ly.img.android.ApplicationContextProvider
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

import kotlin.reflect.KProperty

/**
 * Base gl layer class holding helpers and execution ordering
 *
 */
abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {

    /**
     * Filled only by the SetupInit constructor, in declaration order, so initializers run in the
     * order they were declared.
     */
    protected val setupBlocks: MutableList<SetupInit<out Any>> = ArrayList()
    protected var imageToScreenUITransformation: Transformation =
        showState.obtainWorldTransformation()
    val resources: Resources
        get() = ApplicationContextProvider.getAppResource()
    /**
     * Evaluated on first access only; later changes to the preview display are not picked up.
     */
    protected val isHeadlessRenderer by lazy { showState.currentPreviewDisplay == null }
    @Volatile // true while no render is pending.
    private var renderIdle = true
    @Volatile // a render was requested while the last one was still pending.
    private var hasBusyRedrawRequest = false

    object UNINITIALIZED_VALUE

    /**
     * Value holder whose initializer runs on the first gl canvas run
     * and again after the GL-Context was lost.
     */
    inner class SetupInit<T : Any>(internal var initializer: () -> T) {
        init {
            setupBlocks.add(this)
        }

        /**
         * Holds the UNINITIALIZED_VALUE marker until init() runs, so value must not be read before
         * the first GL setup pass.
         */
        private var _value: Any? = UNINITIALIZED_VALUE

        val value: T
            get() = _value as T

        operator fun getValue(ref: Any?, property: KProperty<*>): T = value

        fun init() {
            _value = initializer()
        }

        override fun toString(): String = value.toString()

    }

    /**
     * Copies the new world transform into the existing field object and returns the temporary to
     * its pool.
     */
    open fun onWorldTransformationChanged(showState: EditorShowState) {
        val transformation = showState.obtainWorldTransformation()
        imageToScreenUITransformation.set(transformation)
        transformation.recycle()
    }

    /**
     * Example: three calls before the main thread runs postIdle. The first marks the preview dirty
     * and posts postIdle, and the other two only set hasBusyRedrawRequest. postIdle then triggers
     * exactly one more render.
     */
    open fun render() {
        if (renderIdle) {
            renderIdle = false
            @Suppress("LeakingThis")
            if (willDrawUi) {
                postInvalidateUi()
            }

            @Suppress("LeakingThis")
            showState.callPreviewDirty()
            ThreadUtils.postToMainThread(postIdle)
        } else {
            // render coming while the screen is busy.
            hasBusyRedrawRequest = true
        }
    }

    private val postIdle: ThreadUtils.MainThreadRunnable =
        object : ThreadUtils.MainThreadRunnable() {
            override fun run() {
                // Idle must be restored before the repeated render() call, or that call would only
                // set the busy flag again.
                renderIdle = true
                if (hasBusyRedrawRequest) {
                    hasBusyRedrawRequest = false
                    render()
                }
            }
        }

    open override fun onMotionEvent(event: TransformedMotionEvent) {
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean = false

    abstract fun glSetup(): Boolean

}
