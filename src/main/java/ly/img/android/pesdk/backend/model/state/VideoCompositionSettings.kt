package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.floorMod

/**
 * This holds all parts from a composition and can hold multiple sources.
 */
open class VideoCompositionSettings(parcel: Parcel? = null) : ImglySettings(parcel) {
  /**
   * This holds a part of of a video composition.
   * A part or a chunk is a trimmed video.
   */
  class VideoPart(var videoSource: VideoSource,
                  /**
                   * Defines the start of the trim part.
                   */
                  var trimStartInNanoseconds: Long = 0,

                  /**
                   * Defines the end of the trim part.
                   */
                  var trimEndInNanoseconds: Long = -1
                 ) : Parcelable {
    constructor(uri: Uri, trimStartInNanoseconds: Long = 0, trimEndInNanoseconds: Long = -1
               ) : this(VideoSource.create(uri), trimStartInNanoseconds, trimEndInNanoseconds)


    constructor(parcel: Parcel) : this(
        parcel.readParcelable<VideoSource>(VideoSource::class.java.classLoader)!!,
        parcel.readLong(),
        parcel.readLong()
                                      )

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeParcelable(videoSource, flags)
      dest.writeLong(trimStartInNanoseconds)
      dest.writeLong(trimEndInNanoseconds)
    }

    override fun describeContents(): Int {
      return 0
    }

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<VideoPart> {
        override fun createFromParcel(source: Parcel): VideoPart {
          return VideoPart(source)
        }

        override fun newArray(size: Int): Array<VideoPart?> {
          return arrayOfNulls(size)
        }
      }
    }

  }

  class CompositionPart(private val videoPart: VideoPart)
    : DataSourceArrayList.ListInfo<CompositionPart>, Parcelable {

    val videoSource = VideoSource.create(videoPart.videoSource)

    constructor(parcel: Parcel) : this(
        parcel.readParcelable<VideoPart>(VideoPart::class.java.classLoader)!!) {
      trimStartInNanoseconds = parcel.readLong()
      trimEndInNanoseconds = parcel.readLong()
    }

    /**
     * Defines the start of the trim part.
     */
    var trimStartInNanoseconds = videoPart.trimStartInNanoseconds
      set(value) {
        field = value
        onChanged()
      }

    /**
     * Defines the end of the trim part.
     */
    var trimEndInNanoseconds = videoPart.trimEndInNanoseconds.takeIf { it > 0 }
        ?: videoSource.durationInNanoseconds
      set(value) {
        field = value
        onChanged()
      }

    var settings: VideoCompositionSettings? by weak()

    /**
     * Returns the start time of this chunk on the time line of the composed video.
     */
    val globalStartInNanoseconds: Long get() = prevItem?.globalEndInNanoseconds ?: 0

    /**
     * Returns the end time of this chunk on the time line of the composed video.
     */
    val globalEndInNanoseconds: Long
      get() = globalStartInNanoseconds + if (trimEndInNanoseconds > 0
          ) trimLengthInNanoseconds
      else lengthInNanoseconds

    /**
     * Returns the complete length of this video source to the composite.
     */
    val lengthInNanoseconds: Long get() = videoSource.durationInNanoseconds

    val trimLengthInNanoseconds get() = trimEndInNanoseconds - trimStartInNanoseconds
    val isLast: Boolean get() = nextItem == null
    val isTrimmed: Boolean
      get() = trimStartInNanoseconds != 0L || trimEndInNanoseconds != videoPart.trimEndInNanoseconds.takeIf { it > 0 }
          ?: videoSource.durationInNanoseconds

    override var nextItem: CompositionPart? = null
      get() = settings?.videoLock?.read { field }
    override var prevItem: CompositionPart? = null
      get() = settings?.videoLock?.read { field }


    /**
     * Maps a time on the composition timeline to a time in this part's source. With globalStart 5
     * s and trimStart 2 s, 7 s maps to 4 s. withTrim clamps the result into the trim window.
     */
    fun getInternalPresentationTimeInNano(videoTimeInNano: Long, withTrim: Boolean = false): Long {
      val timeWithoutGlobalOffset = videoTimeInNano - globalStartInNanoseconds

      val timeWithoutTrim = timeWithoutGlobalOffset + trimStartInNanoseconds

      return if (withTrim) timeWithoutTrim.clamp(trimStartInNanoseconds, trimEndInNanoseconds)
      else timeWithoutTrim
    }

    /**
     * This is the inverse of getInternalPresentationTimeInNano, so with the same numbers 4 s maps
     * back to 7 s.
     */
    fun getGlobalPresentationTimeInNano(localVideoTimeInNano: Long): Long {
      return localVideoTimeInNano + globalStartInNanoseconds - trimStartInNanoseconds
    }

    /**
     * Called every time a trim value or the chain position was change.
     */
    fun onChanged(): Unit? {
      return settings?.onUpdateVideoTime()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeParcelable(videoPart, flags)
      dest.writeLong(trimStartInNanoseconds)
      dest.writeLong(trimEndInNanoseconds)
    }

    override fun describeContents(): Int {
      return 0
    }

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<CompositionPart> {
        override fun createFromParcel(source: Parcel): CompositionPart {
          return CompositionPart(source)
        }

        override fun newArray(size: Int): Array<CompositionPart?> {
          return arrayOfNulls(size)
        }
      }
    }

  }

  @ImglyEvents
  object Event {
    private const val CLASS = "VideoCompositionSettings"
    /**
     * Will be dispatched by the [VideoCompositionSettings]  if a video was add to the composition list.
     */
    const val VIDEO_ADDED = "$CLASS.VIDEO_ADDED"

    /**
     * Will be dispatched when a [VideoSettings] has new values set.
     */
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

    /**
     * Will be dispatched by the [VideoCompositionSettings] if a video was removed from the composition.
     */
    const val VIDEO_REMOVED = "$CLASS.VIDEO_REMOVED"

    /**
     * Will be dispatched if the list changes in anyway
     * Note: [VIDEO_REMOVED] and [VIDEO_ADDED] will always
     * dispatched before this event is dispatched.
     */
    const val VIDEO_LIST_CHANGED = "$CLASS.VIDEO_LIST_CHANGED"

    /**
     * Will be dispatched if the state changes.
     */
    const val VIDEO_TIME_CHANGED = "$CLASS.VIDEO_START_TIME"

    /**
     * Will be dispatched if some video was selected
     */
    const val VIDEO_SELECTED = "$CLASS.VIDEO_SELECTED"
  }

  /**
   * This is the end of the last part minus the start of the first. With parts of 3 s and 4 s it
   * gives 7 s, and 0 when the list is empty.
   */
  val durationInNanoseconds: Long
    get() = (videos.lastOrNull()?.globalEndInNanoseconds ?: 0L
        ) - (videos.firstOrNull()?.globalStartInNanoseconds ?: 0L)

  /**
   * This yields 1 rather than 0 when the list is empty.
   */
  val stopInNanoseconds: Long
    get() = videos.lastOrNull()?.globalEndInNanoseconds ?: 1L

  /**
   * This returns a list of [CompositionPart] that are a part of this composition.
   *
   * @see [addCompositionPart]
   */
  val videos: List<CompositionPart> get() = videosValue

  /**
   * This method allows you to add a trimmed part of a video to the composition.
   */
  fun addCompositionPart(videoPart: VideoPart) {
    // The first part added also becomes the load source if none is set. This happens even when the
    // composition feature is not licensed.
    if (videosValue.isEmpty()) {
      with(getStateModel(LoadSettings::class)) {
        if (source == null) {
          source = videoPart.videoSource.sourceAsUri
        }
      }
    }

    if (isAllowedWithLicensed()) {
      videoLock.write {
        val createdPart = CompositionPart(videoPart)
        createdPart.settings = this
        videosValue.add(createdPart)
      }

      // Time updates and events run after the write lock is released, so other threads reading the
      // list in response are not blocked.
      onUpdateVideoTime()
      trimSettings.endTimeInNanoseconds = -1
      dispatchEvent(Event.VIDEO_ADDED)
      dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }
  }

  fun deleteAllVideos() {
    videoLock.write {
      videosValue.clear()
    }

    dispatchEvent(Event.VIDEO_REMOVED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)

    onUpdateVideoTime()
  }

  var selectedVideo: CompositionPart? = null
    set(value) {
      // This dispatches even when the same part is set again.
      field = value
      dispatchEvent(Event.VIDEO_SELECTED)
    }

  private val videoState: VideoState by lazy { getStateModel(VideoState::class.java) }
  private val trimSettings: TrimSettings by lazy { getStateModel(TrimSettings::class.java) }

  /**
   * The transaction hooks take the read lock, and writes go through the write lock.
   */
  private var videosValue: DataSourceArrayList<CompositionPart> by ValueImp(
      DataSourceArrayList(true),
      DataSourceArrayList::class.java,
      RevertStrategy.NONE,
      enableCopy = true,
      copyParameter = arrayOf(),
      null,
      beginTransaction = this::acquirePartListReadLock,
      commitTransaction = this::releasePartListReadLock,
      acquireWriteLock = this::acquirePartListWriteLock,
      releaseWriteLock = this::releasePartListWriteLock
                                                                               )


  /**
   * Returns true if the composition feature is licensed.
   */
  final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.COMPOSITION)

  override fun hasNonDefaults(): Boolean {
    val loadState = (getStateModel(LoadState::class.java) as LoadState)
    val source = loadState.videoSource

    videos.firstOrNull()?.let { posAtLoadSetting ->
      return videos.size > 1 || posAtLoadSetting.videoSource != source || posAtLoadSetting.isTrimmed
    }

    return false
  }

  /**
   * The fair lock hands out the lock in request order, so a waiting writer is not starved by a
   * stream of readers.
   */
  private val videoLock = ReentrantReadWriteLock(true)

  /**
   * This method will returns the [CompositionPart] at the [nanoTime] from the composition list.
   * If [loopAtEnd] is true the list will loop from the last item to this item.
   */
  fun getPartAtNanoTime(nanoTime: Long, indexOffset: Int = 0, loopAtEnd: Boolean = false,
                        absolutePosition: Boolean = false): CompositionPart? {
    return videoLock.read {
      val atTimeInternal = internalIndexAtNanoTime(nanoTime, indexOffset, loopAtEnd, absolutePosition)
      videos.getOrNull(atTimeInternal)
    }
  }

  /**
   * This method will returns the index at the [CompositionPart] at the [nanoTime] from the composition list.
   * If [loopAtEnd] is true the list will loop from the last item to this item.
   */
  fun getPartIndexAtNanoTime(nanoTime: Long, indexOffset: Int = 0, loopAtEnd: Boolean = false): Int {
    return videoLock.read {
      internalIndexAtNanoTime(nanoTime, indexOffset, loopAtEnd)
    }
  }

  private fun internalIndexAtNanoTime(nanoTime: Long, indexOffset: Int = 0, loopAtEnd: Boolean = false,
                                      absoluteTime: Boolean = false): Int {
    return videoLock.read {
      // Find the candidates of the start and the end index
      val trimStart = if (absoluteTime) 0L else trimSettings.startTimeInNanoseconds
      // A negative trim end means the window runs to the end of the composition. absoluteTime
      // ignores the trim window entirely.
      val trimEnd = (if (absoluteTime) -1L else trimSettings.endTimeInNanoseconds).takeIf { it >= 0 }
          ?: durationInNanoseconds
      // With looping, a time past the trim end wraps back into the window. With trimStart 2 s and
      // trimEnd 10 s, 12 s maps to (12 - 2) % 8 + 2 = 4 s.
      val nanoCorrected: Long = if (loopAtEnd) { // -Modulo operation-
        // This will loop at a trim end.
        // To do that, we calculate the modulo at the length of the trim to the zero of the trim.
        (nanoTime - trimStart) % (trimEnd - trimStart).butMin(1L) + trimStart
      } else {
        if (trimStart > nanoTime || trimEnd < nanoTime) {
          return -1 // This will allays returns nothing
        }
        nanoTime
      }

      var foundIndex = -1

      // Finds the index on the position
      var startIndex = -1
      var endIndex = -1
      videos.forEachIndexed { index, part ->
        if (part.globalEndInNanoseconds >= trimStart && startIndex == -1) {
          startIndex = index
        }
        if (part.globalStartInNanoseconds <= trimEnd) {
          endIndex = index
        }

        // This keeps the last part that starts at or before the time, so a time exactly on a
        // boundary belongs to the later part.
        if (part.globalStartInNanoseconds <= nanoCorrected) {
          foundIndex = index
        }
      }

      if (foundIndex < 0) {
        return -1
      }

      if (loopAtEnd) {
        // This is a modulo calculation in this item.
        val max = (endIndex - startIndex) + 1
        // Calculation of the found index + offset and modulo on the total amount of items in the list
        foundIndex =  (foundIndex + indexOffset - startIndex).floorMod(max.butMin(1)) + startIndex
      } else {
        // Without looping, an offset that leaves the trim window yields -1 in the range check
        // below.
        foundIndex +=  indexOffset
      }

      // Last check if the index the between start and end
      return if (startIndex <= foundIndex && endIndex >= foundIndex) foundIndex else -1
    }
  }

  private fun acquirePartListWriteLock() = videoLock.writeLock().lock()
  private fun releasePartListWriteLock() = videoLock.writeLock().unlock()
  fun acquirePartListReadLock() = videoLock.readLock().lock()
  fun releasePartListReadLock() = videoLock.readLock().unlock()

  /**
   * This is inline so the action may return from the caller. The read lock is released in finally
   * even then.
   */
  inline fun <T : Any> readVideoList(action: () -> T): T {
    acquirePartListReadLock()
    try {
      return action()
    } finally {
      releasePartListReadLock()
    }
  }

  /**
   * This method allows you to remove a part from the composition.
   */
  fun removeCompositionPart(videoPart: CompositionPart?) {
    videoPart ?: return

    videoLock.write {
      videosValue.remove(videoPart)
    }

    dispatchEvent(Event.VIDEO_REMOVED)
    dispatchEvent(Event.VIDEO_LIST_CHANGED)
    onUpdateVideoTime()
  }

  fun swapCompositionParts(index: Int, with: Int) {
    videoLock.write {
      if (index >= 0 // Check if indexSmall is outside of the list
          && with >= 0 // Check if indexLarge is outside of the list
          && index != with) {  // If the both indexes are the same do nothing
        videosValue.swap(index, with)
      }
    }

    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  fun swapCompositionParts(part: CompositionPart, with: CompositionPart) {
    videoLock.write {
      val index = videos.indexOf(part)
      val withIndex = videos.indexOf(with)
      if (index >= 0           // Check if index is outside of the list
          && withIndex >= 0) { // Check if withIndex is outside of the list
        if (index != withIndex) {  // If the both indexes are the same do nothing
          videosValue.swap(index, withIndex)
        }
      }
    }

    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * This method allows you to move a part of the composition.
   */
  fun moveCompositionParts(part: CompositionPart, moveTo: Int) {
    videoLock.write {
      // moveTo is an index in the list after the part has been removed.
      videosValue.remove(part)
      videosValue.add(moveTo, part)
    }

    dispatchEvent(Event.VIDEO_LIST_CHANGED)
  }

  /**
   * Trim bounds are on the global timeline, which shifts whenever parts or trims change. They are
   * therefore reset to the full range, where an end of -1 means the end of the composition.
   */
  private fun onUpdateVideoTime() {
    videoState.durationInNanoseconds = videos.lastOrNull()?.globalEndInNanoseconds?.minus(1) ?: 1

    trimSettings.startTimeInNanoseconds = 0
    trimSettings.endTimeInNanoseconds = -1

    dispatchEvent(Event.VIDEO_TIME_CHANGED)
  }

  override fun onCreate() {
    super.onCreate()
    val videoSource = (getStateModel(LoadState::class.java) as LoadState).videoSource
    // This seeds the list with the loaded video when nothing was restored, so a single-source edit
    // still has one part.
    if (videoSource != null
        && videoSource.sourceType != VideoSource.SOURCE_TYPE.EMPTY
        && videosValue.size == 0) {
      videosValue.add(CompositionPart(VideoPart(videoSource)))
    }
    // Only the VideoPart is parcelled, so the weak settings reference must be set again after
    // restore. Otherwise the prev/next getters return null and trim changes notify nothing.
    videosValue.forEach {
      it.settings = this
    }

    videoState.durationInNanoseconds = videos.lastOrNull()?.globalEndInNanoseconds ?: -1
  }


  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<VideoCompositionSettings> {
      override fun createFromParcel(source: Parcel): VideoCompositionSettings {
        return VideoCompositionSettings(source)
      }

      override fun newArray(size: Int): Array<VideoCompositionSettings?> {
        return arrayOfNulls(size)
      }
    }
  }
}
