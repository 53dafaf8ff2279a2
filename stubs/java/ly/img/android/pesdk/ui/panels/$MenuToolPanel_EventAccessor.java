// Stand-in for the editor SDK's generated event accessor of MenuToolPanel (the SDK is not served):
// none of its events are sent here.
package ly.img.android.pesdk.ui.panels;

public class $MenuToolPanel_EventAccessor extends ly.img.android.pesdk.backend.model.state.manager.$EventSet {
}
