// Stand-in for the editor SDK's SpaceItem (the SDK is not served): a gap in an option row.
package ly.img.android.pesdk.ui.panels.item

class SpaceItem : OptionItem(-1) {
    companion object {
        /** The groups in order, a SpaceItem between each two. */
        @JvmStatic
        fun fillListSpacedByGroups(list: MutableList<in OptionItem>, groups: List<List<OptionItem>>) {
            groups.forEachIndexed { i, group ->
                if (i > 0) list.add(SpaceItem())
                list.addAll(group)
            }
        }
    }
}
