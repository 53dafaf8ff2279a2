// Stand-in for the editor SDK's ColorItem (the SDK is not served): a named colour.
package ly.img.android.pesdk.ui.panels.item

import ly.img.android.pesdk.backend.model.config.ColorAsset

open class ColorItem(name: Int, val data: ColorAsset)
