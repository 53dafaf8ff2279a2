// Stand-in for the editor SDK's PhotoEditorActivity (the SDK is not served): the photo editor,
// which is the in-tree EditorActivity.
package ly.img.android.pesdk.ui.activity

class PhotoEditorActivity : EditorActivity()
