// Stand-in for the editor SDK's TextDesignGlLayer (the SDK is not served): the GL layer that draws
// a text design; the renderer is not here, so it never sets up.
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class TextDesignGlLayer(stateHandler: StateHandler, settings: TextDesignLayerSettings) : GlLayer(stateHandler) {
    override fun glSetup() = false

    override fun onDrawLayer(requested: Requested) {}

    fun onFlipImage(transformSettings: TransformSettings) {}
}
