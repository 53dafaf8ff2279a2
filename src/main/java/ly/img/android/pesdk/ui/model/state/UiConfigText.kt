package ly.img.android.pesdk.ui.model.state

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.FontItem
import ly.img.android.pesdk.ui.panels.item.FontPreviewItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.TextStickerAlignOption
import ly.img.android.pesdk.ui.panels.item.TextStickerColorOption
import ly.img.android.pesdk.ui.panels.item.TextStickerOption
import ly.img.android.pesdk.ui.panels.item.TextStickerQuickOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.text.R
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * State-Class that stores ui relevant configuration
 */
open class UiConfigText(parcel: Parcel? = null) : ImglySettings(parcel) {

    /** @suppress */
    var optionList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            add(TextStickerOption(2))
            add(TextStickerColorOption(3, 0))
            add(TextStickerColorOption(4, 0))
            add(TextStickerAlignOption(5, Paint.Align.CENTER))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )

    /** @suppress */
    var quickOptionsList: DataSourceArrayList<OptionItem> by ImglySettings.ValueImp(
        DataSourceArrayList<OptionItem>().apply {
            add(TextStickerQuickOption(0))
            add(TextStickerQuickOption(9))
            add(SpaceFillItem(1))
            add(ToggleOption(8, R.string.pesdk_text_button_bringToFront, R.drawable.imgly_icon_to_front))
            add(SpaceFillItem(1))
            add(HistoryOption(11, R.drawable.imgly_icon_undo, false))
            add(HistoryOption(12, R.drawable.imgly_icon_redo, false))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )

    /**
     * List of fonts that should shown inside the font Picker.
     *
     * @see UiConfigText.setFontList
     * @see UiConfigText.getDefaultFontId
     * @see UiConfigText.setDefaultFontId
     */
    var fontList: DataSourceIdItemList<FontItem> by ImglySettings.ValueImp(
        DataSourceIdItemList<FontItem>().apply {
            // Keeps the font preview list in sync with the font list.
            addCallback(object : DataSourceArrayList.Callback {
                override fun listInvalid(data: MutableList<*>) {
                    // Every change to the font list, whatever its kind, clears the preview list
                    // and rebuilds it from scratch, so the two lists keep the same order and
                    // length. Partial updates by index are never tried.
                    fontPreviewList.clear()
                    // The cast is unchecked. It holds because this callback is only registered on
                    // this FontItem list.
                    convertToFontPreviewItemList(data as DataSourceIdItemList<FontItem>, fontPreviewList)
                }

                override fun listItemRemoved(data: MutableList<*>, index: Int) {
                    fontPreviewList.clear()
                    convertToFontPreviewItemList(data as DataSourceIdItemList<FontItem>, fontPreviewList)
                }

                override fun listItemChanged(data: MutableList<*>, index: Int) {
                    fontPreviewList.clear()
                    convertToFontPreviewItemList(data as DataSourceIdItemList<FontItem>, fontPreviewList)
                }

                override fun listItemAdded(data: MutableList<*>, index: Int) {
                    fontPreviewList.clear()
                    convertToFontPreviewItemList(data as DataSourceIdItemList<FontItem>, fontPreviewList)
                }

                override fun listItemsRemoved(data: MutableList<*>, index: Int, length: Int) {
                    fontPreviewList.clear()
                    convertToFontPreviewItemList(data as DataSourceIdItemList<FontItem>, fontPreviewList)
                }

                override fun listItemsAdded(data: MutableList<*>, index: Int, length: Int) {
                    fontPreviewList.clear()
                    convertToFontPreviewItemList(data as DataSourceIdItemList<FontItem>, fontPreviewList)
                }

                // Nothing has to happen before a removal, because the preview list is rebuilt
                // after the removal is reported.
                override fun beforeListItemRemoved(data: MutableList<*>, index: Int) {}

                override fun beforeListItemsRemoved(data: MutableList<*>, startIndex: Int, length: Int) {}
            })
        },
        DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )
        /**
         * The list object itself is never swapped from outside, because the preview-sync callback
         * is attached to this exact instance.
         */
        private set

    /** @suppress */
    var fontPreviewList: DataSourceIdItemList<FontPreviewItem> by ImglySettings.ValueImp(
        DataSourceIdItemList<FontPreviewItem>(),
        DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )
        /**
         * Filled only by the fontList callback and not meant to be edited directly, because the
         * next font change would overwrite it.
         */
        private set

    /**
     * Appends to the given list and never clears it, so callers must clear it first or the entries
     * end up doubled. Returns the same list it was given. Each preview item copies only the id and
     * name of its font.
     */
    private fun convertToFontPreviewItemList(fontList: DataSourceIdItemList<FontItem>, fontPreviewList: DataSourceIdItemList<FontPreviewItem>): DataSourceIdItemList<FontPreviewItem> {
        fontList.forEach {
            val id = it.id
            val name = it.name
            fontPreviewList.add(FontPreviewItem(id, name))
        }
        return fontPreviewList
    }

    /**
     * List of TextColor that should shown inside the text ColorPicker.
     *
     * @see UiConfigText.setTextColorList
     * @see UiConfigText.getDefaultTextColor
     * @see UiConfigText.setDefaultTextColor
     */
    var textColorList: DataSourceArrayList<ColorItem> by ImglySettings.ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            add(ColorPipetteItem(R.string.pesdk_common_title_pipettableColor))
            // 0x00ffffff or 0xff000000 gives 0xFFFFFFFF, which is opaque white and equals -1 as an
            // Int.
            add(ColorItem(R.string.pesdk_common_title_whiteColor, ColorAsset(0x00ffffff or 0xff000000.toInt())))
            // Hex literals above 0x7FFFFFFF are typed as Long in Kotlin, so toInt() is needed to
            // wrap them into a signed ARGB Int. For example, 0xff7d7d7d is 4286414205 as a Long
            // and becomes -8553091.
            add(ColorItem(R.string.pesdk_common_title_grayColor, ColorAsset(0xff7d7d7d.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blackColor, ColorAsset(0xff000000.toInt())))
            add(ColorItem(R.string.pesdk_common_title_lightBlueColor, ColorAsset(0xff66ccff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blueColor, ColorAsset(0xff6686ff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_purpleColor, ColorAsset(0xff8666ff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_orchidColor, ColorAsset(0xffBD67E3.toInt())))
            add(ColorItem(R.string.pesdk_common_title_pinkColor, ColorAsset(0xffFF65CB.toInt())))
            add(ColorItem(R.string.pesdk_common_title_redColor, ColorAsset(0xffE75050.toInt())))
            add(ColorItem(R.string.pesdk_common_title_orangeColor, ColorAsset(0xffF28855.toInt())))
            add(ColorItem(R.string.pesdk_common_title_goldColor, ColorAsset(0xffFECC66.toInt())))
            add(ColorItem(R.string.pesdk_common_title_yellowColor, ColorAsset(0xFFFFF763.toInt())))
            add(ColorItem(R.string.pesdk_common_title_oliveColor, ColorAsset(0xFFCBFF65.toInt())))
            add(ColorItem(R.string.pesdk_common_title_greenColor, ColorAsset(0xFF9CEF96.toInt())))
            add(ColorItem(R.string.pesdk_common_title_aquamarinColor, ColorAsset(0xFF54FFEA.toInt())))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )
        private set

    /**
     * List of text background colors that should shown inside the text background ColorPicker.
     *
     * @see UiConfigText.setTextBackgroundColorList
     * @see UiConfigText.getDefaultTextBackgroundColor
     * @see UiConfigText.setDefaultTextBackgroundColor
     */
    var textBackgroundColorList: DataSourceArrayList<ColorItem> by ImglySettings.ValueImp(
        DataSourceArrayList<ColorItem>().apply {
            add(ColorPipetteItem(R.string.pesdk_common_title_pipettableColor))
            // A fully transparent entry, so a background can be switched off. It sits right after
            // the pipette and so becomes the fallback default.
            add(ColorItem(R.string.pesdk_common_title_transparentColor, ColorAsset(0x00000000)))
            add(ColorItem(R.string.pesdk_common_title_whiteColor, ColorAsset(0x00ffffff or 0xff000000.toInt())))
            add(ColorItem(R.string.pesdk_common_title_grayColor, ColorAsset(0xff7d7d7d.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blackColor, ColorAsset(0xff000000.toInt())))
            add(ColorItem(R.string.pesdk_common_title_lightBlueColor, ColorAsset(0xff66ccff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_blueColor, ColorAsset(0xff6686ff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_purpleColor, ColorAsset(0xff8666ff.toInt())))
            add(ColorItem(R.string.pesdk_common_title_orchidColor, ColorAsset(0xffBD67E3.toInt())))
            add(ColorItem(R.string.pesdk_common_title_pinkColor, ColorAsset(0xffFF65CB.toInt())))
            add(ColorItem(R.string.pesdk_common_title_redColor, ColorAsset(0xffE75050.toInt())))
            add(ColorItem(R.string.pesdk_common_title_orangeColor, ColorAsset(0xffF28855.toInt())))
            add(ColorItem(R.string.pesdk_common_title_goldColor, ColorAsset(0xffFECC66.toInt())))
            add(ColorItem(R.string.pesdk_common_title_yellowColor, ColorAsset(0xFFFFF763.toInt())))
            add(ColorItem(R.string.pesdk_common_title_oliveColor, ColorAsset(0xFFCBFF65.toInt())))
            add(ColorItem(R.string.pesdk_common_title_greenColor, ColorAsset(0xFF9CEF96.toInt())))
            add(ColorItem(R.string.pesdk_common_title_aquamarinColor, ColorAsset(0xFF54FFEA.toInt())))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )
        private set

    /**
     * Default text color that will be used if a new Text is added and no color was chosen before.
     *
     * @see UiConfigText.textColorList
     * @see UiConfigText.getDefaultTextColor
     * @see UiConfigText.setDefaultTextColor
     */
    private var defaultTextColorRaw: Int? by ImglySettings.ValueImp(
        null, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )
    /**
     * Default text background color that will be used if a new Text is added and no color was chosen before.
     * Usually transparent color.
     *
     * @see UiConfigText.textBackgroundColorList
     * @see UiConfigText.getDefaultTextBackgroundColor
     * @see UiConfigText.setDefaultTextBackgroundColor
     */
    private var defaultTextBackgroundColor: Int? by ImglySettings.ValueImp(
        null, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )
    /**
     * Default font that will be used if a new Text is added and no font was chosen before.
     *
     * @see UiConfigText.fontList
     * @see UiConfigText.getDefaultFontId
     * @see UiConfigText.setDefaultFontId
     */
    private var defaultFontIdValue: String? by ImglySettings.ValueImp(
        null, String::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )
    /**
     * Default text alignment that will be used if a new Text is added and no alignment was chosen before.
     *
     * @see UiConfigText.getDefaultTextAlignment
     * @see Paint.Align
     * @see UiConfigText.setDefaultTextAlignment
     */
    private var defaultTextAlignmentValue: Paint.Align by ImglySettings.ValueImp(
        Paint.Align.CENTER, Paint.Align::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null
    )

    /**
     * Default font ID that will be used if a new Text is added and no font was chosen before.
     *
     * Set this value to enforce a specific font by default. If no value
     * is provided the id of the first element of fontList is taken and stored.
     * Also be sure to provide at least one element in the fontList.
     *
     * @throws RuntimeException if no value is set and the fontList is empty
     * @see fontList
     */
    fun getDefaultFontId(): String {
        var value = defaultFontIdValue
        if (value == null) {
            // An empty font list leaves the stored value null, so the next call looks at the list
            // again instead of keeping a failure.
            value = fontList.firstOrNull()?.id
            // Once stored, this id stays the default even if the font list changes later. Only
            // setDefaultFontId replaces it.
            defaultFontIdValue = value
        }
        // The message names setDefaultFont, but the setter in this class is setDefaultFontId.
        return value ?: throw RuntimeException("The UiConfigText.fontList is empty, please provide at minimum one item" +
                " or set UiConfigText.setDefaultFont(String id)")
    }

    /**
     * Default text background color that will be used if a new Text is added and no color was chosen before.
     *
     * Set this value to enforce a specific text background color by default. If no value
     * is provided the first non-pipette element of textBackgroundColorList is taken.
     * Also be sure to provide at least one element in the textBackgroundColorList.
     *
     * @throws RuntimeException if no value is set and the textBackgroundColorList is empty
     * @see textBackgroundColorList
     */
    fun getDefaultTextBackgroundColor(): Int {
        val value = defaultTextBackgroundColor
        if (value == null) {
            if (textBackgroundColorList.size <= 0) {
                throw RuntimeException("The UiConfigText.textBackgroundColorList is empty, " +
                        "please provide at minimum one item or set UiConfigText.setDefaultTextBackgroundColor(int color)")
            }
            // Falls back to the last item if the list only contains pipette items.
            var colorItem: ColorItem? = null
            // Picks the first entry that is not a pipette. If every entry is a pipette, the loop
            // ends on the last entry, so a pipette's color is used. With the default list, index 0
            // is the pipette and index 1 is transparent 0x00000000, so the background default is
            // transparent.
            for (item in textBackgroundColorList) {
                colorItem = item
                if (item !is ColorPipetteItem) break
            }
            // The non-null assertion cannot fail here, because the empty list was rejected above
            // and the loop sets colorItem at least once.
            val color = colorItem!!.data.color
            // The value is cached the same way as the font id, so later edits to the list no
            // longer move the default.
            defaultTextBackgroundColor = color
            return color
        }
        return value
    }

    /**
     * Default text color that will be used if a new Text is added and no color was chosen before.
     * Set this value to enforce a specific text color by default. If no value
     * is provided the first non-pipette element of textColorList is taken.
     * Also be sure to provide at least one element in the textColorList.
     *
     * @throws RuntimeException if no value is set and the textColorList is empty
     * @see textColorList
     */
    fun getDefaultTextColor(): Int {
        val value = defaultTextColorRaw
        if (value == null) {
            if (textColorList.size <= 0) {
                throw RuntimeException("The UiConfigText.textColorList is empty, please" +
                        " provide at minimum one item or set UiConfigText.setDefaultTextColor(int color)")
            }
            // Falls back to the last item if the list only contains pipette items.
            var colorItem: ColorItem? = null
            // Same selection as the background color. With the default list, this skips the
            // pipette and picks white, 0xFFFFFFFF.
            for (item in textColorList) {
                colorItem = item
                if (item !is ColorPipetteItem) break
            }
            val color = colorItem!!.data.color
            // Cached after the first call. Only setDefaultTextColor changes it from then on.
            defaultTextColorRaw = color
            return color
        }
        return value
    }

    /**
     * Set the list of fonts that should shown inside the font Picker.
     * Shortcut for `editor.getUiConfigText().getFontList().set(fontList)`
     *
     * @param fontList list of FontItems
     * @see UiConfigText.fontList
     * @see UiConfigText.setDefaultFontId
     * @see UiConfigText.getDefaultFontId
     */
    fun setFontList(fontList: List<FontItem>): UiConfigText {
        // Replaces the contents of the existing list object, so the callback registered on it
        // keeps working. That is why the property setter is private.
        this.fontList.set(fontList)
        return this
    }

    /**
     * Set the list of text background colors that should shown inside the text background ColorPicker.
     * Shortcut for `editor.getUiConfigText().getTextBackgroundColorList().set(textBackgroundColorList)`
     *
     * @param textBackgroundColorList list of ColorItems
     * @see UiConfigText.textBackgroundColorList
     * @see UiConfigText.setDefaultTextBackgroundColor
     * @see UiConfigText.getDefaultTextBackgroundColor
     */
    fun setTextBackgroundColorList(textBackgroundColorList: List<ColorItem>): UiConfigText {
        this.textBackgroundColorList.set(textBackgroundColorList)
        return this
    }

    /**
     * Set the list of TextColor that should shown inside the text ColorPicker.
     * Shortcut for `editor.getUiConfigText().getTextColorList().set(textColorList)`
     *
     * @param textColorList list of ColorItems
     * @see UiConfigText.textColorList
     * @see UiConfigText.setDefaultTextColor
     * @see UiConfigText.getDefaultTextColor
     */
    fun setTextColorList(textColorList: List<ColorItem>): UiConfigText {
        this.textColorList.set(textColorList)
        return this
    }

    /**
     * Set the list of fonts that should shown inside the font Picker. Pass multiple lists.
     *
     * @param fontLists lists of FontItems
     * @see UiConfigText.fontList
     * @see UiConfigText.setDefaultFontId
     * @see UiConfigText.getDefaultFontId
     */
    fun setFontList(vararg fontLists: List<FontItem>): UiConfigText {
        // The lists are joined in the order given, with nothing deduplicated. The preview list
        // follows through the callback registered on fontList.
        fontList.clear()
        fontLists.forEach { fontList.addAll(it) }
        return this
    }

    /**
     * Set the list of text background colors that should shown inside the text background ColorPicker.
     *
     * @param textBackgroundColorList ColorItems
     * @see UiConfigText.textBackgroundColorList
     * @see UiConfigText.setDefaultTextBackgroundColor
     * @see UiConfigText.getDefaultTextBackgroundColor
     */
    fun setTextBackgroundColorList(vararg textBackgroundColorList: ColorItem): UiConfigText {
        this.textBackgroundColorList.set(textBackgroundColorList.toList())
        return this
    }

    /**
     * Set the list of TextColor that should shown inside the text ColorPicker.
     *
     * @param textColorList ColorItems
     * @see UiConfigText.textColorList
     * @see UiConfigText.setDefaultTextColor
     * @see UiConfigText.getDefaultTextColor
     */
    fun setTextColorList(vararg textColorList: ColorItem): UiConfigText {
        this.textColorList.set(textColorList.toList())
        return this
    }

    /**
     * Set the list of fonts that should shown inside the font Picker.
     *
     * @param fontList FontItems
     * @see UiConfigText.fontList
     * @see UiConfigText.setDefaultFontId
     * @see UiConfigText.getDefaultFontId
     */
    fun setFontList(vararg fontList: FontItem): UiConfigText {
        this.fontList.set(fontList.toList())
        return this
    }

    /**
     * Override the default font.
     *
     * @param defaultFont  the font id
     * @see UiConfigText.getDefaultFontId
     * @see UiConfigText.fontList
     */
    fun setDefaultFontId(defaultFont: String): UiConfigText {
        // The id is not checked against fontList here.
        defaultFontIdValue = defaultFont
        return this
    }

    /**
     * Override the default text background color.
     *
     * @param color the background color as surrogate int value.
     * @see UiConfigText.getDefaultTextBackgroundColor
     * @see UiConfigText.textBackgroundColorList
     */
    fun setDefaultTextBackgroundColor(color: Int): UiConfigText {
        defaultTextBackgroundColor = color
        return this
    }

    /**
     * Override the default text color.
     *
     * @param color the text color as surrogate int value.
     * @see UiConfigText.getDefaultTextColor
     * @see UiConfigText.textColorList
     */
    fun setDefaultTextColor(color: Int): UiConfigText {
        defaultTextColorRaw = color
        return this
    }

    /**
     * Override the default text alignment.
     *
     * @param defaultAlignment the text alignment.
     * @see getDefaultTextAlignment
     * @see Paint.Align
     */
    fun setDefaultTextAlignment(defaultAlignment: Paint.Align): UiConfigText {
        defaultTextAlignmentValue = defaultAlignment
        return this
    }

    /**
     * Default text alignment that will be used if a new Text is added and no alignment was chosen before.
     *
     * @see UiConfigText.setDefaultTextAlignment
     * @see Paint.Align
     */
    fun getDefaultTextAlignment(): Paint.Align {
        // CENTER unless it has been overridden, which matches the CENTER given to the align option
        // in optionList.
        return defaultTextAlignmentValue
    }
    /** @suppress */
    override fun hasNonDefaults(): Boolean {
        // Always reports no changes from the defaults, whatever has been set on this instance.
        return false
    }


    // @formatter:off
    companion object {
        /**
         * The Android Parcelable mechanism looks up a static CREATOR field, and JvmField exposes
         * it as a plain static field instead of a companion getter.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigText> {
            override fun newArray(size: Int): Array<UiConfigText?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): UiConfigText {
                // Rebuilds the instance through the Parcel constructor, so ImglySettings restores
                // the delegated values from the parcel.
                return UiConfigText(source)
            }
        }
    }
    // @formatter:on
}
