// Stand-in for the editor SDK's TextStickerQuickOption (the SDK is not served): an option of the
// text tool.
package ly.img.android.pesdk.ui.panels.item

class TextStickerQuickOption(id: Int) : OptionItem(id)
