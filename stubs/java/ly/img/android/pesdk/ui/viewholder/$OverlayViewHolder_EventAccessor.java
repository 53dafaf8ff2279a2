// Stand-in for the editor SDK's generated event accessor of OverlayViewHolder (the SDK is not
// served): none of its events are sent here.
package ly.img.android.pesdk.ui.viewholder;

public class $OverlayViewHolder_EventAccessor extends ly.img.android.pesdk.backend.model.state.manager.$EventSet {
}
