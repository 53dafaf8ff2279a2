// Stand-in for the editor SDK's PersonalStickerAddItem (the SDK is not served): the sticker tool's
// "add your own" entry.
package ly.img.android.pesdk.ui.panels.item

class PersonalStickerAddItem : AbstractItem("imgly_sticker_personal_add")
