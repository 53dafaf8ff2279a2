package ly.img.android.pesdk.backend.model.config

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.kotlin_extension.setField
import ly.img.android.pesdk.utils.convert

/**
 * Configuration for an [AudioSource], describing a particular song.
 */
class AudioTrackAsset : AbstractAsset {

  override val configType: Class<AudioTrackAsset> = AudioTrackAsset::class.java
  /**
   * The source of this audio track.
   */
  val audioSource: AudioSource
  override fun describeContents(): Int = 0

  /**
   * The fields go out in the order the parcel constructor reads them back. durationInSeconds is
   * read through its getter, so an unset -1 is resolved from the audio source before it is
   * written.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeParcelable(audioSource, flags)
    dest.writeString(title)
    dest.writeString(artist)
    dest.writeInt(durationInSeconds)
  }

  /**
   * Creates a new AudioTrackAsset with [id] , [audioSource], [title] and [artist].
   */
  @JvmOverloads
  constructor(id: String, audioSource: AudioSource, title: String? = null,
      artist: String? = null, durationInSeconds: Int = -1) : super(id) {
    // The secondary constructor gives each track a random id, so two tracks built from the same
    // source without an id never compare equal.
    this.audioSource = audioSource
    this.title = title
    this.artist = artist
    this.durationInSeconds = durationInSeconds
  }

  /**
   * Creates a new AudioTrackAsset with [audioSource], [title] and [artist].
   */
  @JvmOverloads
  constructor(audioSource: AudioSource, title: String? = null, artist: String? = null,
      durationInSeconds: Int = -1): this("imgly_audio_unknown${UUID.randomUUID()}",
      audioSource, title, artist, durationInSeconds)

  constructor(parcel: Parcel) : super(parcel) {
    // A parcel without an audio source fails here, because audioSource is non-null.
    audioSource = parcel.readParcelable<AudioSource>(AudioSource::class.java.classLoader)!!
    title = parcel.readString()
    artist = parcel.readString()
    durationInSeconds = parcel.readInt()
  }

  /**
   * The title of this song.
   */
  var title: String? = null

  /**
   * The artist of the song.
   */
  var artist: String? = null

  /**
   * The duration of the track.
   */
  var durationInSeconds: Int = -1
    get() {
      // -1 means unset. Any value of 0 or more, including 0, is returned as it stands. Otherwise
      // the source duration is converted once and stored, so later reads skip the source.
      val set = field > -1
      return if (set) {
        field
      } else {
        field = convert(audioSource.durationInMicroseconds, TimeUnit.MICROSECONDS,
            TimeUnit.SECONDS).toInt()
        field
      }
    }

  /**
   * Fetches the title from the [AudioSource] or returns the set [title].
   */
  fun fetchTitle(): String =
      title ?: if (FETCH_ARTISTS_FROM_METADATA) audioSource.metadataTitle?.setField(this::title)
      ?: "" else ""

  /**
   * Fetches the artist from the [AudioSource] or returns the set [artist].
   */
  fun fetchArtist(): String =
      artist ?:
      if (FETCH_ARTISTS_FROM_METADATA) audioSource.metadataArtist?.setField(this::artist) ?: ""
      else ""

  /**
   * Fetches the audio duration from the [AudioSource] or returns the set [durationInSeconds].
   */
  fun fetchDuration(): Int = durationInSeconds.takeIf { it > 0 } ?:
  if (FETCH_ARTISTS_FROM_METADATA)
    /**
     * This branch is reached only when the getter yields 0 or less. When
     * FETCH_ARTISTS_FROM_METADATA is false, the result is -1 whatever the source holds.
     */
    convert(audioSource.durationInMicroseconds, TimeUnit.MICROSECONDS,
        TimeUnit.SECONDS).toInt().setField(this::durationInSeconds) else -1

  /**
   * Fetches the thumbnail from the [AudioSource].
   */
  fun fetchCover(): Bitmap? =
      if (FETCH_THUMBNAIL_FROM_METADATA) audioSource.metadataCover else null


  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<AudioTrackAsset> = object : Parcelable.Creator<AudioTrackAsset> {
      override fun createFromParcel(source: Parcel): AudioTrackAsset = AudioTrackAsset(source)

      override fun newArray(size: Int): Array<AudioTrackAsset?> = arrayOfNulls(size)
    }

    /** If true the audio track fetch the meta data. */
    @JvmField
    var FETCH_ARTISTS_FROM_METADATA = true

    /** If true the audio track fetch the meta data. */
    @JvmField
    var FETCH_THUMBNAIL_FROM_METADATA = true

  }
}
