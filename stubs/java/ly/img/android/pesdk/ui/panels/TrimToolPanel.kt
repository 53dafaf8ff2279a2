// Stand-in for the editor SDK's TrimToolPanel (the SDK is not served): its tool is not licensed;
// its id is the trim tool's, as the main menu names it.
package ly.img.android.pesdk.ui.panels

class TrimToolPanel {
    companion object {
        const val TOOL_ID = "imgly_tool_trim"
    }
}
