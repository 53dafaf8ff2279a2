// Stand-in for the editor SDK's AssetConfig (the SDK is not served): the assets the asset packs
// register, one ConfigMap per asset type.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.linker.ConfigMap

class AssetConfig : ImglySettings() {
    private val maps = HashMap<Class<*>, ConfigMap<*>>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : AbstractAsset> getAssetById(type: Class<T>, id: String): T? = getAssetMap(type)[id]

    @Synchronized
    fun <T : AbstractAsset> getAssetMap(type: Class<T>): ConfigMap<T> = maps.getOrPut(type) { ConfigMap(type) } as ConfigMap<T>
}
