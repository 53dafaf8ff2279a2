// Stand-in for the editor SDK's SpaceFillItem (the SDK is not served): a stretching gap in an
// option row.
package ly.img.android.pesdk.ui.panels.item

class SpaceFillItem(id: Int) : OptionItem(id)
