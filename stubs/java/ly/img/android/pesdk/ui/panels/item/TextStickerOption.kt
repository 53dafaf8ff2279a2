// Stand-in for the editor SDK's TextStickerOption (the SDK is not served): an option of the text
// tool.
package ly.img.android.pesdk.ui.panels.item

class TextStickerOption(id: Int) : OptionItem(id)
