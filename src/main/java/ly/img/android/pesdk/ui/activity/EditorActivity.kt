/*
 * Hosts the editor screen for a single image or video and turns menu actions into export or cancel
 * results. onCreate reads the state handler, then loadContentView applies the theme and layout,
 * caches the root view and UiStateMenu, and registers this activity for settings events. A save
 * click checks video length, then queues a sequenced task on the worker thread that calls
 * internalStartExport unless an export is already running. internalStartExport uses the output
 * mode to decide whether to render, prepares the output URI and either starts the state handler's
 * export or reports completion without rendering. Results go through setResult, as an activity
 * result or, when resultBroadcastAction is set, as a broadcast.
 */
package ly.img.android.pesdk.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EditorSDKError
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.SmartStickerConfig
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.ui.all.R
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.MenuToolPanel
import ly.img.android.pesdk.ui.utils.PermissionRequest
import ly.img.android.pesdk.ui.widgets.ConfirmPopupView
import ly.img.android.pesdk.ui.widgets.ErrorPopupView
import ly.img.android.pesdk.utils.OrientationSensor
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TimeUtils
import java.util.concurrent.TimeUnit

/**
 * Editor that contains one image or one video
 */
open class EditorActivity : ImgLyActivity() {

    /**
     * Holds at most one tool id, produced by InitialToolLambda; if the main menu config classes
     * are absent at runtime, the NoClassDefFoundError leaves the list empty, so openForceTool then
     * does nothing.
     */
    private val initialTools: List<String> by lazy {
        val list = ArrayList<String>()
        // Skipped if the main menu config is not part of the build
        try {
            list.add(InitialToolLambda(this, list).invoke())
        } catch (noClassDefFoundError: NoClassDefFoundError) {
            // nothing to do here
        }
        list
    }
    /**
     * Index into initialTools that advances after each forced open; because the list holds at most
     * one id, only the first openForceTool call opens a tool.
     */
    private var initialToolRound = 0
    /**
     * Read by loadContentView when it calls setContentView, so an override must be in place before
     * onCreate runs.
     */
    protected open var layoutResource: Int = R.layout.imgly_activity_photo_editor

    private lateinit var rootView: View

    private lateinit var menuState: UiStateMenu

    /**
     * One instance is reused for every save click, so each queued export task carries the same
     * generated id string.
     */
    private var startExportRunnable: ThreadUtils.SequencedThreadRunnable = StartExportRunnable(
        EXPORT_STARTER_ID,
        null,
        EXPORT_STARTER_ID + System.identityHashCode(null)
    )

    /**
     * Only video sources are checked; images always pass. Example: a 2 s trim against a 3 s
     * minimum returns false, after either the too-short error popup or an offer to open the
     * composition tool.
     */
    private fun checkIfExportCanStart(): Boolean {
        val loadState = stateHandler[LoadState::class]
        if (loadState.sourceType === LoadState.SourceType.VIDEO) {
            val trimSettings = stateHandler[TrimSettings::class]
            if (trimSettings.trimDurationInNanoseconds < trimSettings.minimalVideoLengthInNanoseconds) {

                // Offer to add clips, unless the error popup for too short content was shown.
                if (!showContentToShortError(false)) {

                    // Confirming opens the composition tool so the user can add clips and reach
                    // the minimum length.
                    ConfirmPopupView(this).setListener {
                        if (it) menuState.openMainTool("imgly_tool_composition")
                    }.show(
                        rootView,
                        getString(R.string.pesdk_editor_title_compositionTooShort),
                        getString(R.string.pesdk_editor_text_compositionTooShort, TimeUtils.convertDurationInText(
                            trimSettings.minimalVideoLengthInNanoseconds,
                            TimeUnit.NANOSECONDS
                        )),
                        getString(R.string.pesdk_editor_compositionToShort_ok),
                        getString(R.string.pesdk_editor_compositionToShort_cancel)
                    )
                }
                return false
            }
        }

        return true
    }

    /**
     * Reports CANCELED with the product, the source URI and a settings dump, then finishes;
     * setResult sends this either as a broadcast or as the activity result.
     */
    private fun closeEditor() {
        val stateHandler = stateHandler
        val loadState = stateHandler[LoadSettings::class]
        setResult(EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED).apply {
            setProduct(stateHandler.getProduct())
            setSourceUri(loadState.source)
            setSettingsList(stateHandler.createSettingsListDump())
        })
        finish()
    }

    /**
     * Without a broadcast action, onExportStart runs and the output mode sets export; with one,
     * export stays false and completion is reported through handleExportDone(null) after the
     * output URI is prepared. Example: EXPORT_IF_NECESSARY with no operations calls
     * onResultReady(source, source, false) and skips the second block.
     */
    internal fun internalStartExport(stateHandler: StateHandler) {
        var export = false
        val editorSaveState = stateHandler[EditorSaveState::class]
        if (resultBroadcastAction == null) {
            onExportStart(stateHandler)
            // Check if we must export or not.
            export = when (stateHandler[SaveSettings::class].outputMode) {
                OutputMode.EXPORT_IF_NECESSARY -> editorSaveState.hasOperations(false)
                OutputMode.EXPORT_ALWAYS -> true
                OutputMode.EXPORT_ONLY_SETTINGS_LIST -> false
            }

            // Without rendering, the source is reported as the result.
            if (!export) {
                val sourceUri1 = stateHandler[LoadSettings::class].source
                onResultReady(sourceUri1, sourceUri1, false)
            }
        }

        // Export if true is given or we should report a status
        if (export || resultBroadcastAction != null) {
            // The first lambda runs when the output URI cannot be prepared; the second runs once
            // it is ready.
            editorSaveState.prepareOutputUri(this, {
                exportUriError()
            }) {
                if (export) {
                    // The default implementation keeps the activity open so the result can be set.
                    onExportRenderingStarts()
                    // We must export the result image
                    if (!stateHandler.export()) {
                        // unsupported ui state
                        stateHandler.getThreadBridge().handleExportDone(
                            EditorSDKError(
                                EditorSDKError.ErrorCode.UI_STATE_HANDLER_CALL_FAILED,
                                "Unexpected UI state at the moment"
                            )
                        )
                    }
                } else {
                    // Fake that we rendered it correctly
                    stateHandler.getThreadBridge().handleExportDone(null)
                }
            }
        }
    }

    /**
     * Android returns true from shouldShowRequestPermissionRationale when the user has denied the
     * request before without choosing not to be asked again, so a toast suffices; otherwise the
     * popup offers this app's system settings page.
     */
    @SuppressLint("InlinedApi")
    protected open fun exportUriError() {
        // Explain the missing write permission or offer to open the app settings
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_TO_WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, getString(R.string.pesdk_editor_write_permission_denied), Toast.LENGTH_LONG).show()
        } else {
            ConfirmPopupView(this).setListener {
                if (it) {
                    val intent = Intent()
                    intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // A "package" URI with this app's package name makes the details screen open
                    // for this app.
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                }
            }.show(
                rootView,
                getString(R.string.pesdk_editor_goto_settings_title),
                getString(R.string.pesdk_editor_goto_settings_message),
                getString(R.string.pesdk_editor_goto_settings_ok),
                getString(R.string.pesdk_editor_goto_settings_cancel)
            )
        }
    }

    /*
     * ====================== Lifecycle ======================
     */

    open fun loadContentView() {
        // The theme is set before setContentView so the inflated layout uses it; rootView falls
        // back to the window's decor view when the layout has no R.id.rootView. rootView and
        // menuState are lateinit and are used by the back, close and popup methods, so this must
        // run first.
        val stateHandler = stateHandler
        setTheme(stateHandler[UiConfigTheme::class].theme)
        setContentView(layoutResource)

        rootView = findViewById<View>(R.id.rootView) ?: window.decorView
        menuState = stateHandler[UiStateMenu::class]
        stateHandler.registerSettingsEventListener(this)
    }

    /**
     * An open confirm popup gets the back press first; otherwise the main menu panel closes, a
     * cancelable tool cancels and any other tool accepts.
     */
    override fun onBackPressed() {
        if (!ConfirmPopupView.onBackPressed(rootView)) {
            if (menuState.getCurrentTool() is MenuToolPanel) {
                menuState.notifyCloseClicked()
            } else if (menuState.getCurrentTool().isCancelable) {
                menuState.notifyCancelClicked()
            } else {
                menuState.notifyAcceptClicked()
            }
        }
    }

    /**
     * Asks for confirmation only when the state handler reports changes; without changes the
     * editor closes at once.
     */
    protected open fun onCloseClicked() {
        if (stateHandler.hasChanges()) {
            ConfirmPopupView(this).setListener {
                if (it) closeEditor()
            }.show(rootView)
        } else {
            closeEditor()
        }
    }

    /**
     * readStateHandler comes first because loadContentView reads the theme and menu state from the
     * state handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readStateHandler()
        loadContentView()
    }

    /**
     * Any exception from stopping the smart-sticker provider is swallowed, including
     * NoClassDefFoundError when that module is absent. The encoding release and sensor stop pair
     * with onResume.
     */
    override fun onPause() {
        super.onPause()
        try {
            stateHandler[SmartStickerConfig::class].stopProvider()
        } catch (noClassDefFoundError: NoClassDefFoundError) {
            // nothing to do here
        } catch (exception: Exception) {
            // nothing to do here
        }
        RoxSaveOperation.releaseLowPriorityBackgroundEncoding()
        OrientationSensor.getInstance().stop()
    }

    /**
     * Forwards the result to PermissionRequest, which handles the permission requests the editor
     * makes.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Acquired here and released in onPause, so low-priority background encoding is held only
        // while the activity is in the foreground.
        RoxSaveOperation.acquireLowPriorityBackgroundEncoding()
        try {
            stateHandler[SmartStickerConfig::class].startProvider()
        } catch (noClassDefFoundError: NoClassDefFoundError) {
            // nothing to do here
        } catch (exception: Exception) {
            // nothing to do here
        }

    }

    /**
     * The export task runs on the worker thread, not the UI thread; a NoClassDefFoundError from
     * the length check or the worker is swallowed and nothing is queued.
     */
    protected open fun onSaveClicked() {
        try {
            if (checkIfExportCanStart()) {
                ThreadUtils.getWorker().addTask(startExportRunnable)
            }
        } catch (noClassDefFoundError: NoClassDefFoundError) {
            // nothing to do here
        }

    }

    /*
     * ====================== FORCE MENU ======================
     */

    protected open fun openForceTool() {
        // getOrNull returns null once the index passes the end of the list, so extra calls and an
        // empty list open nothing.
        val s = initialTools.getOrNull(initialToolRound)
        if (s != null) {
            menuState.openMainTool(s)
            initialToolRound++
        }
    }

    /*
     * ====================== RESULT ======================
     */
    /**
     * This will set the result for the activity result
     *
     * @param result the builder with the result
     */
    open fun setResult(result: EditorSDKResult.Builder) {
        // A broadcast carries the result intent under resultBroadcastAction, limited to receivers
        // holding resultBroadcastPermission. Otherwise CANCELED maps to RESULT_CANCELED and both
        // done statuses map to RESULT_OK; any other status sets no result.
        if (resultBroadcastAction != null) {
            val intent = result.intent
            intent.action = resultBroadcastAction
            sendBroadcast(intent, resultBroadcastPermission)
        } else {
            when (result.status) {
                EditorSDKResult.Status.CANCELED -> setResult(RESULT_CANCELED, result.intent)
                EditorSDKResult.Status.DONE_WITHOUT_EXPORT, EditorSDKResult.Status.EXPORT_DONE -> setResult(
                    RESULT_OK,
                    result.intent
                )
                else -> {
                }
            }
        }
    }

    /**
     * Applies only to VESDK once source info is ready, and returns true only when it showed the
     * popup. Example: a 1 s video with a 2 s minimum and no composition feature shows the error
     * and returns true; with clip adding allowed it returns false.
     */
    open fun showContentToShortError(showDialog: Boolean): Boolean {
        if (product === IMGLYProduct.VESDK) {
            val sourceInfoReady = stateHandler[LoadState::class].isSourceInfoReady
            if (sourceInfoReady) {
                val trimSettings = stateHandler[TrimSettings::class]
                val videoState = stateHandler[VideoState::class]

                if (videoState.durationInNanoseconds < trimSettings.minimalVideoLengthInNanoseconds) {
                    // False when the composition feature is off, clip adding is disabled, or the
                    // composition config classes are missing at runtime.
                    val canAddVideoClip = try {
                        val uiConfigComposition = stateHandler[UiConfigComposition::class]
                        stateHandler.hasFeature(Feature.COMPOSITION) && uiConfigComposition.allowAddVideoClips
                    } catch (noClassDefFoundError: NoClassDefFoundError) {
                        false
                    }

                    if (canAddVideoClip.not()) {
                        // Confirming the popup closes the editor with a CANCELED result.
                        ErrorPopupView(this).setListener {
                            if (it) closeEditor()
                        }.show(
                            getString(R.string.pesdk_editor_title_videoTooShortAlert),
                            getString(
                                R.string.pesdk_editor_text_videoTooShortAlert,
                                TimeUtils.convertDurationInText(
                                    trimSettings.minimalVideoLengthInNanoseconds,
                                    TimeUnit.NANOSECONDS
                                )
                            ),
                            rootView
                        )
                        return true
                    }
                }
            }
        }
        return false
    }

    open fun showLoadingErrorDialogIfNecessary() {
        // Shows the generic error popup; confirming it closes the editor with a CANCELED result.
        ErrorPopupView(this).setListener {
            if (it) closeEditor()
        }.show(
            getString(R.string.pesdk_editor_title_somethingWentWrongAlert),
            getString(R.string.pesdk_editor_text_somethingWentWrongAlert),
            rootView
        )
    }

    open fun onSourceInfoReady() {
        // Runs the length check as soon as the video duration is known, before any save.
        showContentToShortError(true)
    }

    /*
     * ====================== StateHandler Callbacks ======================
     */

    protected open fun onAcceptClicked() {
        // Accept and cancel both step back in the menu and differ only in the flag passed to
        // goBackwards.
        menuState.goBackwards(false)
    }

    protected open fun onCancelClicked() {
        menuState.goBackwards(true)
    }

    protected open fun onEnterMainMenu(layerListSettings: LayerListSettings) {
        // Clears the layer selection so no layer stays selected in the main menu.
        layerListSettings.setSelected(null)
    }

    /**
     * Returning false stops OnResultSavingRunnable from calling setResult with the built result.
     */
    open fun onExportDone(result: EditorSDKResult): Boolean {
        return true
    }

    /**
     * Called from the output URI callback just before stateHandler.export() when rendering is
     * required.
     */
    protected open fun onExportRenderingStarts() {
        // The activity result is taken at finish, so only a broadcast result allows finishing here.
        if (resultBroadcastAction != null) finish()
    }

    /**
     * Get called right bevor the export gets started.
     */
    open fun onExportStart(stateHandler: StateHandler) {

    }

    /**
     * Runs EditorActivityOnResultReadyRunnable directly on the calling thread, passing this
     * activity, the change flag and both URIs.
     */
    open fun onResultReady(sourceUri: Uri?, resultUri: Uri?, hasChanges: Boolean) {
        EditorActivityOnResultReadyRunnable(
            ON_RESULT_SAVING_ID, null, ON_RESULT_SAVING_ID + System.identityHashCode(null),
            this, hasChanges, sourceUri, resultUri
        ).invoke()
    }

    /**
     * Builds DONE_WITHOUT_EXPORT when nothing changed and EXPORT_DONE otherwise, fills in the
     * URIs, product and settings dump, and sets the result only when onExportDone approves it.
     */
    private inner class OnResultSavingRunnable(
        private val sourceUri: Uri?,
        private val resultUri: Uri?,
        private val hasChanges: Boolean
    ) : ThreadUtils.SequencedThreadRunnable(
        ON_RESULT_SAVING_ID + System.identityHashCode(null)
    ) {

        override fun run() {
            val result = EditorSDKResult.Builder(
                if (!hasChanges) EditorSDKResult.Status.DONE_WITHOUT_EXPORT
                else EditorSDKResult.Status.EXPORT_DONE
            ).apply {
                setSourceUri(this@OnResultSavingRunnable.sourceUri)
                setResultUri(this@OnResultSavingRunnable.resultUri)
                setProduct(stateHandler.getProduct())
                setSettingsList(stateHandler.createSettingsListDump())
            }
            if (onExportDone(result.build())) setResult(result)
        }
    }

    /**
     * Only the generated id reaches the superclass. An export already in progress is logged and
     * not restarted.
     */
    private inner class StartExportRunnable(
        id: String,
        reference: Any?,
        generated: String
    ) : ThreadUtils.SequencedThreadRunnable(generated) {

        override fun run() {
            val stateHandler = stateHandler
            if (stateHandler[EditorSaveState::class].isInExportMode) {
                Log.e("IMGLY", "Still in export")
            } else {
                internalStartExport(stateHandler)
            }
        }
    }

    companion object {
        /**
         * Prefix of the id string for the export starter task.
         */
        private const val EXPORT_STARTER_ID = "startExport"
        /**
         * Prefix of the id string for the result-saving tasks.
         */
        private const val ON_RESULT_SAVING_ID = "OnResultSaving"
        /**
         * Permission checked for a rationale in exportUriError.
         */
        private const val PERMISSION_TO_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
