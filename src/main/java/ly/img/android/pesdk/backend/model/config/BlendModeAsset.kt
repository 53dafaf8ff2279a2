/*
 * Pairs an asset id with a BlendMode and parcels it as the base fields followed by the mode's
 * ordinal, which the Parcel constructor turns back into the enum.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.BlendMode

/**
 * Constructs a new Blend mode style with [id] and [blendMode].
 */
open class BlendModeAsset : AbstractAsset {

  override val configType: Class<out AbstractAsset>
    get() = BlendModeAsset::class.java

  /**
   * The blend mode of this filter.
   */
  val blendMode: BlendMode


  override fun describeContents(): Int = 0

  /**
   * Constructs a new blend mode style with [id] and [mode].
   */
  constructor(id: String, mode: BlendMode) : super(id) {
    this.blendMode = mode
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as BlendModeAsset

    // Equality and hashCode use the blend mode alone, so two assets with different ids but the
    // same mode are equal.
    if (blendMode != other.blendMode) return false

    return true
  }

  override fun hashCode(): Int {
    return blendMode.hashCode()
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // This write must come after the base fields, matching the read order in the Parcel
    // constructor.
    dest.writeInt(blendMode.ordinal)
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    val blendModeOrdinal = parcel.readInt()
    // An ordinal of -1 maps to NORMAL; any other value indexes BlendMode.values().
    this.blendMode =
        if (blendModeOrdinal == -1) BlendMode.NORMAL else BlendMode.values()[blendModeOrdinal]
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<BlendModeAsset> = object : Parcelable.Creator<BlendModeAsset> {
      override fun createFromParcel(source: Parcel): BlendModeAsset = BlendModeAsset(source)

      override fun newArray(size: Int): Array<BlendModeAsset?> = arrayOfNulls(size)
    }
  }
}
