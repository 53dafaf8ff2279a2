// Stand-in for the editor SDK's RoxOperator (the SDK is not served): runs the render operations;
// the renderer is not here, so a frame renders nothing.
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class RoxOperator(stateHandler: StateHandler, export: Boolean) {
    fun setExportOperations(vararg operations: Class<out RoxOperation>) {}

    fun render(blocking: Boolean) {}
}
