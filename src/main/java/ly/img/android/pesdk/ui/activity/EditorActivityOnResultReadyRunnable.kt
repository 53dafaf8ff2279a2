/*
 * Delivers the editor result after saving: it builds an EditorSDKResult marked export-done or
 * done-without-export, with a settings dump and the source and result URIs, then passes it to the
 * activity's onExportDone callback, whose return value decides whether the editor closes.
 */
package ly.img.android.pesdk.ui.activity

import android.net.Uri
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.utils.ThreadUtils

class EditorActivityOnResultReadyRunnable(
    private val threadUtilsID: String?,
    private val reference: Any?,
    sequenceThreadId: String?,
    private val editorActivity: EditorActivity,
    private val hasExported: Boolean,
    private val inputUri: Uri?,
    private val resultUri: Uri?
) : ThreadUtils.SequencedThreadRunnable(sequenceThreadId) {
    override fun run() {
        val editorSdkResultBuilder = EditorSDKResult.Builder(
            if (hasExported) EditorSDKResult.Status.EXPORT_DONE else EditorSDKResult.Status.DONE_WITHOUT_EXPORT
        )
        val settingsList = editorActivity.stateHandler.createSettingsListDump()
        editorSdkResultBuilder.setSettingsList(settingsList)
        editorSdkResultBuilder.setSourceUri(inputUri)
        editorSdkResultBuilder.setResultUri(resultUri)

        // True means finish the editor; false keeps it open, though export progress is still
        // marked finished below.
        val finishOnCallback = editorActivity.onExportDone(editorSdkResultBuilder.result)

        if (finishOnCallback) {
            editorActivity.stateHandler[EditorShowState::class].finishNow()
        }

        // The activity result and finish calls are posted to the main thread, unlike the show
        // state change above.
        ThreadUtils.postToMainThread {
            editorActivity.stateHandler[ProgressState::class].notifyExportFinish()
            if (finishOnCallback) {
                editorActivity.setResult(editorSdkResultBuilder)
                editorActivity.finish()
            }
        }
    }
}
