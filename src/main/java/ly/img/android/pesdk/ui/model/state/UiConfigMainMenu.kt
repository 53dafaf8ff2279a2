/*
 * Configures the editor's main menu: an optional initial tool id, the list of tool entries and the
 * quick option bar, each stored through an ImglySettings.ValueImp delegate. After the settings are
 * created, onCreate adjusts them. For any product other than VESDK, it turns the quick options
 * with ids 3 and 2 (mute and play/pause) into SpaceItems. If toolList is still empty, it fills it
 * with one default entry per licensed feature whose panel class can be loaded. setToolList
 * replaces the list contents in place, and CREATOR rebuilds the config from a Parcel.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.throwIfClassNotPresent
import ly.img.android.pesdk.ui.all.R
import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel
import ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel
import ly.img.android.pesdk.ui.panels.BrushToolPanel
import ly.img.android.pesdk.ui.panels.FilterToolPanel
import ly.img.android.pesdk.ui.panels.FocusToolPanel
import ly.img.android.pesdk.ui.panels.FrameOptionToolPanel
import ly.img.android.pesdk.ui.panels.OverlayToolPanel
import ly.img.android.pesdk.ui.panels.StickerToolPanel
import ly.img.android.pesdk.ui.panels.TextDesignToolPanel
import ly.img.android.pesdk.ui.panels.TextToolPanel
import ly.img.android.pesdk.ui.panels.TransformToolPanel
import ly.img.android.pesdk.ui.panels.VideoCompositionToolPanel
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Configuration options the MainMenu which contains all Panel SDK UI component options.
 */
open class UiConfigMainMenu(parcel: Parcel?) : ImglySettings(parcel) {

    /**
     * A null Parcel means nothing is restored, and every delegate starts from its given default.
     */
    constructor() : this(null)

    /**
     * Defines which tool to present initially.
     */
    var initialTool: String?
        get() = initialToolValue
        set(initialTool) {
            // Writes through to the delegated private field, so the value is kept by ImglySettings
            // like the others.
            initialToolValue = initialTool
        }

    /**
     * Defaults to null, which means no initial tool is set.
     */
    private var initialToolValue: String? by ImglySettings.ValueImp(null, String::class.java, RevertStrategy.NONE, true,
            arrayOf(), null, null, null, null, null)

    /**
     * A list of [ToolItem] which will show up in the main menu.
     */
    var toolList: DataSourceIdItemList<ToolItem> by ImglySettings.ValueImp(DataSourceIdItemList<ToolItem>(),
            DataSourceIdItemList::class.java, RevertStrategy.NONE, true, arrayOf(), null, null, null, null, null)
        /**
         * Outside code cannot assign a new list. It has to go through setToolList, which changes
         * the existing list's contents.
         */
        private set

    /**
     * [quickOptionsList] for showing the quick options of the main menu.
     */
    var quickOptionsList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(DataSourceArrayList<OptionItem>().also {
        // Passes three groups: toggle id 3, toggle id 2, and the undo/redo pair (HistoryOption ids
        // 0 and 1). SpaceItem.fillListSpacedByGroups builds the list from them with spacing
        // between groups. The ids 3 and 2 are what onCreate matches on to blank out the video-only
        // toggles.
        SpaceItem.fillListSpacedByGroups(list = it, groups = listOf(
                listOf(ToggleOption(3, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_mute_unmute))),
                listOf(ToggleOption(2, R.string.pesdk_editor_title_name, ImageSource.create(R.drawable.imgly_icon_play_pause_option))),
                listOf(
                        HistoryOption(0, R.drawable.imgly_icon_undo, false),
                        HistoryOption(1, R.drawable.imgly_icon_redo, false))
        ))
    }, DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

    /**
     * Runs after super.onCreate, whose base state supplies the product and hasFeature answers used
     * below.
     */
    override fun onCreate() {
        super.onCreate()

        // Mute and play/pause options are only useful for video editing.
        if (product != IMGLYProduct.VESDK) {
            // Items are replaced by index, never inserted or removed, so the list size and every
            // other item's position stay the same. For example, a toggle at index 1 becomes a
            // SpaceItem at index 1.
            for (i in quickOptionsList.indices) {
                val option = quickOptionsList[i]
                // The match is by id alone, so any option with id 3 or 2 is replaced, including
                // one supplied by the caller. The undo and redo entries (ids 0 and 1) are kept.
                when (option.id) {
                    3, 2 -> quickOptionsList[i] = SpaceItem()
                }
            }
        }

        // Default tools, depending on the licensed features and the available panels.
        if (toolList.isEmpty()) run {
            // Video tools are added first, so for VESDK they come before the shared tools.
            // Composition and trim exclude each other: trim is added only when COMPOSITION is not
            // licensed.
            if (product == IMGLYProduct.VESDK) {
                // Each tool has its own try. A NoClassDefFoundError raised while checking a panel
                // class or adding its entry skips only that tool, and the remaining tools are
                // still added.
                try {
                    if (hasFeature(Feature.COMPOSITION)) {
                        throwIfClassNotPresent(VideoCompositionToolPanel::class)
                        toolList.add(ToolItem("imgly_tool_composition", R.string.vesdk_video_composition_title_name, ImageSource.create(R.drawable.imgly_icon_tool_video_composition)))
                    } else if (hasFeature(Feature.TRIM)) {
                        throwIfClassNotPresent(VideoTrimToolPanel::class)
                        toolList.add(ToolItem("imgly_tool_trim", R.string.vesdk_video_trim_title_name, ImageSource.create(R.drawable.imgly_icon_tool_trim)))
                    }
                } catch (e: NoClassDefFoundError) {
                }
                // The audio tool is checked separately from composition and trim, so VESDK can end
                // up with both a video tool and the audio tool.
                try {
                    if (hasFeature(Feature.AUDIO)) {
                        throwIfClassNotPresent(AudioOverlayOptionsToolPanel::class)
                        toolList.add(ToolItem("imgly_tool_audio_overlay_options", R.string.vesdk_audio_composition_title_name, ImageSource.create(R.drawable.imgly_icon_tool_audio)))
                    }
                } catch (e: NoClassDefFoundError) {
                }

            }
            // The shared tools follow in a fixed order: transform, filter, adjustment, focus,
            // sticker, text, text design, overlay, frame, brush. For example, a non-VESDK product
            // licensed only for FILTER and TEXT ends up with [filter, text].
            try {
                if (hasFeature(Feature.TRANSFORM)) {
                    throwIfClassNotPresent(TransformToolPanel::class)
                    // Of all the entries, only this one takes its id from the companion constant;
                    // the others use string literals.
                    toolList.add(ToolItem(TRANSFORM_TOOL_ID, R.string.pesdk_transform_title_name, ImageSource.create(R.drawable.imgly_icon_tool_transform)))
                }
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (hasFeature(Feature.FILTER)) {
                    throwIfClassNotPresent(FilterToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_filter", R.string.pesdk_filter_title_name, ImageSource.create(R.drawable.imgly_icon_tool_filters)))
                }
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (hasFeature(Feature.ADJUSTMENTS)) {
                    throwIfClassNotPresent(AdjustmentToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_adjustment", R.string.pesdk_adjustments_title_name, ImageSource.create(R.drawable.imgly_icon_tool_adjust)))
                }
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (hasFeature(Feature.FOCUS)) {
                    throwIfClassNotPresent(FocusToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_focus", R.string.pesdk_focus_title_name, ImageSource.create(R.drawable.imgly_icon_tool_focus)))
                }
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (hasFeature(Feature.STICKER)) {
                    throwIfClassNotPresent(StickerToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_sticker_selection", R.string.pesdk_sticker_title_name, ImageSource.create(R.drawable.imgly_icon_tool_sticker)))
                }
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (hasFeature(Feature.TEXT)) {
                    throwIfClassNotPresent(TextToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_text", R.string.pesdk_text_title_name, ImageSource.create(R.drawable.imgly_icon_tool_text)))
                }
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (hasFeature(Feature.TEXT_DESIGN)) {
                    throwIfClassNotPresent(TextDesignToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_text_design", R.string.pesdk_textDesign_title_name, ImageSource.create(R.drawable.imgly_icon_tool_text_design)))
                }
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (hasFeature(Feature.OVERLAY)) {
                    throwIfClassNotPresent(OverlayToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_overlay", R.string.pesdk_overlay_title_name, ImageSource.create(R.drawable.imgly_icon_tool_overlay)))
                }
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (hasFeature(Feature.FRAME)) {
                    throwIfClassNotPresent(FrameOptionToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_frame", R.string.pesdk_frame_title_name, ImageSource.create(R.drawable.imgly_icon_tool_frame)))
                }
            } catch (e: NoClassDefFoundError) {
            }
            try {
                if (hasFeature(Feature.BRUSH)) {
                    throwIfClassNotPresent(BrushToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_brush", R.string.pesdk_brush_title_name, ImageSource.create(R.drawable.imgly_icon_tool_brush)))
                }
            } catch (e: NoClassDefFoundError) {
            }

        }
    }

    /**
     * Replaces the current tool entries with the given ones in argument order. Called before
     * onCreate with at least one item, it keeps the defaults from being added.
     */
    fun setToolList(vararg toolList: ToolItem) {
        this.toolList.set(toolList.asList())
    }

    /**
     * Same replacement as the vararg overload, taking an ArrayList.
     */
    fun setToolList(toolList: ArrayList<ToolItem>) {
        this.toolList.set(toolList)
    }

    /**
     * This config reports no changes.
     */
    override fun hasChanges() = false

    /**
     * This config also reports no non-default values.
     */
    override fun hasNonDefaults() = false

    companion object {
        /**
         * A plain val rather than const, so Java reads it through the companion's getter.
         */
        val TRANSFORM_TOOL_ID = "imgly_tool_transform"

        @JvmField val CREATOR: Parcelable.Creator<UiConfigMainMenu> = object : Parcelable.Creator<UiConfigMainMenu> {
            override fun createFromParcel(source: Parcel): UiConfigMainMenu {
                return UiConfigMainMenu(source)
            }

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<UiConfigMainMenu?> {
                return arrayOfNulls(size)
            }
        }
    }
}
