// Stand-in for the editor SDK's ToolItem (the SDK is not served): a main-menu entry.
package ly.img.android.pesdk.ui.panels.item

import ly.img.android.pesdk.backend.decoder.ImageSource

class ToolItem(id: String, val name: Int, icon: ImageSource) : AbstractItem(id)
