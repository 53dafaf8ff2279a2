// Stand-in for the editor SDK's generated event accessor of CancelButton (the SDK is not served):
// none of its events are sent here.
package ly.img.android.pesdk.ui.widgets.buttons;

public class $CancelButton_EventAccessor extends ly.img.android.pesdk.backend.model.state.manager.$EventSet {
}
