// Stand-in for the editor SDK's LayerListSettings (the SDK is not served): the layers and the
// selected one.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.Settings

class LayerListSettings : Settings<Any>() {
    var selected: AbsLayerSettings? = null

    fun setSelected(layer: AbsLayerSettings?): LayerListSettings {
        selected = layer
        return this
    }
}
