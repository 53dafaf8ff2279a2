// Stand-in for the editor SDK's ColorViewHolder (the SDK is not served): a colour entry of a list;
// only the class is named.
package ly.img.android.pesdk.ui.viewholder

class ColorViewHolder
