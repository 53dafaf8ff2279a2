// Stand-in for the editor SDK's AcceptButton (the SDK is not served): a button of the editor's tool
// bar; only the class is named.
package ly.img.android.pesdk.ui.widgets.buttons

class AcceptButton
