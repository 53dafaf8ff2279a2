// Stand-in for the editor SDK's ImgLyActivity (the SDK is not served): the base of the editor
// activities; it opens the session that the starting intent carries (see ImgLyIntent) and reads
// the source's size and format.
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ImgLyActivity : Activity() {
    lateinit var stateHandler: StateHandler
        private set

    val product: IMGLYProduct get() = stateHandler.getProduct()
    val resultBroadcastAction: String? get() = intent.getStringExtra(ImgLyIntent.BROADCAST_NAME)
    val resultBroadcastPermission: String? get() = intent.getStringExtra(ImgLyIntent.BROADCAST_PERMISSION_NAME)

    fun readStateHandler() {
        val settingsList = intent.getBundleExtra(ImgLyIntent.SETTINGS_LIST)?.getParcelable<SettingsList>(ImgLyIntent.BUNDLE_EXTRA)
            ?: throw RuntimeException("Editor Started without Intent, please use CameraPreviewBuilder or PhotoEditorBuilder")
        stateHandler = StateHandler(this, settingsList)
        stateHandler[LoadState::class].loadSourceInfo()
    }

    companion object {
        /**
         * defStyleAttr is ignored and the context's plain inflater is returned, unlike the SDK's,
         * which styles the inflater.
         */
        @JvmStatic
        fun createStyledInflater(context: Context, defStyleAttr: Int): LayoutInflater = LayoutInflater.from(context)
    }
}
