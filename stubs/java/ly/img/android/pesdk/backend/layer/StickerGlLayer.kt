// Stand-in for the editor SDK's StickerGlLayer (the SDK is not served): the GL layer that draws a
// sticker; the renderer is not here, so it never sets up.
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class StickerGlLayer(stateHandler: StateHandler, settings: ImageStickerLayerSettings) : GlLayer(stateHandler) {
    override fun glSetup() = false

    override fun onDrawLayer(requested: Requested) {}
}
