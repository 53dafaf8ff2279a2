// Stand-in for the editor SDK's generated event accessor of ImgLyTitleBar (the SDK is not served):
// none of its events are sent here.
package ly.img.android.pesdk.ui.widgets;

public class $ImgLyTitleBar_EventAccessor extends ly.img.android.pesdk.backend.model.state.manager.$EventSet {
}
