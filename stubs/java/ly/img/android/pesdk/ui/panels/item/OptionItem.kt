// Stand-in for the editor SDK's OptionItem (the SDK is not served): an option of a tool, by number.
package ly.img.android.pesdk.ui.panels.item

open class OptionItem(val id: Int)
