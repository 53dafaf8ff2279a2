// Stand-in for the editor SDK's TextStickerColorOption (the SDK is not served): a colour option of
// the text tool.
package ly.img.android.pesdk.ui.panels.item

class TextStickerColorOption(id: Int, color: Int) : OptionItem(id)
