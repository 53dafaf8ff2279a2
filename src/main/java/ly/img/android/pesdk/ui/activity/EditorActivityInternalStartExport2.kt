package ly.img.android.pesdk.ui.activity

import kotlin.jvm.internal.Ref
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher

internal class EditorActivityInternalStartExport(private val activity: EditorActivity,
                                                 private val stateHandler: StateHandler,
                                                 private val needExport: Ref.BooleanRef,
                                                 private val saveState: EditorSaveState) : () -> Unit {
    override fun invoke() {
        // The export dispatch starts only when export is needed; needExport is read at call time, so a value set after
        // construction still counts.
        // Progress start happens only when export is needed; saving always happens, and the result reports
        // whether it was exported.
        if (needExport.element) {
            RenderServiceDispatcher.startExport(activity, stateHandler, activity.resultBroadcastAction, activity.resultBroadcastPermission)
            stateHandler[ProgressState::class].notifyExportStart()
        }
        saveState.saveResult(activity) { _, requestSourceUri, resultUri ->
            activity.onResultReady(requestSourceUri, resultUri, needExport.element)
        }
    }
}
