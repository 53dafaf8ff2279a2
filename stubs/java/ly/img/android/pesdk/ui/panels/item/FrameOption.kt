// Stand-in for the editor SDK's FrameOption (the SDK is not served): an option of the frame tool.
package ly.img.android.pesdk.ui.panels.item

import ly.img.android.pesdk.backend.decoder.ImageSource

class FrameOption(id: Int, name: Int, icon: ImageSource) : OptionItem(id)
