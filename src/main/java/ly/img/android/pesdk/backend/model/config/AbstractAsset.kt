package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * Base class for all styles types.
 */
abstract class AbstractAsset : Parcelable {

  var parentId: String? = null

  abstract val configType: Class<out AbstractAsset>

  /**
   * Returns the unique ID of this style.
   */
  val id: String
    get() = legacyVersion?.let {
      "${idWithoutVersion}-v${it.major}_${it.minor}_${it.patch}"
    } ?: idWithoutVersion

  /**
   * The public id appends legacyVersion when one is set; with version 1.2.3 it becomes
   * "<idWithoutVersion>-v1_2_3".
   */
  val idWithoutVersion: String

  open val legacyVersion: SemVersion?
    get() = null

  var isTemporary: Boolean = false
    private set

  /**
   * Constructs a new config style with [id].
   *
   * @param id   The uniquely identifying id this style can be referenced by.
   */
  constructor(id: String) {
    this.idWithoutVersion = id
  }

  protected fun flagAsTemporary() {
    isTemporary = true
  }

  override fun describeContents(): Int {
    return 0
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as AbstractAsset

    // Only idWithoutVersion counts for equality and hashing, so parentId, isTemporary and
    // legacyVersion never make two assets differ.
    if (idWithoutVersion != other.idWithoutVersion) return false

    return true
  }

  override fun hashCode(): Int {
    return idWithoutVersion.hashCode()
  }

  /**
   * The parcel constructor reads these fields in this exact order, and subclasses append their own
   * fields after calling super.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(parentId)
    dest.writeString(idWithoutVersion)
    dest.writeByte(if (isTemporary) 1.toByte() else 0.toByte())
  }

  protected constructor(parcel: Parcel) {
    parentId = parcel.readString()
    idWithoutVersion = parcel.readString()!!
    isTemporary = parcel.readByte().toInt() == 1
  }

  interface MultiAsset {
    fun getVariantAsset(index: Int): AbstractAsset
    val variantCount: Int
  }
}
