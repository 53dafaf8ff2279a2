// Stand-in for the editor SDK's FontItem (the SDK is not served): a font of the text tool.
package ly.img.android.pesdk.ui.panels.item

class FontItem(id: String, val name: String) : AbstractItem(id)
