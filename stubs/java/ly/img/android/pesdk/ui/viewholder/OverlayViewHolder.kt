// Stand-in for the editor SDK's OverlayViewHolder (the SDK is not served): an overlay entry of a
// list; only the class is named.
package ly.img.android.pesdk.ui.viewholder

class OverlayViewHolder
