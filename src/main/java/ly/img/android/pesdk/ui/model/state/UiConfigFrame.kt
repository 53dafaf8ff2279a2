/*
 * Holds the frame tool's UI settings: the frame items offered, the option list and the quick
 * option bar. Every value lives in an ImglySettings.ValueImp delegate, so it is stored by the
 * ImglySettings base rather than in a plain field. The class is Parcelable: CREATOR hands a Parcel
 * to the primary constructor, and the base class reads it there.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.frame.R
import ly.img.android.pesdk.ui.panels.item.FrameItem
import ly.img.android.pesdk.ui.panels.item.FrameOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Configuration options the Frame SDK UI component.
 */
open class UiConfigFrame(parcel: Parcel?) : ImglySettings(parcel) {

    /**
     * Passes a null Parcel, so nothing is read from a parcel and the delegates start from the
     * values given to them below.
     */
    constructor() : this(null)

    /**
     * The public frameList is read-only and backed by this field. Callers therefore change its
     * contents through setFrameList, and the same list instance stays in place.
     */
    private val frameListValue: DataSourceIdItemList<FrameItem> by ImglySettings.ValueImp(
            DataSourceIdItemList<FrameItem>(), DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(),
            null, null, null, null, null)

    /**
     * List of [FrameItem]s.
     * Use this to override the default [FrameItem]s.
     */
    val frameList: DataSourceIdItemList<FrameItem>
        get() = frameListValue

    /**
     * Option list of the frame tool.
     * Use this to override the default [OptionItem]s.
     */
    var optionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(DataSourceArrayList<OptionItem>().also {
        it += FrameOption(5, R.string.pesdk_frame_button_replace, ImageSource.create(R.drawable.imgly_icon_replace))
        it += FrameOption(3, R.string.pesdk_frame_button_width, ImageSource.create(R.drawable.imgly_icon_option_align_resize))
        it += FrameOption(4, R.string.pesdk_frame_button_opacity, ImageSource.create(R.drawable.imgly_icon_option_opacity))
    }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

    /**
     * [quickOptionsList] for showing the quick options of the frame tool.
     */
    var quickOptionsList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(DataSourceArrayList<OptionItem>().also {
        it += SpaceFillItem(1)
        it += ToggleOption(0, R.string.pesdk_frame_button_bringToFront, ImageSource.create(R.drawable.imgly_icon_to_front))
        it += SpaceFillItem(1)
    }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

    /**
     * Replaces the list contents with the given items in argument order. asList wraps the vararg
     * array as a List without copying it.
     */
    fun setFrameList(vararg frameList: FrameItem) {
        this.frameList.set(frameList.asList())
    }

    /**
     * Clears the list, then appends each given list in argument order, so the result is their
     * concatenation. Called with no arguments, it leaves frameList empty.
     */
    fun setFrameList(vararg frameLists: ArrayList<FrameItem>) {
        this.frameList.clear()
        for (list in frameLists) {
            this.frameList.addAll(list)
        }
    }

    /**
     * Same replacement as the vararg overload, for a list the caller already has.
     */
    fun setFrameList(frameList: List<FrameItem>) {
        this.frameList.set(frameList)
    }

    /**
     * Reports no changes for this config.
     */
    override fun hasChanges() = false

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<UiConfigFrame> = object : Parcelable.Creator<UiConfigFrame> {
            override fun createFromParcel(source: Parcel): UiConfigFrame {
                return UiConfigFrame(source)
            }

            override fun newArray(size: Int): Array<UiConfigFrame?> {
                // Returns an array of the requested size with every slot null.
                return arrayOfNulls(size)
            }
        }
    }
}
