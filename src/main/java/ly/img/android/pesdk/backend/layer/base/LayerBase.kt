/*
 * Common layer base that tracks whether the layer is enabled and attached and exposes the editor
 * show state. Attach and detach are idempotent: each returns true only when the state actually
 * changes.
 */
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas

import androidx.annotation.Keep

import ly.img.android.ApplicationContextProvider
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.views.UIOverlayDrawer

abstract class LayerBase @Keep constructor(
        override var stateHandler: StateHandler
) : UIOverlayDrawer, LayerI, StateHandlerBindable {

    /**
     * Looked up lazily from the state handler on first use, not at construction.
     */
    protected val showState: EditorShowState by lazy {
        stateHandler.getStateModel(EditorShowState::class.java)
    }
    @JvmField
    protected var uiDensity = ApplicationContextProvider.getAppResource().displayMetrics.density
    override var willDrawUi = false
    @JvmField
    protected var isEnabled = false
    @JvmField
    protected var isAttached = false

    override fun onActivated() {
        isEnabled = true
    }

    override fun onDeactivated() {
        isEnabled = false
    }

    override fun onAttached(): Boolean {
        return if (!isAttached) {
            isAttached = true

            // The UI hook runs before the layer is registered for settings events, and detach
            // undoes these steps in reverse order.
            onAttachedToUI(stateHandler)
            stateHandler.registerSettingsEventListener(this)
            true
        } else false
    }

    override fun onDetached(): Boolean {
        return if (isAttached) {
            isAttached = false

            stateHandler.unregisterSettingsEventListener(this)
            onDetachedFromUI(stateHandler)
            true
        } else false
    }

    @Keep
    protected open fun onAttachedToUI(stateHandler: StateHandler) {}

    @Keep
    protected open fun onDetachedFromUI(stateHandler: StateHandler) {}

    open override fun onDrawUI(canvas: Canvas) {}

    open override fun onSizeChanged(width: Int, height: Int) {}

    /**
     * Only requests a redraw of the UI overlay through the show state; nothing is drawn here.
     */
    fun postInvalidateUi() {
        showState.triggerUiOverlayRedraw()
    }
}
