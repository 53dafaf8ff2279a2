/*
 * Builds an output video either by encoding frames drawn with OpenGL or, in fast trim mode, by
 * copying the source's samples between startAtNanosecond and endAtNanosecond. The constructor
 * prepares the optional audio source, the muxer, the configured codec and its EGL input surface,
 * then starts both encoders in encode or copy mode. Callers bind the surface with enable, submit
 * frames through addFrame, and end with finalizeVideo. In fast trim mode they call
 * copyRemainingFramesFromSource instead of addFrame. Both encoders write into the one shared
 * muxer.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.annotation.TargetApi
import android.net.Uri
import android.opengl.GLES20

import java.io.IOException

import kotlin.math.roundToLong

import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlLimits
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.utils.MediaUtils
import ly.img.android.pesdk.kotlin_extension.butMin

import programs.GlProgramShapeDraw

/**
 * Encodes the rendered frames into a video file, together with the audio of the source.
 * In fast trim mode the samples of the source are copied instead.
 *
 * NativeVideoEncoder uses the native Android MediaMuxer
 */
@TargetApi(18)
class NativeVideoEncoder(
        source: VideoSource? = null,
        private var outputFileUri: Uri,
        private var rotation: Int = 0,
        private var width: Int = 1280,
        private var height: Int = 720,
        private var frameRate: Int = 30,
        private var bitRate: Int = DEFAULT_BITRATE,
        private var mimeType: String = DEFAULT_MIME_TYPE,
        private var containerFormat: Int = 0,
        private var startAtNanosecond: Long,
        private var endAtNanosecond: Long,
        private var iFrameIntervalInSeconds: Int = DEFAULT_INTRA_FRAME_INTERVAL,
        override val fastTrimMode: Boolean = false,
        withoutAudio: Boolean = false,
        private var allowMetaTagRotation: Boolean = false
) : VideoEncoder {

    /**
     * The lazy program and shape are first built inside addFrame, which needs the GL context that
     * enable made current.
     */
    private val glProgramShapeDraw: GlProgramShapeDraw by lazy { GlProgramShapeDraw() }
    private val viewport: GlCanvas by lazy { GlCanvas() }
    private val glShape: GlRect by lazy { GlRect() }

    /**
     * Counts the frames submitted so far; it drives the derived timestamps when callers pass a
     * negative time.
     */
    private var encodedFrameCount: Int = 0

    private lateinit var muxer: NativeMediaMuxer
    private lateinit var inputSurface: VideoEncoderInputSurface
    private lateinit var videoEncoder: NativeCodecEncoder
    private var audioEncoder: NativeCodecEncoder? = null

    var presentationTimeNanoseconds: Long = 0L

    init {
        // The block yields the prepared audio source only from the return@run. Having no source,
        // asking for no audio, or an exception all fall through to null.
        val audioSource: AudioSource? = run {
            if (!withoutAudio && source != null) {
                try {
                    return@run AudioSource.create(source).apply {
                        var emergencyResolveFreakyTestThatFailedBecauseItsTooFreakmaxTo200iqPepegaCase = 30
                        // Pulls raw data, discarding it, up to 30 times until the stream format is
                        // known. Then it seeks to the trim start, given in microseconds.
                        while (!streamFormatAvailable && emergencyResolveFreakyTestThatFailedBecauseItsTooFreakmaxTo200iqPepegaCase-- > 0) {
                            pullNextRawData { _, _ -> }
                        }
                        seekTo(startAtNanosecond / 1_000L, 0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            null
        }

        // A source to copy from exists only in fast trim mode. Otherwise the video encoder gets
        // null.
        val trimmingSource = if (fastTrimMode) {
            try {
                source?.let {
                    VideoSource.create(it).apply {
                        seekTo(startAtNanosecond / 1_000L, 0)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null

        try {
            muxer = NativeMediaMuxer(outputFileUri, containerFormat)
        } catch (ioe: IOException) {
            throw RuntimeException("MediaMuxer creation failed", ioe)
        }

        val configureVideoEncoder = MediaUtils.Video.configureVideoEncoder(
                width,
                height,
                bitRate,
                frameRate,
                iFrameIntervalInSeconds,
                mimeType,
                allowMetaTagRotation
        )
        val mediaCodec = configureVideoEncoder.codec
        // The encoder setup may change the requested size, so the fields and the viewport take the
        // configured values.
        width = configureVideoEncoder.width
        height = configureVideoEncoder.height
        viewport.setViewport(0, 0, configureVideoEncoder.width, configureVideoEncoder.height)
        inputSurface = VideoEncoderInputSurface(mediaCodec.createInputSurface())

        videoEncoder = NativeCodecEncoder(muxer, mediaCodec, startAtNanosecond, endAtNanosecond, trimmingSource)
        // An audio source that reports no audio gets no encoder, so audioEncoder stays null.
        audioSource?.let { audioSrc ->
            if (audioSrc.hasAudio()) {
                val mediaCodecAudio = AudioCodec(audioSrc).native
                audioEncoder = NativeCodecEncoder(
                        muxer,
                        mediaCodecAudio,
                        startAtNanosecond, endAtNanosecond,
                        audioSrc
                )
            }
        }

        // Fast trim keeps the constructor's rotation. Encoding takes the rotation from the encoder
        // setup, which addFrame then applies when drawing.
        if (fastTrimMode) {
            muxer.setOrientationHint(rotation)
            videoEncoder.startCopyMode()
            audioEncoder?.startCopyMode()
        } else {
            rotation = configureVideoEncoder.rotation
            muxer.setOrientationHint(rotation)
            videoEncoder.start()
            audioEncoder?.start()
        }
    }

    /**
     * Both encoders are stopped before the shared muxer is released, and the input surface is
     * released last.
     */
    private fun releaseEncoder() {
        videoEncoder.stop()
        audioEncoder?.stop()

        muxer.release()
        inputSurface.release()
    }

    override fun addFrame(texture: GlLimits, presentationTimeNanos: Long) {
        // Rendered frames are ignored in fast trim mode.
        if (fastTrimMode) return

        // For a negative time, frame 3 at 30 fps gives (1e9 / 30 * 3) rounded, which is
        // 100,000,000 ns.
        presentationTimeNanoseconds = if (presentationTimeNanos < 0) {
            (1_000_000_000f / frameRate * encodedFrameCount).roundToLong()
        } else {
            presentationTimeNanos
        }

        // Audio is encoded up to this frame's timestamp before the frame is drawn.
        audioEncoder?.decodeSource(presentationTimeNanoseconds)

        // Without rotation, the texture is blitted straight to the viewport. Otherwise a unit
        // rectangle is drawn, turned by the negated rotation.
        if (rotation == 0) {
            with(glProgramShapeDraw) {
                use()
                setUniformImage(texture)
                blitToViewPort()
            }
        } else {
            glShape.setShape(MultiRect.obtain(0, 0, 1, 1), contextWidth = 1, contextHeight = 1, rotation = -rotation.toFloat())
            glShape.enable(glProgramShapeDraw)
            glProgramShapeDraw.setUniformImage(texture)
            glShape.draw()
            glShape.disable()
        }

        inputSurface.setPresentationTime(presentationTimeNanoseconds)
        encodedFrameCount++

        inputSurface.swapBuffers()
    }

    @Throws
    override fun copyRemainingFramesFromSource(): Long {
        try {
            // Reports the later of the video and audio copy positions, with -1 standing in for
            // missing audio. Audio is copied 100,000 ns past the trim end.
            return butMin(
                    Math.max(
                            videoEncoder.copySourceSample(endAtNanosecond),
                            audioEncoder?.copySourceSample(endAtNanosecond + 100_000) ?: -1L
                    ),
                    -1L
            )
        } catch (e: IllegalStateException) {
            // Rethrown without the original cause.
            throw IllegalStateException()
        }
    }

    override fun disable() {
        inputSurface.disable()
        viewport.disable()
    }

    override fun enable() {
        inputSurface.enable()

        // Clears the surface to opaque black after binding it, so nothing from an earlier frame
        // remains.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        viewport.enable()
    }

    override fun finalizeVideo() {
        // Only the video encoder gets an end-of-stream signal before everything is stopped and
        // released.
        videoEncoder.signalEndOfInputStream()
        releaseEncoder()
    }

    companion object {
        private const val DEFAULT_MIME_TYPE = "video/avc"
        const val DEFAULT_BITRATE = 10000000
        private const val DEFAULT_INTRA_FRAME_INTERVAL = 2
    }
}
