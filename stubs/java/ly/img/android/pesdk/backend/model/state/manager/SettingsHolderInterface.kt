// Stand-in for the editor SDK's SettingsHolderInterface (the SDK is not served): what holds the
// settings models of one editor session.
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.Feature

interface SettingsHolderInterface {
    fun <T : ImglyState> getSettingsModel(type: Class<T>): T
    fun hasFeature(feature: Feature): Boolean
}
