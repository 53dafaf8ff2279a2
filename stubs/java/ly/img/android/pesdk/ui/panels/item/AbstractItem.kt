// Stand-in for the editor SDK's list item base (the SDK is not served): an item of a tool's list,
// found by its id.
package ly.img.android.pesdk.ui.panels.item

open class AbstractItem(val id: String?)
