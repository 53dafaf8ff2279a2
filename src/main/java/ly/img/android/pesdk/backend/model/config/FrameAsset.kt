/*
 * Describes a frame in one of three forms: a static image with an optional mask tied to a crop
 * aspect, a CustomPatchFrameAsset with a relative scale, or no frame when both are null. Limit
 * rects are built on first read and then cached, so what gets parcelled depends on earlier reads.
 * The aspect getter feeds hasEqualAspect, and writeToParcel and the Parcel constructor keep one
 * field order.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.math.MathContext
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.utils.Is

open class FrameAsset : AbstractAsset {

  override val configType: Class<out AbstractAsset>
    get() = FrameAsset::class.java

  val frameSource: ImageSource?
  val frameMaskSource: ImageSource?
  private val hasMaskResource: Boolean
  /**
   * Stays null for patch-frame and no-frame assets; for static frames it holds any crop aspect
   * except FREE_CROP.
   */
  private val aspectConfig: CropAspectAsset?
  private var imageLimitRect: Rect? = null

  /** Falls back to [frameLimit] while no image limit is set. */
  open val imageLimit: Rect?
    get() {
      // The first read copies the frameLimit Rect into this cache, so later reads return that same
      // Rect and writeToParcel then parcels it.
      if (imageLimitRect == null)
        imageLimitRect = frameLimit
      return imageLimitRect
    }

  open val frameLimit: Rect
    get() {
      if (frameLimits == null) {
        // A missing frame source gives a 0×0 rect; a 1000×500 source gives Rect(0, 0, 1000, 500).
        val size = frameSource?.size ?: ImageSize.ZERO
        frameLimits = RectRecycler.obtain(0, 0, size.width, size.height)
      }
      return frameLimits!!
    }
  /**
   * Every patch-frame constructor sets this to Int.MIN_VALUE; it is also the only input to
   * hashCode.
   */
  val groupId: Int
  val fixedRelativeScale: Float
  private val scaleIsFixed: Boolean
  var frameConfig: CustomPatchFrameAsset? = null
    private set
  private var frameLimits: Rect? = null

  override fun describeContents(): Int = 0

  constructor(id: String, frameId: Int, aspectConfig: CropAspectAsset?, groupId: Int)
      : this(id, ImageSource.create(frameId), aspectConfig, groupId)

  constructor(id: String, frameId: Int, frameMaskId: Int,
      aspectConfig: CropAspectAsset?, groupId: Int)
      : this(id, ImageSource.create(frameId), ImageSource.create(frameMaskId), aspectConfig, groupId)

  constructor(id: String, frameSource: ImageSource, aspectConfig: CropAspectAsset?,
      groupId: Int) : super(id) {
    this.frameSource = frameSource
    this.frameMaskSource = null
    this.hasMaskResource = false
    imageLimitRect = null

    // The check is by identity with FREE_CROP, and it throws IllegalArgumentException before the
    // aspect is stored.
    if (aspectConfig === CropAspectAsset.FREE_CROP)
      throw IllegalArgumentException("FREE_CROP is not compatible with static frames.")


    this.aspectConfig = aspectConfig
    this.fixedRelativeScale = 1f
    this.scaleIsFixed = true

    frameSource.logErrorIfScaledResource()

    this.groupId = groupId
  }

  constructor(id: String, frameSource: ImageSource, frameMaskSource: ImageSource,
      aspectConfig: CropAspectAsset?, groupId: Int) : super(id) {
    this.frameSource = frameSource
    this.frameMaskSource = frameMaskSource
    this.hasMaskResource = true
    imageLimitRect = null

    if (aspectConfig === CropAspectAsset.FREE_CROP)
      throw IllegalArgumentException("FREE_CROP is not compatible with static frames.")


    this.aspectConfig = aspectConfig
    this.fixedRelativeScale = 1f
    this.scaleIsFixed = true

    frameSource.logErrorIfScaledResource()

    this.groupId = groupId
  }


  @JvmOverloads
  constructor(id: String, asset: CustomPatchFrameAsset?,
      relativeScale: Float, scaleIsFixed: Boolean = false) :
      this(id, asset, relativeScale, scaleIsFixed, Int.MIN_VALUE)

  constructor(id: String, frameConfig: CustomPatchFrameAsset?) :
      this(id, frameConfig, -1f, false, Int.MIN_VALUE)

  private constructor(id: String, frameConfig: CustomPatchFrameAsset?,
      relativeScale: Float, groupId: Int) : this(id, frameConfig, relativeScale, false, groupId)

  /**
   * Leaves both sources and aspectConfig null, so isAspectFittingFrame is true and aspect returns
   * null for these assets.
   */
  private constructor(id: String, frameConfig: CustomPatchFrameAsset?,
      relativeScale: Float, scaleIsFixed: Boolean, groupId: Int) : super(id) {
    this.frameSource = null
    this.frameMaskSource = null
    this.hasMaskResource = false
    this.imageLimitRect = null
    this.aspectConfig = null

    this.frameConfig = frameConfig
    this.scaleIsFixed = scaleIsFixed
    this.fixedRelativeScale = relativeScale

    this.groupId = groupId
  }

  open fun hasEqualAspect(asset: CropAspectAsset?): Boolean {
    // The same config instance matches at once; otherwise the aspects must differ by at most
    // FRAME_THRESHOLD. For example, 1.5 against 1.5005 differs by 0.0005 and matches. When this
    // frame's aspect is null, the given aspect is compared with itself, so any non-null aspect
    // matches; a null asset aspect gives false.
    return aspectConfig === asset ||
        asset?.aspect?.let {
          val ownAspect = this.aspect
          Is.value(it.subtract(ownAspect ?: asset.aspect).abs()).lessOrEqual(BigDecimal(FRAME_THRESHOLD))
        } ?: false
  }

  open val frameAspect: BigDecimal
    get() =
      imageLimit!!.run {
        // Width over height at DECIMAL32 precision, so 1000×500 gives 2; a zero height makes
        // BigDecimal.divide throw ArithmeticException.
        width().toBigDecimal().divide(height().toBigDecimal(), MathContext.DECIMAL32)
      }

  open val aspect: BigDecimal?
    get() {
      // Null means the frame fits any aspect; otherwise an unset or free-crop config falls back to
      // the image's own proportions.
      return if (isAspectFittingFrame()) {
        null
      } else {
        val config = aspectConfig
        return if (config == null || config.isFreeCrop) {
          frameAspect
        } else {
          return config.aspect
        }
      }
    }

  open val isNonFrame: Boolean get() = frameSource == null && frameConfig == null
  open val isFreeCrop: Boolean get() = aspectConfig == null || aspectConfig.isFreeCrop
  open fun hasMask(): Boolean = hasMaskResource

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FrameAsset

    // The base id is ignored here, so assets with different ids can still be equal; because equal
    // assets share groupId, hashing on groupId alone stays consistent.
    if (groupId != other.groupId) return false
    // This passes when both sources are null or both are equal.
    if (!(frameSource != null && frameSource == other.frameSource
            || frameSource == null && other.frameSource == null)) return false
    if (!(frameMaskSource != null && frameMaskSource == other.frameMaskSource
            || frameMaskSource == null && other.frameMaskSource == null)) return false
    if (fixedRelativeScale != other.fixedRelativeScale) return false

    // Frames are equal when their frame configs are equal or both absent.
    val config = frameConfig
    // Frames without a frameConfig are compared by the fields above alone.
    return config == other.frameConfig
  }

  override fun hashCode(): Int {
    return groupId
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // Field order here must match the Parcel constructor exactly; both cached rects may be null if
    // their getters were never read before parcelling.
    dest.writeByte(if (hasMaskResource) 1.toByte() else 0.toByte())
    dest.writeParcelable(frameSource, flags)
    dest.writeParcelable(frameMaskSource, flags)
    dest.writeParcelable(aspectConfig, flags)
    dest.writeParcelable(imageLimitRect, flags)
    dest.writeInt(groupId)
    dest.writeParcelable(frameConfig, flags)
    dest.writeFloat(fixedRelativeScale)
    dest.writeInt(if (scaleIsFixed) 1 else 0)
    dest.writeParcelable(frameLimits, flags)
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    hasMaskResource = parcel.readByte().toInt() != 0
    frameSource = parcel.readParcelable<ImageSource>(ImageSource::class.java.classLoader)
    frameMaskSource = parcel.readParcelable<ImageSource>(ImageSource::class.java.classLoader)
    aspectConfig = parcel.readParcelable<CropAspectAsset>(CropAspectAsset::class.java.classLoader)
    imageLimitRect = parcel.readParcelable<Rect>(Rect::class.java.classLoader)
    groupId = parcel.readInt()
    frameConfig =
        parcel.readParcelable<CustomPatchFrameAsset>(CustomPatchFrameAsset::class.java.classLoader)
    fixedRelativeScale = parcel.readFloat()
    scaleIsFixed = parcel.readInt() != 0
    frameLimits = parcel.readParcelable<Rect>(Rect::class.java.classLoader)
  }

  /**
   * Returns true if the relative scale is fixed.
   */
  open fun hasFixedRelativeScale(): Boolean {
    // True for every static-frame constructor; for patch frames it returns the flag that was
    // passed in.
    return scaleIsFixed
  }

  open fun isAspectFittingFrame(): Boolean {
    // True for patch frames and for the no-frame asset, so aspect returns null for both.
    return frameConfig != null || isNonFrame
  }

  companion object {

    /** Aspect difference that can be ignored. */
    @JvmField
    var FRAME_THRESHOLD = 0.001

    @JvmField
    val CREATOR: Parcelable.Creator<FrameAsset> = object : Parcelable.Creator<FrameAsset> {
      override fun createFromParcel(source: Parcel): FrameAsset = FrameAsset(source)
      override fun newArray(size: Int): Array<FrameAsset?> = arrayOfNulls(size)
    }

    /** Id of [NONE_FRAME]. */
    const val NONE_FRAME_ID = "imgly_frame_none"
    /** [FrameAsset] without a frame. */
    @JvmField
    val NONE_FRAME = FrameAsset(NONE_FRAME_ID, null, 1f)
  }
}
