/*
 * Holds the editing state of one image sticker layer (asset and variant, normalized position,
 * size, rotation, mirroring and color adjustments) and builds the GL layer that draws it. Setters
 * write the delegated values and then dispatch the string constants from Event. The tint, ink,
 * saturation, contrast, brightness and opacity setters each rebuild one shared ColorMatrix through
 * updateColorMatrix, which also runs after unparceling and state reverts so the matrix matches the
 * restored values. Multi-variant assets are stored as their parent plus a variant index.
 * createLayer chooses an animated layer by reflection for GIF stickers in VESDK, and otherwise a
 * StickerGlLayer.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import androidx.annotation.Keep

import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ColorMatrixUtils
import ly.img.android.pesdk.utils.MathUtils

open class ImageStickerLayerSettings : SpriteLayerSettings {

    private var stickerRotationValue: Float by ValueImp(0f, RevertStrategy.PRIMITIVE)
    private var normalizedX: Double by ValueImp(0.5, RevertStrategy.PRIMITIVE)
    private var normalizedY: Double by ValueImp(0.5, RevertStrategy.PRIMITIVE)
    private var stickerSizeValue: Double by ValueImp(0.75, RevertStrategy.PRIMITIVE)
    private var horizontalMirrored: Boolean by ValueImp(false, RevertStrategy.PRIMITIVE)
    /**
     * Holds the parent asset when a variant was chosen, because unwrapChildToParent replaces a
     * child with its MultiImageStickerAsset parent before storing it.
     */
    protected open var stickerConfigValue: ImageStickerAsset? by ValueImp(null, RevertStrategy.CLONE_REVERT)

    /**
     * One mutable instance is reset and refilled in place by updateColorMatrix, so callers of
     * getColorMatrix see later changes without calling it again.
     */
    private val colorMatrixValue: ColorMatrix by ValueImp(ColorMatrix(), RevertStrategy.PRIMITIVE)

    private var tintColorValue: Int by ValueImp(Color.TRANSPARENT, RevertStrategy.PRIMITIVE)
    private var inkColorValue: Int by ValueImp(Color.TRANSPARENT, RevertStrategy.PRIMITIVE)
    private var contrastValue: Float by ValueImp(0f, RevertStrategy.PRIMITIVE)
    private var brightnessValue: Float by ValueImp(0f, RevertStrategy.PRIMITIVE)
    private var saturationValue: Float by ValueImp(0f, RevertStrategy.PRIMITIVE)
    private var opacityValue: Float by ValueImp(1f, RevertStrategy.PRIMITIVE)

    /**
     * Only setPosition sets this to true, and serialize = false is passed to its delegate.
     */
    private var hasInitialPosition: Boolean by ValueImp(false, serialize = false)

    /**
     * Read by getRelativeWidth and getRelativeHeight, where values below 1 give width = size *
     * aspect.
     */
    var serializeAspect: Double by ValueImp(1.0, RevertStrategy.NONE)

    /**
     * Stored by setColorMatrix and applied right after the tint or ink step, but only when
     * updateColorMatrix next runs.
     */
    var preConcatColorMatrix: ColorMatrix? = null
    var postConcatColorMatrix: ColorMatrix? = null

    val tintMode: TintMode
        get() {
            return when {
                // Solid tint is checked first, although both color setters clear the other color,
                // so at most one is non-transparent after either setter.
                tintColorValue != Color.TRANSPARENT -> TintMode.SOLID
                inkColorValue != Color.TRANSPARENT -> TintMode.COLORIZED
                else -> TintMode.NONE
            }
        }

    @Keep
    constructor(stickerConfig: ImageStickerAsset) : super() {
        // variantCount is a plain field and is not delegated to ValueImp, so it is set here and in
        // setStickerConfig.
        stickerConfigValue = stickerConfig
        variantCount = stickerConfig.getVariantCount()
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        // The color matrix is derived state, so it is rebuilt from the restored adjustment values.
        updateColorMatrix()
    }

    fun hasInitialPosition(): Boolean = hasInitialPosition

    final override fun isAllowedWithLicensed(): Boolean {
        return hasFeature(Feature.STICKER)
    }

    override fun getScaleDownFactor(): Float {
        return 1f
    }

    /**
     * Resolves a variant asset to its multi-variant parent and selects the matching variant.
     */
    private fun unwrapChildToParent(concreteStickerConfig: ImageStickerAsset): ImageStickerAsset {
        val configId: String = concreteStickerConfig.parentId
            ?: return concreteStickerConfig
        // Looks up the parent by the child's parentId. If the parent is missing or not
        // multi-variant, the child is returned unchanged.
        val assetSource: AssetConfig = settingsHandler.get(AssetConfig::class)
        val fromParent: ImageStickerAsset? =
            assetSource.getAssetById(ImageStickerAsset::class.java, configId)
        if (fromParent is MultiImageStickerAsset) {
            for (i in 0 until fromParent.getVariantCount()) {
                if (fromParent.getVariantAsset(i).id == concreteStickerConfig.id) {
                    // Side effect: the matching index is written to variant, so that
                    // getStickerConfig later returns this same child from the parent.
                    variant = i
                    return fromParent
                }
            }
        }
        return concreteStickerConfig
    }

    open fun getStickerConfig(): ImageStickerAsset {
        val stickerConfig: ImageStickerAsset? = stickerConfigValue
        // For a multi-variant parent this returns the child at the current variant index, and
        // falls back to the parent itself if that index yields null. The !! throws when no config
        // was ever set.
        if (stickerConfig is MultiImageStickerAsset) {
            val variantAsset: ImageStickerAsset? = stickerConfig.getVariantAsset(variant)
            if (variantAsset != null) {
                return variantAsset
            }
        }
        return stickerConfigValue!!
    }

    open fun setStickerConfig(rawValue: ImageStickerAsset) {
        val concreteStickerConfig = unwrapChildToParent(rawValue)
        // The layer has to be recreated when switching between animated and static stickers
        val layerSwitched = stickerConfigValue != null &&
                (concreteStickerConfig.getStickerSource().getImageFormat() === ImageFileFormat.GIF) !=
                (stickerConfigValue?.getStickerSource()?.getImageFormat() === ImageFileFormat.GIF)

        // Switching between GIF and non-GIF detaches the layer and resets it under
        // layerCreationLock before the new config is stored. It is reattached only after the
        // config is stored, so the recreated layer matches the new format.
        if (layerSwitched) {
            onDetached()
            layerCreationLock.lock()
            resetLayer()
        }

        stickerConfigValue = concreteStickerConfig
        variantCount = concreteStickerConfig.getVariantCount()
        // Keeps the index in range for the new asset: variant 3 with 2 variants becomes 1. A
        // variant count of 0 would make this Int modulo throw ArithmeticException.
        variant %= concreteStickerConfig.getVariantCount()

        if (layerSwitched) {
            layerCreationLock.unlock()
            onAttached()
        }
        dispatchEvent(Event.CONFIG)
    }

    override fun isSingleton(): Boolean {
        return false
    }

    override fun hasNonDefaults(): Boolean {
        return true
    }

    override fun getLayerToolId(): String {
        return "imgly_tool_sticker_options"
    }

    override fun layerCanvasMode(): Int? {
        return 4
    }

    /**
     * Setting a solid color clears the ink color, so only one tint mode is active.
     */
    fun setStickerSolidColor(color: Int) {
        tintColorValue = color
        inkColorValue = Color.TRANSPARENT
        dispatchEvent(Event.TINT_COLOR)
        // SOLID_COLOR is an alias of TINT_COLOR, so both dispatches carry the same event string.
        dispatchEvent(Event.SOLID_COLOR)
        updateColorMatrix()
    }

    fun setStickerColorizeColor(color: Int) {
        inkColorValue = color
        tintColorValue = Color.TRANSPARENT
        dispatchEvent(Event.INK_COLOR)
        dispatchEvent(Event.COLORIZE_COLOR)
        updateColorMatrix()
    }

    override fun getTintColor(): Int {
        return tintColorValue
    }

    override fun getInkColor(): Int {
        return inkColorValue
    }

    override fun getColorMatrix(): ColorMatrix {
        return colorMatrixValue
    }

    protected fun updateColorMatrix() {
        // Rebuilt from identity every time, so each call applies the current values once instead
        // of stacking onto earlier results.
        colorMatrixValue.reset()

        if (tintColorValue != Color.TRANSPARENT) {
            // The 4x5 matrix has zero color coefficients and only offsets at indices 4, 9 and 14,
            // plus an alpha scale at 18. Red tint (255,0,0,255) gives output R=255, G=0, B=0 and A
            // = source alpha * 1. The sticker becomes a flat color that keeps its shape.
            val values = FloatArray(20)
            values[4] = Color.red(tintColorValue).toFloat()
            values[9] = Color.green(tintColorValue).toFloat()
            values[14] = Color.blue(tintColorValue).toFloat()
            values[18] = Color.alpha(tintColorValue) / 255f

            val saturation = ColorMatrix()
            saturation.setSaturation(0f)
            saturation.postConcat(ColorMatrix(values))

            colorMatrixValue.postConcat(saturation)
        } else if (inkColorValue != Color.TRANSPARENT) {
            val saturation = ColorMatrix()
            colorMatrixValue.setSaturation(0f)
            colorMatrixValue.postConcat(
                ColorMatrix(
                    floatArrayOf(
                        Color.red(inkColorValue) / 255f,
                        0f,
                        0f,
                        0f,
                        0f,
                        0f,
                        Color.green(inkColorValue) / 255f,
                        0f,
                        0f,
                        0f,
                        0f,
                        0f,
                        Color.blue(inkColorValue) / 255f,
                        0f,
                        0f,
                        0f,
                        0f,
                        0f,
                        Color.alpha(inkColorValue) / 255f,
                        0f
                    )
                )
            )
            colorMatrixValue.postConcat(saturation)
        }

        // postConcat applies its argument after the existing matrix, so the effective order is
        // tint or ink, pre-concat matrix, saturation, contrast, brightness, opacity and
        // post-concat matrix.
        val preConcatColorMatrix = this.preConcatColorMatrix
        if (preConcatColorMatrix != null) {
            colorMatrixValue.postConcat(preConcatColorMatrix)
        }

        colorMatrixValue.postConcat(ColorMatrixUtils.generateSaturationMatrix(saturationValue))
        colorMatrixValue.postConcat(ColorMatrixUtils.generateContrastMatrix(contrastValue))
        colorMatrixValue.postConcat(ColorMatrixUtils.generateBrightnessMatrix(brightnessValue))
        colorMatrixValue.postConcat(ColorMatrixUtils.generateOpacityMatrix(opacityValue))

        postConcatColorMatrix?.let { colorMatrixValue.postConcat(it) }

        dispatchEvent(Event.COLOR_FILTER)
    }

    override fun setColorMatrix(filter: ColorMatrix): ImageStickerLayerSettings {
        // Only stores the matrix and does not call updateColorMatrix, so the color filter changes
        // at the next adjustment setter or revert.
        preConcatColorMatrix = filter
        return this
    }

    fun getBrightness(): Float {
        return brightnessValue
    }

    fun setBrightness(intensity: Float) {
        brightnessValue = intensity
        updateColorMatrix()
    }

    fun getContrast(): Float {
        return contrastValue
    }

    fun setContrast(intensity: Float) {
        contrastValue = intensity
        updateColorMatrix()
    }

    fun getOpacity(): Float {
        return opacityValue
    }

    fun setOpacity(opacity: Float) {
        opacityValue = opacity
        updateColorMatrix()
    }

    fun getSaturation(): Float {
        return saturationValue
    }

    fun setSaturation(intensity: Float) {
        saturationValue = intensity
        updateColorMatrix()
    }

    override fun isHorizontalFlipped(): Boolean {
        return horizontalMirrored
    }

    override fun flipHorizontal(): ImageStickerLayerSettings {
        horizontalMirrored = !isHorizontalFlipped()
        dispatchEvent(Event.FLIP_HORIZONTAL)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    override fun flipVertical(): ImageStickerLayerSettings {
        // A vertical flip is done as a 180° rotation plus a horizontal mirror. A rotation of 30
        // becomes 210 and the mirror flag toggles.
        stickerRotationValue = (stickerRotationValue + 180) % 360
        horizontalMirrored = !isHorizontalFlipped()
        dispatchEvent(Event.FLIP_VERTICAL)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    override fun setStickerInk(color: Int) {
        setStickerColorizeColor(color)
    }

    override fun setStickerTint(color: Int) {
        setStickerSolidColor(color)
    }

    override fun getStickerX(): Double {
        return normalizedX
    }

    override fun getStickerY(): Double {
        return normalizedY
    }

    fun getStickerSize(): Double {
        // The stored size is left as is and clamped only on read. With the default bounds, 3.0
        // reads as 2.5 and 0.01 reads as 0.05.
        return MathUtils.clamp(stickerSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
    }

    override fun getStickerRotation(): Float {
        return stickerRotationValue
    }

    override fun setPosition(
        x: Double,
        y: Double,
        rotation: Float,
        size: Double
    ): ImageStickerLayerSettings {
        this.normalizedX = x
        this.normalizedY = y
        this.stickerSizeValue = size
        this.stickerRotationValue = rotation
        // Marks that a position was assigned explicitly, which hasInitialPosition() reports.
        this.hasInitialPosition = true
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    override fun setStickerRotation(rotation: Float): ImageStickerLayerSettings {
        stickerRotationValue = rotation
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    fun getRelativeHeight(): Double {
        // The stored size applies to the longer side. For aspect 0.5 and size 0.8, height is 0.8
        // and width is 0.4. For aspect 2, width is 0.8 and height is 0.4.
        return if (serializeAspect < 1) stickerSizeValue else stickerSizeValue / serializeAspect
    }

    fun getRelativeWidth(): Double {
        return if (serializeAspect < 1) stickerSizeValue * serializeAspect else stickerSizeValue
    }

    override fun revertState() {
        // The superclass restores the delegated values, and then the derived color matrix is
        // recomputed from them.
        super.revertState()
        updateColorMatrix()
    }

    override fun revertState(saveState: Settings.SaveState) {
        super.revertState(saveState)
        updateColorMatrix()
    }

    override fun createLayer(): LayerI {
        var stickerConfig: ImageStickerAsset? = stickerConfigValue
        if (stickerConfig != null) {
            // Normalizes a stored child asset to its parent. If that changes the config,
            // setStickerConfig stores the parent, updates variant and variantCount, and dispatches
            // CONFIG before the layer is built.
            stickerConfig = unwrapChildToParent(stickerConfig)
        }
        if (stickerConfig != null && stickerConfig != stickerConfigValue) {
            setStickerConfig(stickerConfig)
        }
        if (getStickerConfig().getStickerSource()
                .getImageFormat() === ImageFileFormat.GIF
            && product === IMGLYProduct.VESDK
        ) {
            try {
                // Loaded by name so this class compiles and runs without the animated module. Only
                // ClassNotFoundException is caught, so other reflection failures propagate.
                val animatedStickerClass = Class.forName("ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer")
                val constructor = animatedStickerClass.getConstructor(
                    StateHandler::class.java,
                    ImageStickerLayerSettings::class.java
                )
                return constructor.newInstance(settingsHandler!!, this) as LayerI
            } catch (e: ClassNotFoundException) {
                // Falls through to the static StickerGlLayer below, so the GIF is still shown,
                // just without animation.
                Log.w("IMGLY", "We have detected a GIF sticker but the module `backend:sticker-animated` is not included, the sticker will be displayed without animation.")
            }
        }

        return StickerGlLayer(settingsHandler!!, this)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * id is a string form of each mode. tintMode derives the active mode from the tint and ink
     * colors.
     */
    enum class TintMode(val id: String) {
        NONE("none"),
        SOLID("solid"),
        COLORIZED("colorized"),
        ;
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "ImageStickerLayerSettings"
        const val CONFIG = "$CLASS.CONFIG"
        /**
         * INK_COLOR and COLORIZE_COLOR, like TINT_COLOR and SOLID_COLOR, are the same strings
         * under two names, so listeners registered on either name receive the same event.
         */
        const val INK_COLOR = "$CLASS.COLORIZE_COLOR"
        const val TINT_COLOR = "$CLASS.SOLID_COLOR"
        const val POSITION = "$CLASS.POSITION"
        const val PLACEMENT_INVALID = "$CLASS.PLACEMENT_INVALID"
        const val EDIT_MODE = "$CLASS.EDIT_MODE"
        const val FLIP_HORIZONTAL = "$CLASS.FLIP_HORIZONTAL"
        const val FLIP_VERTICAL = "$CLASS.FLIP_VERTICAL"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        const val SOLID_COLOR = TINT_COLOR
        const val COLORIZE_COLOR = INK_COLOR
        const val COLOR_FILTER = "$CLASS.COLOR_FILTER"
    }

    /**
     * Index into the parent asset's variants. It can be set by unwrapChildToParent, by
     * nextVariant, and modulo-reduced in setStickerConfig.
     */
    private var variant by ValueImp(0, RevertStrategy.PRIMITIVE)
    private var variantCount = 1

    fun hasVariants() = variantCount > 1
    fun nextVariant() {
        // Cycles with wrap-around: variant 2 of 3 becomes 0. With a single variant the index stays
        // 0.
        variant = (variant + 1) % variantCount
        dispatchEvent(Event.CONFIG)
    }
    fun refreshContent() {
        // Dispatches CONFIG without changing state, so listeners reload the sticker content.
        dispatchEvent(Event.CONFIG)
    }

    companion object {
        @JvmField
        var MIN_STICKER_SCALING = 0.05

        @JvmField
        var MAX_STICKER_SCALING = 2.5

        /**
         * Used to regenerate class instances from Parcels.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ImageStickerLayerSettings> =
            object : Parcelable.Creator<ImageStickerLayerSettings> {
                override fun createFromParcel(source: Parcel): ImageStickerLayerSettings {
                    // Routes to the protected Parcel constructor, which also rebuilds the color
                    // matrix.
                    return ImageStickerLayerSettings(source)
                }

                override fun newArray(size: Int): Array<ImageStickerLayerSettings?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
