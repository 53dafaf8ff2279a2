package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.content.Context
import android.net.Uri
import ly.img.android.AppContextHolder
import ly.img.android.IMGLYProduct
import ly.img.android.OperationConfig
import ly.img.android.opengl.canvas.DelegateHolder
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.StorageUtils
import ly.img.android.pesdk.utils.ThreadUtils.Companion.acquireGlRender
import ly.img.android.pesdk.utils.ThreadUtils.Companion.runOnMainThread
import ly.img.android.pesdk.utils.ThreadUtils.Companion.saveReleaseGlRender
import ly.img.android.pesdk.utils.ThreadUtils.MainThreadRunnable
import ly.img.android.pesdk.utils.Trace
import java.io.File
import java.io.IOException

/**
 * This state is the interface to export the editor.
 */
class EditorSaveState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "EditorSaveState"

        /**
         * This event will be dispatched when export starts
         */
        const val EXPORT_START = "$CLASS.EXPORT_START"

        /**
         * This event will be dispatched when export started in the background.
         */
        const val EXPORT_START_IN_BACKGROUND = "$CLASS.EXPORT_START_IN_BACKGROUND"

        /**
         * This event will be dispatched when export is done
         */
        const val EXPORT_DONE = "$CLASS.EXPORT_DONE"
    }

    /**
     * Volatile because the render loop in saveResult polls this flag on the GL thread, while
     * notifyExportDone clears it from whichever thread finishes the export.
     */
    @Volatile
    var isInExportMode: Boolean = false

    var outputUri: Uri? = null
    /**
     * Starts as null, so the SaveSettings export format is consulted on the first call.
     */
    private var determinedExportFormat: ExportFormat? = null

    fun determineExportFormat(): ExportFormat {
        // A non-null value is a cached result. Only after reset has cleared it is SaveSettings
        // consulted again.
        var format = determinedExportFormat
        if (format == null) {
            val saveSettings = getStateModel(SaveSettings::class)
            format = saveSettings.exportFormat
        }
        if (format == ExportFormat.AUTO) {
            val loadState: LoadState = getStateModel(LoadState::class.java)
            // Any source that is not an image, including no source at all, exports as MP4.
            if (loadState.sourceType != LoadState.SourceType.IMAGE) {
                // VIDEO/NONE
                format = ExportFormat.VIDEO_MP4
            } else {
                // For images we use the same file format as it is
                val imageSource = loadState.imageSource
                // A missing image source is treated like an unsupported format and falls back to
                // JPEG.
                val fileFormat = imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED
                when (fileFormat) {
                    ImageFileFormat.PNG -> format = ExportFormat.IMAGE_PNG
                    ImageFileFormat.JPEG -> format = ExportFormat.IMAGE_JPEG
                    // GIF sources are re-encoded as PNG rather than kept as GIF.
                    ImageFileFormat.GIF -> format = ExportFormat.IMAGE_PNG
                    else -> format = ExportFormat.IMAGE_JPEG
                }
            }
        }
        // Caches the resolved format so later calls return the same value until reset.
        determinedExportFormat = format
        return format

    }

    /**
     * Returns true if an operation is preconfigured. An operation counts as preconfigured as soon as
     * its settings hold a non default value.
     *
     * @param ignoreTrim if true, the trim settings are not checked.
     */
    fun hasOperations(ignoreTrim: Boolean): Boolean {
        // Uses `or` rather than `||`, so every settings model is checked even after an earlier one
        // reports a non-default value.
        var hasOperations = hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TransformSettings")
        hasOperations = hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FilterSettings")
        hasOperations = hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FocusSettings")
        hasOperations = hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings")
        hasOperations = hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.AudioOverlaySettings")
        // Video composition counts only for the VESDK product.
        if (product == IMGLYProduct.VESDK) {
            hasOperations = hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.VideoCompositionSettings")
        }
        if (!ignoreTrim) {
            hasOperations = hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TrimSettings")
        }
        hasOperations = hasOperations or hasModelNonDefaultValue(LayerListSettings::class.java)

        return hasOperations
    }

    val exportOperatorClasses: Array<Class<out RoxOperation>>
        get() {
            val packageName = OperationConfig.operationPackage
            return ResourceUtils.recursiveClassArrayLoad(packageName, RoxOperation::class.java)
        }

    fun notifyExportDone() {
        // The listener is only set when a preview display runs the export. The standalone path
        // clears it and delivers its callback itself.
        if (onResultSaved != null) {
            val loadSettings = getStateModel(LoadSettings::class.java)
            val inputUri = loadSettings.source
            // Captured now so a later reset cannot change the URI passed to the listener.
            val outputUri = outputUri

            val finalStateHandler = settingsHandler
            runOnMainThread(object : MainThreadRunnable() {
                override fun run() {
                    onResultSaved?.resultSaved(finalStateHandler, inputUri, outputUri)
                    // Cleared after delivery so the listener fires at most once per export.
                    onResultSaved = null
                }
            })
        }

        // Clearing this ends the do-while render loop in saveResult.
        isInExportMode = false
        dispatchEvent(Event.EXPORT_DONE)
    }

    fun notifyExportStartedInBackground() {
        isInExportMode = true
        // Background exports also dispatch the regular start event, so EXPORT_START listeners see
        // both kinds of export.
        dispatchEvent(Event.EXPORT_START)
        dispatchEvent(Event.EXPORT_START_IN_BACKGROUND)
    }

    fun prepareOutputUri(activity: Activity, onError: () -> Unit = {}, onSuccess: () -> Unit) {
        // Clears the previous URI and cached format first, so the format is re-derived from the
        // current SaveSettings.
        reset()
        val saveSettings = getStateModel(SaveSettings::class)
        when (saveSettings.outputType) {
            OutputType.TEMP -> {
                val extension = determineExportFormat().fileExtension

                try {
                    outputUri = Uri.fromFile(File.createTempFile("imgly_", extension))
                    onSuccess.invoke()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            OutputType.USER_URI -> {
                outputUri = saveSettings.outputUri
                onSuccess.invoke()
            }
            OutputType.GALLERY_URI -> {
                val format = determineExportFormat()
                val folder = saveSettings.outputFolder ?: ""
                // Without a configured name, the current time in milliseconds is used as the file
                // name.
                val name = SaveSettings.convertFileName(saveSettings.outputName ?: System.currentTimeMillis().toString())
                StorageUtils.generateGalleryUri(activity, format, folder, name) {
                    outputUri = it
                    // A null URI from the gallery means no entry could be created and is reported
                    // through onError.
                    if (outputUri == null) {
                        onError()
                    } else {
                        onSuccess()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Do reset some calculated flags and values.
     */
    fun reset() {
        outputUri = null
        determinedExportFormat = null
    }

    private var onResultSaved: OnResultSaved? = null

    /**
     * Use this method when you only need a result of you editor state. This method will choose an Ui-Thread
     * Handler for you so you don't need to worry about dispatching yourself.
     *
     * @param callback is an interface that is called when the result is saved.
     * @see EditorSaveState.saveResult
     */
    fun saveResult(callback: OnResultSaved) {
        // Passes no progress callback.
        saveResult(AppContextHolder.context(), callback, null)
    }

    /**
     * Use this method when you only need a result of you editor state. This method will choose an Ui-Thread
     * Handler for you so you don't need to worry about dispatching yourself.
     *
     * @param context the context used to create a [StateHandler] when this state has none.
     * @param callback is a function that is called when the result is saved.
     * @see EditorSaveState.saveResult
     */
    fun saveResult(context: Context? = AppContextHolder.context(), callback: (settings: StateHandler, sourceUri: Uri?, resultUri: Uri?) -> Unit) {
        saveResult(context, object : OnResultSaved {
            override fun resultSaved(stateHandler: StateHandler, sourceUri: Uri?, resultUri: Uri?) {
                callback(stateHandler, sourceUri, resultUri)
            }
        }, null)
    }

    /**
     * Use this method when you only need a result of you editor state. This method will choose an Ui-Thread
     * Handler for you so you don't need to worry about dispatching yourself.
     *
     * @param context the context used to create a [StateHandler] when this state has none.
     * @param callback is an interface that is called when the result is saved.
     * @see EditorSaveState.saveResult
     */
    fun saveResult(context: Context?, callback: OnResultSaved, onResultSaveProgress: ProgressState.OnResultSaveProgress?) {
        // Set before EXPORT_START is dispatched, so listeners already see the export mode. It also
        // keeps the render loop below running.
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        val previewState = getStateModel(EditorShowState::class.java)
        val currentDisplay = previewState.currentPreviewDisplay
        if (currentDisplay != null) {
            // A preview is active, so we use the current preview ground

            // Tell the currentDisplay what we want - this will be asynchrony answered
            onResultSaved = callback
            if (onResultSaveProgress != null) {
                val progressResultSaveState = getStateModel(ProgressState::class.java)
                progressResultSaveState.setOnResultSaveProgressCallback(onResultSaveProgress)
            }
            currentDisplay.startExport()
        } else {
            // Clears any earlier listener so notifyExportDone does not deliver again. This path
            // calls the callback directly.
            onResultSaved = null
            // No preview is available, so we have to run the export on our own
            // First we lock the GL render thread
            acquireGlRender()
            runWithGlContext(DelegateHolder.Companion) {
                var stateHandler = settingsHandler
                if (stateHandler == null) {
                    // Without an attached handler, a new one is built from this state's settings
                    // using the given context.
                    stateHandler = StateHandler(context, settingsHolder as SettingsList)
                }
                (stateHandler.get(LoadState::class) as LoadState).loadSourceInfo()
                (stateHandler.get(EditorShowState::class) as EditorShowState).setPreviewSize(0, 0, 1000, 1000)
                val args = RoxOperator(stateHandler, true)
                args.setExportOperations(*exportOperatorClasses)

                if (onResultSaveProgress != null) {
                    val progressResultSaveState = stateHandler.get(ProgressState::class) as ProgressState
                    progressResultSaveState.setOnResultSaveProgressCallback(onResultSaveProgress)
                }
                (stateHandler.get(ProgressState::class) as ProgressState).notifyExportStart()
                Trace.out("Renderer", "start rendering")
                // Render frames until the export mode is left
                do {
                    Trace.out("Renderer", "render frame")
                    args.render(false)
                    Trace.out("Renderer", "after render frame")
                } while (isInExportMode)

                Trace.out("Renderer", "render done")
                // To receive the source path of the current edit process
                val loadSettings = stateHandler.get(LoadSettings::class) as LoadSettings

                // Deliver the result on the main thread and release the GL render lock afterwards
                val finalStateHandler = stateHandler
                val source = loadSettings.source
                // Captured after rendering, so it holds the URI the export wrote to.
                val outputUri = outputUri
                runOnMainThread(object : MainThreadRunnable() {
                    override fun run() {
                        callback.resultSaved(finalStateHandler, source, outputUri)
                        // Released only after the callback runs, so the render lock covers the
                        // whole delivery.
                        saveReleaseGlRender()
                    }
                })

            }

        }
    }

    /**
     * You implement the interface to get a notification when the editor saved the image.
     * Interfaces of this type can passed [.saveResult]
     */
    interface OnResultSaved {
        /**
         * You implement the interface to get a notification when the editor saved the image.
         *
         * @param stateHandler the stateHandler that was used to export
         * @param sourceUri The source Uri
         * @param resultUri The result Uri
         * @see .saveResult
         */
        fun resultSaved(stateHandler: StateHandler, sourceUri: Uri?, resultUri: Uri?)
    }
}
