package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import ly.img.android.pesdk.utils.MathUtils

import java.lang.ref.WeakReference

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign

/**
 * This Settings represents the settings of a TextDesignLayer.
 *
 * @property stickerConfig The [TextDesign] the settings is working on.
 */
open class TextDesignLayerSettings : SpriteLayerSettings {

  private var postConcatColorMatrix: ColorMatrix? = null
  private var preConcatColorMatrix: ColorMatrix? = null

  /**
   * The rotation of the sticker in degrees.
   */
  private var stickerRotationValue: Float by ImglySettings.ValueImp(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  /**
   * The normalized horizontal position of the sticker inside the image.
   */
  private var normalizedX: Double by ImglySettings.ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  /**
   * The normalized vertical position of the sticker inside the image.
   */
  private var normalizedY: Double by ImglySettings.ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  /**
   * The scale of the sticker inside the image represented as a [Double].
   */
  private var stickerSizeValue: Double by ImglySettings.ValueImp(0.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  /**
   * The width of the sticker relative to the image.
   */
  var stickerSize: Double
    get() = MathUtils.clamp(stickerSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
    set(value) {
      this.stickerSizeValue = value
      // Size changes also invalidate placement, as in setPosition and the rotation setter.
      dispatchEvent(Event.POSITION)
      dispatchEvent(Event.PLACEMENT_INVALID)
    }

  /**
   * The padding of the sticker, represented relative to the width of the text design.
   */
  var padding: Double by ImglySettings.ValueImp(0.1, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.PADDING), null, null, null, null, null)

  /**
   * Whether the sticker is mirrored horizontally.
   */
  private var horizontalMirrored: Boolean by ImglySettings.ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  /**
   * Whether the text design is displayed inverted.
   */
  private var isTextDesignInverted: Boolean by ImglySettings.ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  /**
   * Contains the configuration of the [TextDesign] layouted in the sticker.
   */
  private var stickerConfigValue: TextDesign? by ImglySettings.ValueImp<TextDesign?>(null, TextDesign::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf(), null, null, null, null, null)
  var stickerConfig: TextDesign
    get() = stickerConfigValue!!
    set(value) {
      stickerConfigValue = value
      dispatchEvent(Event.CONFIG)
    }

  /**
   * The color matrix applied to the [TextDesign].
   */
  private val colorMatrixValue: ColorMatrix by ImglySettings.ValueImp<ColorMatrix>(ColorMatrix(), null, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  /**
   * The tint color of the [TextDesign].
   */
  private var tintColorValue: Int by ImglySettings.ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.COLOR_FILTER), null, null, null, null, null)

  /**
   * The ink color of the [TextDesign].
   */
  private var inkColorValue: Int by ImglySettings.ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.COLOR_FILTER), null, null, null, null, null)

  /**
   * The text that is displayed in the [TextDesign].
   */
  var text: String by ImglySettings.ValueImp("", String::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

  /**
   * The seed used for the random layout of the [TextDesign].
   */
  var seed: Long by ImglySettings.ValueImp(System.nanoTime(), Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)
    private set

  /** Sets the seed and dispatches [Event.SEED]. */
  fun setSeed(seed: Long?) {
    // A null seed throws here. Unlike newSeed, this dispatches SEED.
    this.seed = seed!!
    dispatchEvent(Event.SEED)
  }

  /**
   * The main color of the [TextDesign].
   */
  var color: Int by ImglySettings.ValueImp(Color.WHITE, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.COLOR), null, null, null, null, null)

  /**
   * Set to true once a position was set via [setPosition].
   */
  private var hasInitialPosition: Boolean by ImglySettings.ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf(), null, null, null, null, null)
  fun hasInitialPosition() = hasInitialPosition

  /**
   * Aspect used for [relativeWidth]; a negative value means it is not set.
   *
   * @suppress
   */
  var serializeAspect: Double = -1.0

  private val layerWeakReference = WeakReference<LayerI>(null)

  @Keep
  constructor(stickerConfig: TextDesign) : super() {
    stickerConfigValue = stickerConfig
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    // Property initializers run before this body, so the pre and post matrices are still null
    // here, and only the restored tint and ink shape the matrix.
    updateColorMatrix()
  }

  /** {@inheritDoc} */
  override fun isHorizontalFlipped() = horizontalMirrored

  /** {@inheritDoc} */
  override fun isSingleton(): Boolean = false

  /** {@inheritDoc} */
  override fun layerCanvasMode(): Int? = 12

  /** {@inheritDoc} */
  override fun hasNonDefaults(): Boolean {
    return true
  }

  /** Sets if the [TextDesign] should display inverted. */
  fun setInverted(inverted: Boolean) {
    isTextDesignInverted = inverted
    dispatchEvent(Event.INVERT)
  }

  /** Returns if the [TextDesign] is displayed inverted. */
  fun isInverted(): Boolean = isTextDesignInverted

  /** {@inheritDoc} */
  override fun setStickerRotation(rotationOffset: Float) = apply {
    stickerRotationValue = rotationOffset
    dispatchEvent(Event.POSITION)
    dispatchEvent(Event.PLACEMENT_INVALID)
  }

  /** Sets the matrix that is concatenated last in [updateColorMatrix]. */
  fun setPostConcatColorMatrix(postConcatColorMatrix: ColorMatrix?) {
    this.postConcatColorMatrix = postConcatColorMatrix
    updateColorMatrix()
  }

  /** Sets the matrix that is concatenated before the post matrix in [updateColorMatrix]. */
  fun setPreConcatColorMatrix(preConcatColorMatrix: ColorMatrix?) {
    this.preConcatColorMatrix = preConcatColorMatrix
    updateColorMatrix()
  }

  /** {@inheritDoc} */
  override fun getLayerToolId(): String? = "imgly_tool_text_design_options"

  /**
   * The rotation of the sticker.
   */
  override fun getStickerRotation(): Float {
    return stickerRotationValue
  }

  override fun getInkColor(): Int = inkColorValue

  override fun getTintColor(): Int {
    return tintColorValue
  }

  /**
   * The normalized sticker x position.
   */
  override fun getStickerX(): Double {
    return normalizedX
  }

  /**
   * The normalized sticker y position.
   */
  override fun getStickerY(): Double {
    return normalizedY
  }

  /**
   * Returns the padding multiplied by the sticker size.
   */
  fun getPaddingRelativeToImageSmallerSide(): Double {
    // For example, a padding of 0.1 with a size of 0.75 gives 0.075.
    return padding * stickerSizeValue
  }

  /**
   * Sets the padding from a value that is multiplied by the sticker size.
   */
  fun setPaddingRelativeToImageSmallerSide(pixels: Double) {
    // This is the inverse of the getter: 0.075 / 0.75 gives 0.1. A zero size yields infinity or
    // NaN rather than an exception.
    padding = pixels / stickerSizeValue
  }

  /**
   * Creates a new seed from the current time.
   */
  fun newSeed() {
    // This goes through the private setter and then dispatches SEED.
    seed = System.nanoTime()
    dispatchEvent(Event.SEED)
  }

  /** {@inheritDoc} */
  override fun setStickerInk(inkColor: Int) {
    this.inkColorValue = inkColor
    updateColorMatrix()
  }

  /** {@inheritDoc} */
  public override fun setStickerTint(tintColor: Int) {
    this.tintColorValue = tintColor
    updateColorMatrix()
  }

  /** {@inheritDoc} */
  override fun getColorMatrix(): ColorMatrix {
    return colorMatrixValue
  }

  /** Rebuilds the color matrix from the tint or ink color and the pre and post matrices. */
  protected fun updateColorMatrix() {
    // Resetting first keeps repeated calls from stacking on the previous result; the matrix is
    // always rebuilt from the current colors.
    colorMatrixValue.reset()
    // A zero color counts as unset, and tint wins over ink when both are set.
    if (tintColorValue != 0) {

      val addR = Color.red(tintColorValue).toFloat()
      val addG = Color.green(tintColorValue).toFloat()
      val addB = Color.blue(tintColorValue).toFloat()

      val alpha = Color.alpha(tintColorValue).toFloat() / (0xFF)

      // Desaturating first means only the alpha of the source pixel survives, because fromTint
      // ignores the input RGB.
      val saturation = ColorMatrix().apply { setSaturation(0f) }

      // The RGB rows have no input weights, only offsets, so every pixel becomes the tint color;
      // alpha is scaled by the tint alpha. For example, tint 0x80FF0000 gives the offsets (255, 0,
      // 0) and an alpha factor of 128/255 ≈ 0.502.
      val fromTint = ColorMatrix(floatArrayOf(
        0f, 0f, 0f, 0f, addR,
        0f, 0f, 0f, 0f, addG,
        0f, 0f, 0f, 0f, addB,
        0f, 0f, 0f, alpha, 0f
      ))

      saturation.postConcat(fromTint)

      colorMatrixValue.postConcat(saturation)
    } else if (inkColorValue != 0) {
      val saturation = ColorMatrix()
      // Ink keeps the gray value of the source and scales each channel by ink/255. For example,
      // ink 0xFF808080 turns a white pixel into one at about 50% gray.
      colorMatrixValue.setSaturation(0f)

      colorMatrixValue.postConcat(ColorMatrix(floatArrayOf(
        Color.red(inkColorValue) / 255f, 0f, 0f, 0f, 0f,
        0f, Color.green(inkColorValue) / 255f, 0f, 0f, 0f,
        0f, 0f, Color.blue(inkColorValue) / 255f, 0f, 0f,
        0f, 0f, 0f, Color.alpha(inkColorValue) / 255f, 0f
      )))
      colorMatrixValue.postConcat(saturation)
    }
    // postConcat applies a matrix after the ones already in place, so the order is tint or ink,
    // then pre, then post.
    preConcatColorMatrix?.let {
      colorMatrixValue.postConcat(it)
    }
    postConcatColorMatrix?.let {
      colorMatrixValue.postConcat(it)
    }

    dispatchEvent(Event.COLOR_FILTER)
  }

  /**
   * Sets the pre concat color matrix.
   *
   * @suppress
   */
  override fun setColorMatrix(filter: ColorMatrix): TextDesignLayerSettings {
    setPreConcatColorMatrix(filter)
    return this
  }

  /** {@inheritDoc} */
  override fun getScaleDownFactor(): Float {
    return 1f
  }

  /** {@inheritDoc} */
  final override fun isAllowedWithLicensed(): Boolean {
    return hasFeature(Feature.TEXT_DESIGN)
  }

  /** {@inheritDoc} */
  override fun createLayer(): LayerI {
    // This throws if the settings are not attached to a StateHandler.
    val settingsHandler: StateHandler = this.settingsHandler!!
    return TextDesignGlLayer(settingsHandler, this)
  }

  /** {@inheritDoc} */
  override fun flipHorizontal(): TextDesignLayerSettings {
    horizontalMirrored = !isHorizontalFlipped()
    dispatchEvent(Event.FLIP_HORIZONTAL)
    dispatchEvent(Event.PLACEMENT_INVALID)
    return this
  }

  /** {@inheritDoc} */
  override fun flipVertical(): TextDesignLayerSettings {
    // A 180° turn plus a horizontal mirror equals a vertical flip. For example, 270 becomes 90,
    // and -270 becomes -90, because % keeps the sign.
    stickerRotationValue = (stickerRotationValue + 180) % 360
    horizontalMirrored = !isHorizontalFlipped()
    dispatchEvent(Event.FLIP_VERTICAL)
    dispatchEvent(Event.PLACEMENT_INVALID)
    return this
  }

  /** {@inheritDoc} */
  override fun setPosition(posX: Double, posY: Double, angle: Float, scale: Double) = apply {
    // This marks that the layer has been placed; hasInitialPosition() reports it.
    hasInitialPosition = true
    normalizedX = posX
    normalizedY = posY
    stickerSizeValue = scale
    stickerRotationValue = angle

    dispatchEvent(Event.POSITION)
    dispatchEvent(Event.PLACEMENT_INVALID)
  }

  /**
   * A fresh [MultiRect] obtained from the pool on every access.
   *
   * @suppress
   */
  val destination: MultiRect
    get() = MultiRect.obtain()

  /**
   * The relative width of the sticker, scaled by [serializeAspect] when it is between 0 and 1.
   */
  val relativeWidth: Double
    get() {
      // Negative means no aspect; an aspect at or above 1 leaves the size unchanged. For example,
      // an aspect of 0.5 with a size of 0.75 gives 0.375.
      return if (serializeAspect < 0) {
        return stickerSizeValue
      } else {
        if (serializeAspect < 1) {
          stickerSizeValue * serializeAspect
        } else {
          return stickerSizeValue
        }
      }
    }

  /**
   * True if [serializeAspect] is negative.
   *
   * @suppress
   */
  fun hasStickerConstraintWidth(): Boolean = serializeAspect < 0

  /** {@inheritDoc} */
  override fun revertState() {
    // The matrix is derived from tint and ink, so it is recomputed after they are reverted.
    super.revertState()
    updateColorMatrix()
  }

  /** {@inheritDoc} */
  override fun revertState(saveState: Settings.SaveState) {
    super.revertState(saveState)
    updateColorMatrix()
  }

  /**
   * Contains all events that are dispatched by [TextDesignLayerSettings].
   */
  @ImglyEvents
  object Event {
    /** @suppress */
    private const val CLASS = "TextDesignLayerSettings"
    /** Called when the main color is changed. */
    const val COLOR = "$CLASS.COLOR"
    /** Called when the color filter of the sticker is changed. */
    const val COLOR_FILTER = "$CLASS.COLOR_FILTER"
    /** Called when the config of the Sticker is changed. */
    const val CONFIG = "$CLASS.CONFIG"
    const val EDIT_MODE = "$CLASS.EDIT_MODE"
    /** Will be called when the sticker is flipped horizontal.  */
    const val FLIP_HORIZONTAL = "$CLASS.FLIP_HORIZONTAL"
    /** Will be called when the sticker is flipped vertical.  */
    const val FLIP_VERTICAL = "$CLASS.FLIP_VERTICAL"
    /** Called when the inverted state is changed.  */
    const val INVERT = "$CLASS.INVERT"
    /** When the padding of the sticker is changed.  */
    const val PADDING = "$CLASS.PADDING"
    /** Will be called when the placement of the sticker becomes invalid.  */
    const val PLACEMENT_INVALID = "$CLASS.PLACEMENT_INVALID"
    /** Will be called when the position, size or rotation of the sticker is changed.  */
    const val POSITION = "$CLASS.POSITION"
    /** Called when the seed, the random number for the layout, is set to a new value.  */
    const val SEED = "$CLASS.SEED"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    const val TEXT = "$CLASS.TEXT"
  }

  companion object {

    /** @suppress */
    @JvmField
    val CREATOR = object : Parcelable.Creator<TextDesignLayerSettings> {
      override fun createFromParcel(source: Parcel): TextDesignLayerSettings {
        return TextDesignLayerSettings(source)
      }

      override fun newArray(size: Int): Array<TextDesignLayerSettings?> {
        return arrayOfNulls(size)
      }
    }

    /** @suppress */
    @JvmField
    var MIN_STICKER_SCALING = 0.05
    /** @suppress */
    @JvmField
    var MAX_STICKER_SCALING = 2.5
  }

}
