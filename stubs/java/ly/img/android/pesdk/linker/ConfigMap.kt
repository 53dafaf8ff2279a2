// Stand-in for the editor SDK's ConfigMap (the SDK is not served): the registered assets of one
// type, by id.
package ly.img.android.pesdk.linker

import ly.img.android.pesdk.backend.model.config.AbstractAsset

class ConfigMap<T : AbstractAsset>(val type: Class<T>) {
    private val assets = LinkedHashMap<String, T>()

    fun add(asset: T): ConfigMap<T> {
        assets[asset.id] = asset
        return this
    }

    operator fun get(id: String): T? = assets[id]
}
