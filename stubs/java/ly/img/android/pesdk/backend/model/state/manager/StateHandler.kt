// Stand-in for the editor SDK's StateHandler (the SDK is not served): the models of one running
// editor, over the session's SettingsList. It loads the app's generated IMGLYEvents dispatcher by
// name, which registers the asset packs. The renderer is not part of the stand-in: export() starts
// nothing and reports that.
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.util.Log
import ly.img.android.AppContextHolder
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EditorSDKError
import kotlin.reflect.KClass

class StateHandler(context: Context?, private val settingsList: SettingsList) : SettingsHolderInterface {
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

    /** Rendering belongs to the SDK's renderer, which is not here. */
    fun export(): Boolean = false

    fun getThreadBridge() = ThreadBridge()

    class ThreadBridge {
        fun handleExportDone(error: EditorSDKError?) {
            if (error != null) Log.e("IMGLY", "Export failed: $error")
        }
    }
}
