// Stand-in for the editor SDK's EditorSDKResult (the SDK is not served): the editor's result,
// carried as extras of the result intent.
package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

class EditorSDKResult(val intent: Intent) {
    fun getResultUri(): Uri? = intent.getParcelableExtra(LegacySupport.RESULT_IMAGE_URI)

    enum class Status { CANCELED, DONE_WITHOUT_EXPORT, EXPORT_DONE }

    class Builder(val status: Status) {
        val intent = Intent().putExtra(STATUS, status.name)

        fun setProduct(product: IMGLYProduct) = apply { intent.putExtra(PRODUCT, product.name) }
        fun setSourceUri(uri: Uri?) = apply { intent.putExtra(LegacySupport.SOURCE_IMAGE_URI, uri) }
        fun setResultUri(uri: Uri?) = apply { intent.putExtra(LegacySupport.RESULT_IMAGE_URI, uri) }
        fun setSettingsList(settingsList: SettingsList) = apply { intent.putExtra(LegacySupport.SETTINGS_LIST, settingsList) }
        fun build() = EditorSDKResult(intent)
        val result get() = build()
    }

    object LegacySupport {
        const val SETTINGS_LIST = "SETTINGS_LIST"
        const val SOURCE_IMAGE_URI = "SOURCE_IMAGE_URI"
        const val RESULT_IMAGE_URI = "RESULT_IMAGE_URI"
    }

    private companion object {
        const val STATUS = "STATUS"
        const val PRODUCT = "PRODUCT"
    }
}
