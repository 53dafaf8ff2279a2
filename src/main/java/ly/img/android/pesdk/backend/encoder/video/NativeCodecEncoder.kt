/*
 * Takes input for a MediaCodec encoder and writes its output into a NativeMediaMuxer, or in copy
 * mode writes already-encoded samples from a MediaSource straight into the muxer. Construction
 * registers the encoder with the muxer. start() starts the codec and a background thread running
 * drainEncoder, which adds a muxer track on the output-format change, waits for the muxer to start
 * and writes each encoded buffer. decodeSource and decodeSourceFrame pull raw source data into the
 * codec with timestamps shifted by startAtNanosecond, while startCopyMode plus copySourceSample
 * serve copy mode. stop() ends the thread and releases the codec, and hotChangeCodec swaps codecs
 * through stop() and start().
 */
package ly.img.android.pesdk.backend.encoder.video

import android.annotation.TargetApi
import android.media.MediaCodec
import android.util.Log

import java.nio.ByteBuffer

import ly.img.android.pesdk.backend.decoder.MediaSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Helper for [NativeMediaMuxer]
 *
 * It makes it easy to encode a audio/video [MediaCodec] and add them to a [NativeMediaMuxer].
 * It can also be used in **Copy Mode** to directly copy the encoded data from a provided [MediaSource] to the muxer.
 *
 * @param muxer The muxer to connect with
 * @param codec The encoding media codec
 * @param startAtNanosecond from which nanosecond the encoding starts
 * @param endAtNanosecond until which nanosecond the encoding continue
 * @param copySource the source of this encoder
 */
class NativeCodecEncoder(
    private val muxer: NativeMediaMuxer,
    private var codec: MediaCodec,
    private var startAtNanosecond: Long = 0,
    private var endAtNanosecond: Long = Long.MAX_VALUE,
    private val copySource: MediaSource? = null
) : CodecEncoder {
    companion object {
        private const val DEBUG = false
        /**
         * A zero timeout makes dequeueOutputBuffer return at once, so the drain loop polls.
         */
        private const val TIMEOUT_IN_MICROSECONDS = 0L
        /**
         * Used by copySourceSample to skip source samples until the first key frame.
         */
        private val BUFFER_FLAG_KEY_FRAME = 1 // MediaCodec.BUFFER_FLAG_KEY_FRAME = 1
    }

    /**
     * Set by stop(). The drain loop only exits on an INFO_TRY_AGAIN_LATER poll while this is true,
     * so output the codec still holds is written first.
     */
    private var encoderAskToStop = false
    /**
     * Once true, the drain loop ends, copySourceSample returns -1 and decodeSourceFrame returns
     * false.
     */
    private var endOfStreamIsFlushed = false
    /**
     * Created on the first copySourceSample call. While it is null, the next copied sample must be
     * a key frame.
     */
    private var sampleBuffer: ByteBuffer? = null
    /**
     * Stays -1 until muxer.addTrack runs, either on an output-format change or in startCopyMode.
     */
    private var trackIndex = -1
    private var bufferInfo = MediaCodec.BufferInfo()
    private var encoderOutputBuffers = OutputBufferCompat(codec)
    /**
     * Input buffers are only fetched when decodeSourceFrame first needs one. hotChangeCodec
     * replaces this with a new lazy value bound to the new codec.
     */
    private var encoderInputBuffersLazy = lazy { InputBufferCompat(codec) }
    private val encoderInputBuffers: InputBufferCompat get() = encoderInputBuffersLazy.value
    /**
     * Time of the last drained output, rounded up to the end of its microsecond. For example, 1500
     * us gives 1500999 ns, which copySourceSample divides back to 1500 us.
     */
    private var encodedPresentationTimeInNanoseconds = -1L

    private val terminableThread = SingletonReference {
        TerminableThread("Encoder ${System.nanoTime()}") { drainEncoder(it) }
    }

    init {
        // The muxer learns of every encoder as soon as it is constructed.
        muxer.addEncoder(this)
    }

    private fun drainEncoder(loop: TerminableLoop) {
        while (loop.isAlive && !endOfStreamIsFlushed) {
            // Before a track exists, polling continues so that the format-change result can
            // arrive. After that, output is held until the muxer has started.
            if (!muxer.muxerStarted && trackIndex != -1) {
                Thread.sleep(1) // wait for the muxer to start first.
                continue
            }

            when (val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)) {
                in 0..Int.MAX_VALUE -> {
                    val encodedData = encoderOutputBuffers[index]
                        ?: throw RuntimeException("EncoderOutputBuffer $index was null.")

                    encodedPresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 + 999 // ceil value

                    // codec config buffers and empty buffers are not written to the muxer
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && bufferInfo.size != 0) {
                        // Narrows the buffer to the valid encoded bytes before they are written.
                        encodedData.position(bufferInfo.offset)
                        encodedData.limit(bufferInfo.offset + bufferInfo.size)
                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
                    }

                    // false means the buffer is handed back to the codec without rendering.
                    codec.releaseOutputBuffer(index, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        endOfStreamIsFlushed = true
                    }
                }
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                    // Re-reads the codec's output buffer array after the codec reports it changed.
                    encoderOutputBuffers.refresh()
                }
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    trackIndex = muxer.addTrack(codec.outputFormat)
                }
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (encoderAskToStop) {
                        loop.isAlive = false
                    }
                }
                else -> {
                    Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $index")
                }
            }
        }
    }

    private fun release() {
        codec.stop()
        codec.release()
    }

    @TargetApi(18)
    fun copySourceSample(
        mediaTime: Long = Long.MAX_VALUE
    ): Long {
        // Returns -1 with no copy source or after end of stream, and 0 while the muxer has not
        // started, so the caller can retry.
        copySource ?: return -1
        if (!muxer.muxerStarted) {
            return 0
        }
        if (endOfStreamIsFlushed) {
            return -1
        }
        var needBehind = false
        val needKey = this.sampleBuffer == null
        val sampleBuffer = this.sampleBuffer ?: copySource.createSampleBuffer().also { this.sampleBuffer = it }
        val encodedTimeUs = encodedPresentationTimeInNanoseconds / 1000
        val bufferInfo = bufferInfo

        // Skips samples older than the last encoded time unless they carry end of stream, and on
        // the first call skips to a key frame. For example, with encodedTimeUs 2000, a sample at
        // 1900 is skipped and one at 2033 is kept.
        do {
            copySource.pullNextSampleData(sampleBuffer, bufferInfo)
        } while (
            (bufferInfo.presentationTimeUs < encodedTimeUs && bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0)
            || (needKey && bufferInfo.flags and BUFFER_FLAG_KEY_FRAME == 0)
        )

        val presentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000
        // A sample before mediaTime returns its time so the caller can keep copying. Otherwise the
        // sample is flagged as end of stream and becomes the last one. For example, with mediaTime
        // 5e9 ns, a sample at 4.9e9 ns returns 4.9e9.
        if (presentationTimeInNanoseconds < mediaTime && bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
            needBehind = true
        } else {
            bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
            endOfStreamIsFlushed = true
        }

        try {
            muxer.writeSampleData(trackIndex, sampleBuffer, bufferInfo)
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
        return if (needBehind) presentationTimeInNanoseconds else -1
    }

    @TargetApi(18)
    fun decodeSourceFrame(
        nanosecondsUntil: Long = Long.MAX_VALUE,
        endOfStreamIfNull: Boolean = false
    ): Boolean {
        if(endOfStreamIsFlushed){
            return false
        }
        var success = false
        var presentationTimeInNanoseconds = Long.MAX_VALUE
        copySource?.let { source ->
            val notEndOfStream = source.pullNextRawData { sourceInfo, rawData ->
                try {
                    // Waits up to 0.5 s for an input buffer. If none is free, this chunk is not
                    // queued.
                    val index = this.codec.dequeueInputBuffer(500_000L)
                    if (index >= 0) {
                        val inputBuffer = encoderInputBuffers[index]
                        if (inputBuffer != null) {
                            inputBuffer.clear()
                            inputBuffer.put(rawData)
                            val presentationTimeStampInMicroseconds = sourceInfo.presentationTimeUs
                            // Example: with startAtNanosecond 2e9 and a sample at 2,500,000 us,
                            // the queued time is 500,000 us and presentationTimeInNanoseconds is
                            // 5e8.
                            val presentationTimeStampMicrosecondsOffset =
                                presentationTimeStampInMicroseconds - startAtNanosecond / 1000
                            presentationTimeInNanoseconds =
                                presentationTimeStampInMicroseconds * 1000 - startAtNanosecond
                            // Source data before the start point is not queued.
                            if (presentationTimeStampMicrosecondsOffset >= 0) {
                                // The end limit is compared against absolute source time, not the
                                // shifted time.
                                if (presentationTimeStampInMicroseconds * 1000 >= endAtNanosecond) {
                                    sourceInfo.flags =
                                        sourceInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                }

                                codec.queueInputBuffer(
                                    index, 0, rawData.size,
                                    presentationTimeStampMicrosecondsOffset, sourceInfo.flags
                                )
                            }
                        }
                    }
                } catch (exception: Exception) {
                }
            }
            // If nothing was queued, presentationTimeInNanoseconds stays Long.MAX_VALUE, so the
            // result is false.
            if (notEndOfStream && presentationTimeInNanoseconds < nanosecondsUntil) {
                success = true
            }
            // When requested, a false result also tells the codec that input has ended.
            if (endOfStreamIfNull) {
                if (!success) {
                    this.codec.signalEndOfInputStream()
                }
            }
        }
        return success
    }

    fun hotChangeCodec(codec: MediaCodec) {
        // The old codec is stopped and released before the fields are pointed at the new one.
        stop()
        this.codec = codec
        encoderOutputBuffers = OutputBufferCompat(codec)
        encoderInputBuffersLazy = lazy { InputBufferCompat(codec) }
        start()
    }

    fun signalEndOfInputStream() {
        if (!endOfStreamIsFlushed) {
            try {
                this.codec.signalEndOfInputStream()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun start() {
        // Cleared so that a restarted drain loop does not exit on its first empty poll.
        encoderAskToStop = false
        codec.start()
        terminableThread.value.start()
    }

    fun startCopyMode() {
        try {
            // The track is added only once, using the copy source's own format.
            if (trackIndex < 0) {
                trackIndex = muxer.addTrack(copySource!!.format)
            }
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
    }

    fun stop() {
        if (terminableThread.exists()) {
            encoderAskToStop = true
            // The codec is stopped and released while the thread is being disposed.
            terminableThread.destroy { it.terminateSync(false); release() }
        }
    }

    /**
     * Send all data of this encoder until nanoseconds or end of stream
     *
     * @param nanoseconds the nanoseconds limit or [Long.MAX_VALUE]
     * @param continues set it to true, to signal the end of the input stream once the source is exhausted
     */
    fun decodeSource(nanoseconds: Long, continues: Boolean = false) {
        // Repeats until the source is exhausted or a frame reaches the limit.
        while (decodeSourceFrame(nanoseconds, continues)) {
            // do nothing
        }
    }
}
