// Stand-in for the editor SDK's ProgressState (the SDK is not served): export progress.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class ProgressState : ImglyState() {
    private var onResultSaveProgress: OnResultSaveProgress? = null

    fun setOnResultSaveProgressCallback(callback: OnResultSaveProgress) {
        onResultSaveProgress = callback
    }

    fun notifyExportStart() = dispatchEvent("ProgressState.EXPORT_START")

    fun notifyExportFinish() = dispatchEvent("ProgressState.EXPORT_FINISH")

    interface OnResultSaveProgress
}
