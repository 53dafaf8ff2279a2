// Stand-in for the editor SDK's ToggleOption (the SDK is not served): an on/off option.
package ly.img.android.pesdk.ui.panels.item

import ly.img.android.pesdk.backend.decoder.ImageSource

class ToggleOption(id: Int, name: Int, icon: ImageSource) : OptionItem(id) {
    constructor(id: Int, name: Int, iconResource: Int) : this(id, name, ImageSource.create(iconResource))
}
