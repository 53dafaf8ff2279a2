// Stand-in for the editor SDK's FocusToolPanel (the SDK is not served): its tool is not licensed,
// so only the class is named.
package ly.img.android.pesdk.ui.panels

class FocusToolPanel
