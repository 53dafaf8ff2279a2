// Stand-in for the editor SDK's EditorRootView (the SDK is not served): a view of the editor's
// layout; only the class is named.
package ly.img.android.pesdk.ui.widgets

class EditorRootView
