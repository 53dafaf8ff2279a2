/*
 * Decodes a video source onto this surface texture on a background thread, and can feed an audio
 * track from a second thread. Frames are paced either against a clock (stream mode) or by explicit
 * requests (frame-by-frame mode). Control methods never touch the decoder directly. They publish a
 * modified copy of DecoderState through setVideoState and wake the video thread, which reads that
 * state on every pass, performs pending seeks, pulls a frame, waits until it is due, then applies
 * one-shot pause/play flags. Frame-by-frame callers block in waitForNextFrame until the decoder
 * thread sets isFrameRendered. seekLock serializes seeks, pause/play and audio buffer filling
 * between the threads.
 */
package ly.img.android.opengl.textures

import android.annotation.TargetApi
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.os.Build
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Also registers itself as the SurfaceTexture frame listener in onAttach, so each decoded frame
 * reaching the surface triggers onUpdate.
 */
open class VideoTexture(width: Int = 1, height: Int = 1) : SurfaceTextureBase(width, height), SurfaceTexture.OnFrameAvailableListener {

    companion object {
        /**
         * Nanoseconds per second; frameTimeInNanoseconds divides it by the frame rate, e.g.
         * 1_000_000_000 / 30 = 33_333_333 ns.
         */
        const val ONE_SECOND_IN_NANO = 1000 * 1000 * 1000
        const val PAUSE_WAIT = 30L
        /**
         * Default for DecoderState.waitTime, passed to Thread.sleep (milliseconds) when the
         * decoder loop has nothing to decode.
         */
        const val SEEK_WAIT = 30L
        const val TAG = "PESDK-Video-Decoder"
    }

    /**
     * Fair lock making "set isFrameRequested" and "decide to sleep because no request" mutually
     * exclusive, so a request cannot slip in between the check and the sleep.
     */
    private val waitForFrameLock = ReentrantLock(true)


    /**
     * Set by the decoder thread after delivering a frame in frame-by-frame mode or on reaching the
     * end; waitForNextFrame blocks on it.
     */
    private val isFrameRendered = AtomicSleep(false)

    /**
     * Raised by requestFrame and wakeUpThreadWhenNeeded, consumed with compareAndSet by
     * videoFrameIsRepresentativeYet in frame-by-frame mode.
     */
    private val isFrameRequested = AtomicBoolean(false)

    private val videoDecoderRunnable = VideoDecoderRunnable()

    private val audioDecoderRunnable = AudioDecoderRunnable()

    private var currentVideoDecoderThread: TerminableThread? = null
    private var currentAudioDecoderThread: TerminableThread? = null

    /**
     * One-shot flags; the decoder loop consumes each with getAndSet, so several calls between two
     * passes act once.
     */
    private var shouldPause = AtomicBoolean(false)
    private var shouldPlay = AtomicBoolean(false)

    /**
     * Base for the wall-clock fallback in getCurrentTimeInNanoseconds: current time is
     * System.nanoTime() minus this.
     */
    private var startTime = System.nanoTime()
    private var shouldPlayAudio = false

    /**
     * Only accepts true when an audio source exists; otherwise it is forced to false. Changing it
     * also drives decodeAudio, which can start the audio thread.
     */
    var playAudio = false
        set(value) {
            if (audioSource != null) {
                field = value
                decodeAudio = value
                shouldPlayAudio = value
            }else {
                field = false
            }
        }

    /**
     * Nanosecond time of the last buffer pulled by the decoder, or -1 when the pull delivered no
     * buffer.
     */
    var nextPresentationTimeInNanoseconds = 0L
    open val presentationTimeInNanoseconds: Long get() = videoDecoderState.presentationTime

    /**
     * Snapshot of playback mode and time window shared between control calls and the decoder
     * thread; instances are pooled and copied rather than edited in place by control calls.
     */
    private class DecoderState : Recyclable {

        override var alsoRecyclable: Recyclable? = null
        var looping: Boolean = true
        var seekTime: Long = -1L

        var waitTime: Long = SEEK_WAIT

        var startTime: Long = 0L
        var isSeeking: Boolean = false
        var isAStream: Boolean = true
        var isAFrozenFrame: Boolean = false
        var minFrameTime: Long = 0L
        var maxFrameTime: Long = 0L
        var presentationTime: Long = 0L
        var isKeyFrame: Boolean = false

        /**
         * Where the decoder should aim: the seek time while frozen or seeking, else the window
         * start; e.g. seeking with seekTime 5 s yields 5 s even if minFrameTime is 2 s.
         */
        val targetTime: Long
            get() = when {
                isAFrozenFrame -> seekTime
                isSeeking -> seekTime
                else -> minFrameTime
            }

        /**
         * Upper bound handed to pullNextFrame; 0 while frozen or seeking, otherwise maxFrameTime.
         */
        val playbackLimit: Long
            get() = if (!isAFrozenFrame && !isSeeking) maxFrameTime
            else 0L

        /**
         * Pool of up to 5 recycled DecoderState instances created with the no-arg constructor.
         */
        companion object : Recycler<DecoderState>(
                5,
                /* The recyclers Factory */
                ::DecoderState
        ) {
            /* Keep this Method sync with your fields! */
            fun obtainCopy(decoderState: DecoderState): DecoderState {
                val decoderStateNew = obtain()
                decoderStateNew.copyFrom(decoderState)
                return decoderStateNew
            }
        }


        /**
         * Copies every playback field used by the decoder; alsoRecyclable is not copied, so a copy
         * starts with its own link.
         */
        fun copyFrom(decoderState: DecoderState) {
            looping = decoderState.looping
            isKeyFrame = decoderState.isKeyFrame
            isSeeking = decoderState.isSeeking
            isAStream = decoderState.isAStream
            seekTime = decoderState.seekTime
            waitTime = decoderState.waitTime
            startTime = decoderState.startTime
            isAFrozenFrame = decoderState.isAFrozenFrame
            minFrameTime = decoderState.minFrameTime
            maxFrameTime = decoderState.maxFrameTime
            presentationTime = decoderState.presentationTime
        }

        override fun onRecycle() {
            super.onRecycle()
        }

        override fun recycle() {
            DecoderState.recycle(this)
        }
    }

    /**
     * Replaced as a whole by setVideoState. The decoder thread reads the reference once per pass
     * and writes seekTime, presentationTime and isKeyFrame into that snapshot.
     */
    private var videoDecoderState = DecoderState()

    /**
     * Turning it on while no audio thread will stay running starts a new "audio decoder" thread;
     * the audio runnable exits by itself once this is false.
     */
    private var decodeAudio = false
        set(value) {
            if (value && !field && !isAudioDecoderRunning) {
                currentAudioDecoderThread = TerminableThread("audio decoder", audioDecoderRunnable).also {
                    it.start()
                }
            }
            if (!value && !field) {
                currentAudioDecoderThread?.terminateAsync()
                currentAudioDecoderThread = null
            }
            field = value
        }

    /**
     * Continuous playback from time 0 with audio output off; starts the decoder thread if none is
     * running.
     */
    open fun startStreamMode() {
        setVideoState {
            it.isSeeking = false
            it.isAStream = true
            it.seekTime = 0L
            it.waitTime = SEEK_WAIT
            it.isAFrozenFrame = false
        }
        decodeAudio = false
        audioSource?.setPlayAsOutput(decodeAudio)
        startDecoding()
    }

    /**
     * Unfreezes the current position, marks frames as available and raises a frame request before
     * making sure the decoder runs.
     */
    open fun startVideo() {
        setVideoState {
            it.waitTime = SEEK_WAIT
            it.isSeeking = false
            it.isAFrozenFrame = false
        }
        nextFrameAvailable = true
        requestFrame()
        startDecoding()
    }

    /**
     * Freezes on the current presentation time; the decoder then idles, sleeping waitTime per pass
     * unless a seek is pending.
     */
    open fun stopVideo() {
        if (videoSource != null ) {
            setVideoState {
                it.waitTime = SEEK_WAIT
                it.isAFrozenFrame = true
            }
        }
    }


    /**
     * Positions frame-by-frame decoding at time. startTime is what videoFrameIsRepresentativeYet
     * compares against to decide whether a frame must wait for an explicit request.
     */
    open fun startFrameByFrameMode(time: Long) {
        setVideoState {
            it.isAStream = false
            it.seekTime = time
            it.startTime = time
            it.presentationTime = time
            it.isAFrozenFrame = false
        }

        decodeAudio = false
        audioSource?.setPlayAsOutput(decodeAudio)

        // Without an attached texture there is no surface yet; onAttach starts decoding later.
        if (isAttached) {
            startDecoding()
        }
    }

    private fun frameTimeInNanoseconds(): Long = ONE_SECOND_IN_NANO.toLong() / videoSource!!.frameRate
    val maxFrameTimeInNanoseconds get() = videoDecoderState.maxFrameTime

    fun setMaxFrameTimeInNanoseconds(time: Long) {
        setVideoState {
            it.maxFrameTime = time
        }
    }

    val minFrameTimeInNanoseconds get() = videoDecoderState.minFrameTime
    fun setMinFrameTimeInNanoseconds(time: Long) {
        setVideoState {
            it.minFrameTime = time
        }
    }

    val isFrameByFrameMode get() = !videoDecoderState.isAStream

    val isKeyFrame get() = videoDecoderState.isKeyFrame

    val rotation get() = videoSource?.rotation ?: 0

    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null

    /**
     * Raises the request flag and wakes a sleeping decoder thread under waitForFrameLock, pairing
     * with waitForFrameRequest.
     */
    @Synchronized
    private fun requestFrame() {
        waitForFrameLock.withLock {
            this.isFrameRequested.set(true)
            currentVideoDecoderThread?.awakeIfSleeping()
        }
    }

    /**
     * Ends seek dragging; the next decoder pass clears seekTime after using it.
     */
    open fun seekStop() {
        setVideoState {
            it.isSeeking = false
        }
    }

    /**
     * While isSeeking is set the decoder keeps seekTime, so each pass re-seeks to the latest value
     * given to seekTo.
     */
    open fun seekStart() {
        setVideoState {
            it.waitTime = SEEK_WAIT
            it.isSeeking = true
        }
    }

    /**
     * Stored in nanoseconds; the decoder converts it to microseconds for the extractor seek.
     */
    open fun seekTo(seekTimeNanos: Long) {
        setVideoState {
            it.seekTime = seekTimeNanos
        }
        nextFrameAvailable = true
    }

    /**
     * Sets the playback window in nanoseconds; minFrameTime is the loop restart point and
     * maxFrameTime the playback limit.
     */
    fun setTimeRageInNano(min: Long, max: Long) {
        setVideoState {
            it.minFrameTime = min
            it.maxFrameTime = max
        }
    }

    /**
     * Stops any running decoders synchronously before swapping sources. A missing audio track or a
     * failure creating AudioSource leaves audioSource null, which also forces playAudio to false.
     */
    open fun setSource(videoSource: VideoSource, withAudio: Boolean = true) {
        stopVideoAndAudioDecoding(true)
        this.videoSource = videoSource
        audioSource = try {
            AudioSource.create(videoSource).apply {
                setPlayAsOutput(withAudio)
            }.takeIf { it.hasAudio() }
        } catch (e: Exception) {
            null
        }
        playAudio = withAudio && audioSource != null
        if (isAttached) {
            startDecoding()
        }
    }

    /**
     * Releases both sources without stopping decoder threads.
     */
    open fun releaseSource() {
        audioSource?.release()
        audioSource = null
        videoSource?.release()
        videoSource = null
    }

    /**
     * blocking waits for both threads to end and releases the sources here; otherwise each source
     * is released in its thread's termination callback. nextFrameAvailable is cleared under
     * seekLock so loops exit, then set true again for the next session, and the state is replaced
     * by a pooled instance.
     */
    open fun stopVideoAndAudioDecoding(blocking: Boolean = false) {
        seekLock.withLock {
            nextFrameAvailable = false
        }
        isFrameRendered.set(false)
        if (blocking) {
            currentVideoDecoderThread?.terminateSync()
            currentVideoDecoderThread = null
            currentAudioDecoderThread?.terminateSync()
            currentAudioDecoderThread = null
            videoSource?.release()
            audioSource?.release()
        } else {
            val localVideoSource = videoSource
            val localAudioSource = audioSource
            currentAudioDecoderThread?.terminateAsync {
                localAudioSource?.release()
            }
            currentAudioDecoderThread = null
            currentVideoDecoderThread?.terminateAsync {
                localVideoSource?.release()
            }
            currentVideoDecoderThread = null
        }
        seekLock.withLock {
            isFrameRendered.set(false)
            nextFrameAvailable = true
        }
        videoDecoderState = DecoderState.obtain()
    }

    var muted = false
    /**
     * Applied by the decoder loop on its next pass, which pauses both sources under seekLock.
     */
    open fun pauseVideoAndAudio() {
        shouldPlay.set(false)
        shouldPause.set(true)
    }

    /**
     * The two-frame window D comes from framesDurationInNanoseconds(2). A new start time only
     * seeks when it lies more than D away from the current presentation time; e.g. with D = 66 ms
     * and a wanted 1 s, a presentation time of 1.05 s is kept, while 0.5 s seeks to 1 s.
     */
    open fun playVideoAndAudio(startTimeInNanoseconds: Long = -1, play: Boolean, loop: Boolean = true) {
        shouldPause.set(!play)
        shouldPlay.set(play)
        val videoSource = videoSource
        if (videoSource != null) {

            // Resets the external clock so a stale tick from a previous run does not steer
            // targetTime.
            externalTickTime = 0L
            if (shouldPlayAudio) {
                decodeAudio = true
                audioSource?.setPlayAsOutput(true)
            }
            setVideoState { t ->
                t.looping = loop
                t.isAStream = true
                t.isSeeking = false
                t.isAFrozenFrame = false
                val frameTimeInNanoseconds = videoSource.framesDurationInNanoseconds(2)
                if (startTimeInNanoseconds >= 0) {
                    val wantedTime = startTimeInNanoseconds.butMin(t.minFrameTime)
                    if (wantedTime - frameTimeInNanoseconds > t.presentationTime ||
                            wantedTime + frameTimeInNanoseconds < t.presentationTime) {
                        t.seekTime = wantedTime
                        t.presentationTime = wantedTime
                    }
                }
            }

            startDecoding()

            // Restarts the wall clock used when neither audio nor an external tick drives timing.
            startTime = System.nanoTime()

            nextFrameAvailable = true
        }
    }

    /**
     * Wakes the decoder only when the state needs work: streaming, frozen, dragging, or a pending
     * seek. A plain frame-by-frame state stays asleep until requestFrame.
     */
    fun wakeUpThreadWhenNeeded() {
        waitForFrameLock.withLock {
            with(videoDecoderState) {
                if (isAStream || isAFrozenFrame || isSeeking || seekTime >= 0L) {
                    this@VideoTexture.isFrameRequested.set(true)
                    currentVideoDecoderThread?.awakeIfSleeping()
                }
            }
        }
    }

    /**
     * Copy-on-write update: the decoder thread never sees a half-edited state from this call, then
     * gets woken to pick it up.
     */
    private fun setVideoState(block: (decoderState: DecoderState) -> Unit) {
        videoDecoderState = DecoderState.obtainCopy(videoDecoderState).also {
            block(it)
        }
        wakeUpThreadWhenNeeded()
    }


    /**
     * True only for a thread that exists and will stay running, so a thread that is terminating
     * counts as not running.
     */
    private val isAudioDecoderRunning
        get() = currentAudioDecoderThread?.willStayRunning()
                ?: false

    private val isVideoDecoderRunning
        get() = currentVideoDecoderThread?.willStayRunning()
                ?: false

    /**
     * Starts a video thread only if none will stay running; the audio thread is only (re)started
     * together with a new video thread.
     */
    private fun startDecoding() {
        if (!isVideoDecoderRunning) {
            currentVideoDecoderThread = TerminableThread("video decoder", videoDecoderRunnable).apply {
                // A crash in the video thread swaps the source's broken decoder and starts a fresh
                // thread.
                setUncaughtExceptionHandler { _, e ->
                    Log.e(TAG, "Video thread crashed, retry decoding with other decoder", e)
                    excludeCodecAndRestart()
                }
                start()
            }

            if (decodeAudio && !isAudioDecoderRunning) {
                currentAudioDecoderThread = TerminableThread("audio decoder", audioDecoderRunnable).apply {
                    start()
                }
            }
        }
    }

    /**
     * Starting here covers sources set before a texture existed.
     */
    override fun onAttach(id: Int) {
        super.onAttach(id)
        if (videoSource != null)
            startDecoding()
        surfaceTexture?.setOnFrameAvailableListener(this)
    }


    private fun excludeCodecAndRestart() {
        videoSource?.swapBrokenDecoder()
        startDecoding()
    }

    /**
     * Threads are terminated asynchronously; each source is released in its thread's termination
     * callback, after the fields are cleared.
     */
    override fun onRelease() {
        surfaceTexture?.setOnFrameAvailableListener(null)
        val localVideoSource = videoSource
        val localAudioSource = audioSource
        currentAudioDecoderThread?.terminateAsync {
            localAudioSource?.release()
        }
        currentAudioDecoderThread = null
        currentVideoDecoderThread?.terminateAsync {
            localVideoSource?.release()
        }
        currentVideoDecoderThread = null
        videoSource = null
        audioSource = null
        super.onRelease()
    }

    var onUpdate: ((VideoTexture) -> Unit)? = null

    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        onUpdate?.invoke(this)
    }

    /**
     * Reads as false outside stream mode even when enabled.
     */
    var enabledExternalTickTime = false
        get() = field && videoDecoderState.isAStream
    var externalTickTime: Long = 0L
        set(value) {
            if (field != value) {
                field = value
            }
        }

    /**
     * Cleared at the end of the stream or when stopping, which makes the decoder loop and
     * waitForNextFrame return.
     */
    @Volatile
    var nextFrameAvailable = false
        private set

    /**
     * Frame-by-frame pull: clears the rendered flag, requests a frame and blocks until the decoder
     * signals; returns false without blocking once no more frames are available.
     */
    open fun waitForNextFrame(): Boolean {
        if (nextFrameAvailable) {
            isFrameRendered.set(false)
            requestFrame()
            isFrameRendered.waitUntilTrue()
        }
        return nextFrameAvailable
    }

    /**
     * Fair lock serializing seeks, pause/play and audio buffer filling across the video and audio
     * threads.
     */
    private val seekLock = ReentrantLock(true)


    /**
     * Clock priority: external tick (stream mode only), frozen presentation time, audio playback
     * position when audio decodes, else elapsed wall time since startTime.
     */
    private fun getCurrentTimeInNanoseconds(): Long {
        val audioSource = audioSource
        return when {
            enabledExternalTickTime -> externalTickTime
            videoDecoderState.isAFrozenFrame -> videoDecoderState.presentationTime
            decodeAudio && audioSource != null -> audioSource.playTimeInNanoseconds
            else -> System.nanoTime() - startTime
        }

    }


    /**
     * Spins while alive and decodeAudio is set, filling the audio track only while playing
     * normally (not frozen or seeking) and frames are available, bounded by the state's
     * playbackLimit.
     */
    private inner class AudioDecoderRunnable : (TerminableLoop) -> (Unit) {
        override fun invoke(loop: TerminableLoop) {
            if (audioSource == null)
                return
            val audioSource = audioSource ?: return
            while (loop.isAlive && decodeAudio) {
                seekLock.withLock {
                    val videoState = videoDecoderState
                    with(videoState) {
                        if (!isAFrozenFrame && !isSeeking && nextFrameAvailable && audioSource.isDecoderRunning) {
                            audioSource.fillAudioTrackBuffer(0L, playbackLimit)
                        }
                    }
                }
            }
        }
    }

    private inner class VideoDecoderRunnable : (TerminableLoop) -> Unit {
        override fun invoke(loop: TerminableLoop) {
            decodeVideoLoop(loop)
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        fun decodeVideoLoop(loop: TerminableLoop) {
            var surface: Surface? = null

            val videoSource = videoSource ?: return
            setSize(videoSource.width, videoSource.height)

            // Polls every millisecond until the texture provides a surface or the loop is
            // terminated.
            while (loop.isAlive && surface == null) {
                surface = surface
                        ?: getSurface()

                if (surface == null) {
                    Thread.sleep(1) // wait for the surface
                }
            }
            nextFrameAvailable = true
            startTime = System.nanoTime()

            while (loop.isAlive) {
                if (!nextFrameAvailable) return

                val notNullSurface = getSurface() ?: return

                // Set Surface to decoder
                videoSource.setSurface(notNullSurface)

                // Read once so the whole pass works on one snapshot even if setVideoState replaces
                // it meanwhile.
                val videoState = videoDecoderState

                val externalTickTime = externalTickTime

                val frameByFrame = !videoState.isAStream && !videoState.isAFrozenFrame
                val pendingSeek = videoState.seekTime

                // Dragging keeps seekTime so the next pass seeks again; otherwise the seek is
                // consumed once.
                if (!videoState.isSeeking) videoState.seekTime = -1L

                // Nanoseconds divided by 1000 give the microseconds the extractor expects; seeking
                // to the previous sync frame keeps audio and video aligned.
                if (pendingSeek >= 0L) {
                    videoState.presentationTime = pendingSeek
                    seekLock.withLock {
                        videoSource.seekTo(pendingSeek / 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                        audioSource?.seekTo(pendingSeek / 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    }
                }

                // Decodes when not frozen, or when frozen but dragging or a seek is pending, so a
                // frozen frame still follows seeks.
                if (videoSource.isDecoderRunning && (!videoState.isAFrozenFrame || videoState.isSeeking || pendingSeek >= 0)) {

                    var nextPresentationTime = -1L

                    var targetTime = videoState.targetTime
                    var playbackLimit = videoState.playbackLimit

                    // Keeps the target within two frame durations of the external clock.
                    if (enabledExternalTickTime) {
                        targetTime = targetTime.butMin(externalTickTime - videoSource.framesDurationInNanoseconds(2))
                    }

                    // Times go in as microseconds; the callback records key-frame status and
                    // converts the buffer time back to nanoseconds. The return value says whether
                    // more frames follow.
                    nextFrameAvailable = videoSource.pullNextFrame(targetTime / 1000L, playbackLimit / 1000L) { bufferInfo ->
                        videoState.isKeyFrame = bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                        nextPresentationTime = bufferInfo.presentationTimeUs * 1000
                    }

                    // In frame-by-frame mode, a pull without a buffer means the end was reached.
                    if (!frameByFrame || nextPresentationTime >= 0L) {

                        invalidateSurface()

                        nextPresentationTimeInNanoseconds = nextPresentationTime

                        // Holds the frame until it is due. With an external clock, keeps waiting
                        // while the frame stays inside the widened window, else records a seek to
                        // the tick time and moves on.
                        while (loop.isAlive) {
                            if (videoFrameIsRepresentativeYet(videoDecoderState, nextPresentationTime)) {
                                break
                            } else if (enabledExternalTickTime) {
                                val framesDurationInNanoseconds = videoSource.framesDurationInNanoseconds(2)
                                val currentTickTime = this@VideoTexture.externalTickTime
                                targetTime = targetTime.butMin(currentTickTime - framesDurationInNanoseconds)
                                playbackLimit = playbackLimit.butMax(currentTickTime + framesDurationInNanoseconds)
                                if (targetTime <= nextPresentationTime && playbackLimit >= nextPresentationTime) {
                                    continue
                                } else {
                                    videoDecoderState.seekTime = currentTickTime
                                    break
                                }
                            }
                        }

                        // renew presentation time
                        val presentationTime: Long? = nextPresentationTime.takeIf { it > 0 }
                        videoState.presentationTime = presentationTime
                                ?: videoState.maxFrameTime

                        if (videoState.isAStream) {
                            // End of stream: rewind both sources to the window start. Looping
                            // re-arms shouldPlay so the play branch below restarts playback;
                            // otherwise the position rests at the window end.
                            if (!nextFrameAvailable) {

                                seekLock.withLock {
                                    videoSource.seekTo(videoState.minFrameTime / 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                                    audioSource?.seekTo(videoState.minFrameTime / 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                                }
                                if (videoState.looping) {
                                    shouldPlay.set(true)
                                    videoState.presentationTime = videoState.minFrameTime
                                } else {
                                    videoState.presentationTime = videoState.maxFrameTime
                                }
                            }
                        } else {
                            // Releases a caller blocked in waitForNextFrame.
                            isFrameRendered.set(true)
                        }
                    } else {
                        // Frame-by-frame end: wakes the waiting caller and ends the thread.
                        nextFrameAvailable = false
                        isFrameRendered.set(true)
                        return
                    }
                } else {
                    // Nothing to decode; idle for waitTime milliseconds.
                    if (videoState.waitTime != 0L)
                        Thread.sleep(videoState.waitTime)
                }

                if (shouldPause.getAndSet(false)) {
                    seekLock.withLock {
                        videoSource.pause()
                        audioSource?.pause()
                    }
                }

                if (shouldPlay.getAndSet(false)) {
                    // Offsets the wall clock so it reads minFrameTime at restart, e.g.
                    // minFrameTime 2 s makes the clock start at 2 s.
                    startTime = System.nanoTime() - videoState.minFrameTime
                    nextFrameAvailable = true
                    seekLock.withLock {
                        videoSource.play()
                        audioSource?.play()
                    }
                }


                // Sleeps up to one second when waitForFrameRequest asked for sleep;
                // awakeIfSleeping can end it early.
                synchronized(loop.pauseLock) {
                    if (loop.isAlive && loop.sleepEnacted) {
                        try {
                            // it's fine if calling .notify() in the exact same moment is missed.
                            (loop.pauseLock as Object).wait(1000L)
                        } catch (ignore: InterruptedException) {
                        }

                    }
                }
            }
            // The audio thread is stopped synchronously on every return path that reaches the end
            // of the loop.
            currentAudioDecoderThread?.terminateSync()
        }
    }

    /**
     * Receives the frame time in nanoseconds. Seeking, frozen or pending-seek states show
     * immediately. Streams sleep toward the due time, e.g. frame at 1.020 s and clock at 1.000 s
     * gives 20 ms passed through butMax(10L), and return false if the clock is still behind.
     * Frame-by-frame frames at or after startTime wait for and consume a request.
     */
    private fun videoFrameIsRepresentativeYet(videoState: DecoderState, bufferTimeInMicro: Long): Boolean {
        if (videoState.seekTime >= 0 || videoState.isAFrozenFrame || videoState.isSeeking) {
            return true
        } else if (videoState.isAStream) {
            val diffInMill = (bufferTimeInMicro - getCurrentTimeInNanoseconds()) / 1_000_000L
            if (diffInMill > 0)
                Thread.sleep(diffInMill.butMax(10L))
            if (getCurrentTimeInNanoseconds() < bufferTimeInMicro) {
                return false
            }
        } else if (bufferTimeInMicro >= videoState.startTime) {
            waitForFrameRequest()
            return isFrameRequested.compareAndSet(true, false)
        }
        return true
    }

    /**
     * Asks the thread to sleep only when no request is pending; the check and requestFrame share
     * waitForFrameLock.
     */
    private fun waitForFrameRequest() {
        waitForFrameLock.withLock {
            if (!isFrameRequested.get()) {
                currentVideoDecoderThread?.requestSleep()
            }
        }
    }
}
