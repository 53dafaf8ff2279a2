// Stand-in for the editor SDK's FontPreviewItem (the SDK is not served): a font's preview entry.
package ly.img.android.pesdk.ui.panels.item

class FontPreviewItem(id: String?, name: String) : AbstractItem(id)
