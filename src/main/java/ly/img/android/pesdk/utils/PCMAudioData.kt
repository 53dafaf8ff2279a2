/*
 * Decodes audio from an AudioSource into a time-keyed cache of short buffers and resamples it on
 * demand into caller buffers at any requested nanosecond offset. readData first calls fillBuffer,
 * which asks Buffer.hasBufferedUntil how far contiguous data already reaches, then, under
 * sourceLock, seeks the source if needed and pulls decoded chunks, storing each as a BufferEntry
 * keyed by its presentation time. get16BitSamples then maps every output frame to a time and
 * interpolates channel values from the entry covering it, writing zeros where none does. A fair
 * read-write lock guards the cache, a separate fair lock serializes decoder use, and evicted
 * entries are pooled so their arrays can be offered back to the decoder.
 */
package ly.img.android.pesdk.utils

import android.util.Log
import ly.img.android.pesdk.audio.AudioSampleInterpolator
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.floorValue
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.math.ceil
import kotlin.math.roundToLong

class PCMAudioData(source: AudioSource) : Releasable {
  var source: AudioSource = source
  /**
   * Checked once at construction; when false the cache gets zero channels and readData only ever
   * produces silence.
   */
  private val validSource = source.hasValidAudio()

  private val data = Buffer(if (validSource) this.source.channelCount else 0)

  private val sourceLock = ReentrantLock(true)
  private var bufferLock: ReentrantReadWriteLock = ReentrantReadWriteLock(true)

  class Buffer(
    var channelCount: Int,
    private val sampleBufferCount: Long = 50L
  ) {
    private var latestSampleRate: Int = 0
    private var latestChannelCount: Int = 0

    private var takeBuffer: BufferEntry? = null
    private val treeMap = TreeMap<Long, BufferEntry>()
    private val bufferPool = LinkedList<BufferEntry>()

    // Scratch row for one frame, sized by the channel count fixed at construction.
    private val channelBuffer = ShortArray(this.channelCount) { 0.toShort() }

    // Checks the last-used entry first, since consecutive frames usually fall in the same chunk,
    // and only then looks up the map; takeBuffer is updated even when the found entry does not
    // contain the time.
    private fun take(n: Double, values: ShortArray): Boolean {
      // Rounds up to a whole nanosecond key, e.g. 1000.4 becomes 1001.
      val ceilN = ceil(n).toLong()
      val firstFound = takeBuffer?.takeIf { it.timeRange.contains(ceilN) }
      val buffer: BufferEntry? = firstFound ?: run explicitNulls@{
        val find = floorValue(treeMap, ceilN)
        val timeRange = find?.timeRange
        if (timeRange != null) {
          takeBuffer = find
          if (timeRange.contains(ceilN)) {
            return@explicitNulls find
          }
        }
        null
      }

      return if (buffer != null) {
        buffer.get(n, values)
        true
      } else {
        false
      }
    }

    fun add(buffer: ShortArray, entry: BufferEntry? = null, sampleRate: Int, channelCount: Int, time: Long) {
      // Pooled arrays have the old format's layout, so the pool is dropped whenever the sample
      // rate or channel count changes.
      if (this.latestSampleRate != sampleRate || this.latestChannelCount != channelCount) {
        bufferPool.clear()
        this.latestSampleRate = sampleRate
        this.latestChannelCount = channelCount
      }
      var bufferEntry: BufferEntry? = entry
      // An entry is reused only when the decoder filled that same array instance; the
      // interpolators are then reloaded and the entry is moved to the new time.
      if (bufferEntry == null || bufferEntry.buffer !== buffer) {
        bufferEntry = BufferEntry(buffer, sampleRate, channelCount, time)
      } else {
        bufferEntry.reloadData()
        bufferEntry.startTimeInNano = time
      }

      // Remove the old buffer
      while (treeMap.size > sampleBufferCount) {
        ((treeMap.lastEntry()?.takeIf { it.value.timeRange.first > bufferEntry.timeRange.last }
          ?: treeMap.firstEntry())?.key)?.let {
          // Prefers evicting the latest entry when it lies entirely after the new chunk, for
          // example after seeking backwards, and otherwise evicts the oldest; the loop runs before
          // insertion, so the map can reach sampleBufferCount + 1 entries.
          treeMap.remove(it)?.let {
            bufferPool.add(it)
          }
        }
      }

      // A chunk with an equal start time replaces the existing one.
      treeMap[time] = bufferEntry
    }

    fun get16BitSamples(buffer: ShortArray, offsetInNanoSec: Long, sampleRate: Int, channelCount: Int): Int {
      val length = channelCount.butMax(this.channelCount)
      val samplesPerChannel = buffer.size / length

      val endInNanoSec = offsetInNanoSec + bufferTimeInNanoseconds(buffer, sampleRate, channelCount)

      for (pos in 0 until samplesPerChannel) {
        // Frames are spread linearly over the buffer's duration, e.g. 2048 frames over 46,440,000
        // ns put frame 1024 at offset + 23,220,000.
        val nanoTimeInNanoSec = MathUtils.mapRange(pos.toDouble(), 0.0, samplesPerChannel.toDouble(), offsetInNanoSec.toDouble(), endInNanoSec.toDouble())
        if (!take(nanoTimeInNanoSec, channelBuffer)) {
          // A frame with no covering entry becomes silence rather than keeping the previous
          // frame's values.
          channelBuffer.fill(0)
        }

        val basePos = (pos * length)
        for (ch in 0 until length) {
          buffer[basePos + ch] = channelBuffer[ch]
        }
      }

      // Index of the last frame written, e.g. 2047 for 2048 frames.
      return samplesPerChannel - 1
    }

    /**
     * Returns until when the requested data is buffered. If data is not buffered it return 0.
     */
    fun hasBufferedUntil(start: Long, end: Long): Long {
      // Returns 0 when there is no entry for start, or when the found entry begins after it.
      val lastMin: BufferEntry? = floorValue(treeMap, start)
      var lastOutMax = 0L
      lastMin?.let {
        if (it.timeRange.first > start) {
          return 0L
        }

        lastOutMax = it.timeRange.last
        var minValue = it
        // Chains entries while each next one begins no later than one nanosecond after the
        // previous end; e.g. [0,99], [100,199], [250,299] with start 10 yields 199.
        while (lastOutMax < end) {
          val key = lastOutMax + 1
          val nextMax: BufferEntry?
          nextMax = floorValue(treeMap, key)

          if (nextMax == minValue || nextMax == null) {
            break
          }

          val startTimeInNano = nextMax.timeRange.first
          if (lastOutMax < startTimeInNano - 1) {
            break
          }

          minValue = nextMax
          lastOutMax = nextMax.timeRange.last
        }
      }

      return lastOutMax
    }

    // Each read removes and returns the most recently pooled entry, or null when the pool is
    // empty.
    val freeBuffer: BufferEntry?
      get() = bufferPool.pollLast()

    fun clear() {
      // The pool is left untouched, so later decoding can still reuse its arrays.
      treeMap.clear()
    }
  }


  /**
   * One decoded chunk of interleaved samples covering the half-open range from startTimeInNano to
   * lastTimeInNano.
   */
  class BufferEntry(
    val buffer: ShortArray,
    val sampleRate: Int,
    val channelCount: Int,
    startTimeInNano: Long
  ) {
    /**
     * Number of frames, i.e. samples per channel.
     */
    private val sampleSize = buffer.size / channelCount
    val monotonic = FloatArray(sampleSize)

    val bytes = buffer.size * 2

    var lastTimeInNano = startTimeInNano + bufferTimeInNanoseconds(buffer, sampleRate, channelCount)
      private set

    var timeRange = startTimeInNano until lastTimeInNano
      private set

    var startTimeInNano: Long = startTimeInNano
      set(value) {
        field = value

        // Recomputing here keeps the range consistent when add moves a reused entry to a new time.
        lastTimeInNano = value + bufferTimeInNanoseconds(buffer, sampleRate, channelCount)
        timeRange = value until lastTimeInNano
      }

    /**
     * One interpolator per channel, each reading its own channel, strided, from the shared
     * interleaved array.
     */
    private val splineInterpolator: Array<AudioSampleInterpolator> = Array(channelCount) { ch ->
      AudioSampleInterpolator(this.buffer, ch, this.channelCount, monotonic)
    }

    /**
     * Placed after the interpolator array because initializers run in order and reloadData uses
     * it.
     */
    init {
      reloadData()
    }


    /**
     * @param time in nano Seconds
     */
    fun get(time: Double, channels: ShortArray) {
      // Converts absolute time to a fractional frame index, e.g. start 0, end 46,440,000, 2048
      // frames, time 23,220,000 gives 1024.0.
      val floatTime = MathUtils.mapRange(time, startTimeInNano.toDouble(), lastTimeInNano.toDouble(), 0.0, sampleSize.toDouble())
      val length = channels.size
      for (channelId in 0 until length) {
        val value = splineInterpolator[channelId].interpolate(floatTime.toFloat())
        channels[channelId] = value
      }
    }

    /**
     * Needed after the decoder refills the same array in place.
     */
    fun reloadData() {
      splineInterpolator.forEach { it.reloadData() }
    }

  }


  fun fillBuffer(offsetInNanoSec: Long, endInNanoSec: Long) {
    val hasBufferedUntil = bufferLock.read {
      data.hasBufferedUntil(offsetInNanoSec, endInNanoSec)
    }

    // The first time not yet buffered, never below the requested offset; an empty cache yields the
    // offset itself.
    val nextOutMin = (hasBufferedUntil + 1).butMin(offsetInNanoSec)

    if (nextOutMin < endInNanoSec) {
      sourceLock.withLock {
        val nextPullTimeInNano = source.nextPullTimeInNano
        // Seeks when the needed time lies before the decoder position, or over two seconds ahead
        // of it while still inside the duration.
        if (
          nextOutMin < nextPullTimeInNano ||
          nextOutMin > nextPullTimeInNano + 2 * ONE_SECONDS_IN_NANOSECOND && source.durationInNanoseconds > nextOutMin
        ) {
          // Lands one second early, clamped at zero, e.g. needing 10 s from a decoder at 3 s seeks
          // to 9 s.
          source.seekTo(convert(nextOutMin - ONE_SECONDS_IN_NANOSECOND, TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS).butMin(0L))
        }

        var sampleInserted: Boolean

        do {
          sampleInserted = true
          val freeBuffer = bufferLock.read {
            data.freeBuffer
          }
          // A stopped decoder is replaced with a fresh one built from the old source.
          if (!source.isDecoderRunning) {
            source.release()
            source = AudioSource.create(source)
            Log.w("PCMAudioData", "Recreate lost AudioSource")
          }

          val pullNextShortData = source.pullNextShortData(
            offsetInMicroSec = convert(offsetInNanoSec - ONE_SECONDS_IN_NANOSECOND, TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS),
            shortArray = freeBuffer?.buffer
          ) { rawInfo, rawData ->
            val audioChannels = source.channelCount
            val audioSampleRate = source.sampleRate
            val time = convert(rawInfo.presentationTimeUs, TimeUnit.MICROSECONDS, TimeUnit.NANOSECONDS)
            // Pulling stops once the decoder has advanced to or past the requested end.
            sampleInserted = source.nextPullTimeInNano < endInNanoSec

            // The write lock is held only for the insertion, so readers are blocked briefly.
            bufferLock.write {
              data.add(buffer = rawData, entry = freeBuffer, sampleRate = audioSampleRate, channelCount = audioChannels, time = time)
            }
          }

        } while (pullNextShortData && sampleInserted)
      }
    }
  }

  /**
   * Returns the end time so the caller can use it as the next read offset; any exception yields
   * silence.
   */
  fun readData(buffer: ShortArray, offsetInNanoSec: Long, sampleRate: Int, channelCount: Int): Long {
    val endInNanoSec = offsetInNanoSec + bufferTimeInNanoseconds(buffer, sampleRate, channelCount)

    if (validSource) {
      try {
        fillBuffer(offsetInNanoSec, endInNanoSec)

        bufferLock.read {
          data.get16BitSamples(buffer, offsetInNanoSec, sampleRate, channelCount)
        }
      } catch (e: Exception) {
        buffer.fill(0)
      }
    } else {
      buffer.fill(0)
    }

    return endInNanoSec
  }

  override fun release() {
    sourceLock.withLock {
      source.release()
    }

    bufferLock.write {
      data.clear()
    }
  }

  fun seek(timeInNano: Long) {
    // Takes sourceLock before bufferLock, the same nesting fillBuffer uses.
    sourceLock.withLock {
      bufferLock.write {
        source.seekTo(convert(timeInNano, TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS))
        data.clear()
      }
    }
  }

  companion object {
    const val ONE_SECONDS_IN_NANOSECOND = 1_000_000_000L
    const val ONE_SECONDS_IN_MICROSECOND = 1_000_000L

    fun bufferTimeInNanoseconds(buffer: ShortArray, sampleRate: Int, channelCount: Int): Long {
      return bufferTimeInNanoseconds(buffer.size, sampleRate, channelCount)
    }

    fun bufferTimeInNanoseconds(bufferSize: Int, sampleRate: Int, channelCount: Int): Long {
      // Rounded to whole microseconds, e.g. 4096 shorts at 44100 Hz stereo gives 46,439.9 µs,
      // which becomes 46,440,000 ns.
      return (ONE_SECONDS_IN_MICROSECOND.toDouble() * bufferSize / (sampleRate * channelCount)).roundToLong() * 1000
    }
  }
}
