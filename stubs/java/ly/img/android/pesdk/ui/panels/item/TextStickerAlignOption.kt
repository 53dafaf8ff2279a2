// Stand-in for the editor SDK's TextStickerAlignOption (the SDK is not served): the alignment
// option of the text tool.
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Paint

class TextStickerAlignOption(id: Int, align: Paint.Align) : OptionItem(id)
