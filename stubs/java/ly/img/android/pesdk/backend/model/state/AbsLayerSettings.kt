// Stand-in for the editor SDK's AbsLayerSettings (the SDK is not served): the settings of one layer.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

abstract class AbsLayerSettings : ImglySettings()
