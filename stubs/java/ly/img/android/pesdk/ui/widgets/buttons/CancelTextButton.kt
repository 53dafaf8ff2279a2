// Stand-in for the editor SDK's CancelTextButton (the SDK is not served): a button of the editor's
// tool bar; only the class is named.
package ly.img.android.pesdk.ui.widgets.buttons

class CancelTextButton
