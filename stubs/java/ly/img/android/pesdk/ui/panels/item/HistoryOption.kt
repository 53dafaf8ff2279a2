// Stand-in for the editor SDK's HistoryOption (the SDK is not served): the undo and redo buttons.
package ly.img.android.pesdk.ui.panels.item

class HistoryOption(id: Int, iconResource: Int, enabled: Boolean) : OptionItem(id)
