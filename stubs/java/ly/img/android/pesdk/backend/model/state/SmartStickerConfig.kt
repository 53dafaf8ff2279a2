// Stand-in for the editor SDK's SmartStickerConfig (the SDK is not served): smart stickers read
// device data (time, weather); this one has no provider to start.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

class SmartStickerConfig : ImglySettings() {
    fun startProvider() {}
    fun stopProvider() {}
}
