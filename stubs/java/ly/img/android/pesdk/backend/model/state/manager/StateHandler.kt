// Stand-in for the editor SDK's StateHandler (the SDK is not served): the models of one running
// editor, over the session's SettingsList. It loads the app's generated IMGLYEvents dispatcher by
// name, which registers the asset packs. The renderer is not part of the stand-in: no tool is
// licensed, so there are no edits, and export() writes the source's bytes to the output.
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.util.Log
import java.io.IOException
import kotlin.jvm.internal.Ref
import ly.img.android.AppContextHolder
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EditorSDKError
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.activity.EditorActivityInternalStartExport
import kotlin.reflect.KClass

class StateHandler(private val context: Context?, private val settingsList: SettingsList) : SettingsHolderInterface {
    private val dispatcher: ImglyEventDispatcher?

    init {
        if (context != null) AppContextHolder.init(context)
        val appContext = AppContextHolder.context()
        dispatcher = try {
            Class.forName(appContext.packageName + ".IMGLYEvents").getConstructor(StateHandler::class.java)
                .newInstance(this) as ImglyEventDispatcher
        } catch (e: ClassNotFoundException) {
            null
        }
        dispatcher?.init(settingsList)
    }

    operator fun <T : ImglyState> get(type: Class<T>): T = settingsList.getSettingsModel(type).also { it.bind(settingsList, this) }

    operator fun <T : ImglyState> get(type: KClass<T>): T = get(type.java)

    override fun <T : ImglyState> getSettingsModel(type: Class<T>): T = get(type)

    fun <T : ImglyState> getStateModel(type: Class<T>): T = get(type)

    override fun hasFeature(feature: Feature): Boolean = settingsList.hasFeature(feature)

    fun getProduct(): IMGLYProduct = settingsList.product

    fun createSettingsListDump(): SettingsList = settingsList

    fun hasChanges(): Boolean = settingsList.hasChanges()

    fun registerSettingsEventListener(listener: Any) {
        dispatcher?.register(listener)
    }

    fun unregisterSettingsEventListener(listener: Any) {
        dispatcher?.unregister(listener)
    }

    fun dispatchEvent(event: String) {
        dispatcher?.dispatch(event)
    }

    /**
     * Writes the source's bytes to the output prepared in EditorSaveState, then hands on to the
     * editor's save path, which reports the result. False if this is no editor's export or the
     * bytes can't be written.
     */
    fun export(): Boolean {
        val editor = context as? EditorActivity ?: return false
        val saveState = get(EditorSaveState::class)
        try {
            val resolver = editor.contentResolver
            resolver.openInputStream(get(LoadSettings::class).source!!)!!.use { input ->
                resolver.openOutputStream(saveState.outputUri!!)!!.use { input.copyTo(it) }
            }
        } catch (e: IOException) {
            Log.e("IMGLY", "Export can't write the source to the output", e)
            return false
        }
        EditorActivityInternalStartExport(editor, this, Ref.BooleanRef().apply { element = true }, saveState).invoke()
        return true
    }

    fun getThreadBridge() = ThreadBridge()

    class ThreadBridge {
        fun handleExportDone(error: EditorSDKError?) {
            if (error != null) Log.e("IMGLY", "Export failed: $error")
        }
    }
}
