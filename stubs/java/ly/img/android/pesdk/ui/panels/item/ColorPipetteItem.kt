// Stand-in for the editor SDK's ColorPipetteItem (the SDK is not served): picks a colour from the
// image; none is picked yet.
package ly.img.android.pesdk.ui.panels.item

import ly.img.android.pesdk.backend.model.config.ColorAsset

class ColorPipetteItem(name: Int) : ColorItem(name, ColorAsset(0))
