// Stand-in for the editor SDK's PhotoEditorActivity (the SDK is not served): the photo editor,
// which is the in-tree EditorActivity. It stays open while it exports; its result closes it.
package ly.img.android.pesdk.ui.activity

class PhotoEditorActivity : EditorActivity() {
    override fun onExportRenderingStarts() {}
}
