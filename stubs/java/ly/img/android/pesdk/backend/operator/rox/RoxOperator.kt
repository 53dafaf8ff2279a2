// Stand-in for the editor SDK's RoxOperator (the SDK is not served): runs the render operations;
// the renderer is not here, so a frame draws nothing, and an export's frame ends the export (its
// output was written by StateHandler.export()).
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class RoxOperator(private val stateHandler: StateHandler, private val export: Boolean) {
    /**
     * The operations are ignored here, while the SDK's operator runs them on export.
     */
    fun setExportOperations(vararg operations: Class<out RoxOperation>) {}

    fun render(blocking: Boolean) {
        if (export) stateHandler[EditorSaveState::class].notifyExportDone()
    }
}
