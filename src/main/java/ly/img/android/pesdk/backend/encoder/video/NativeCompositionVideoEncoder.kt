/*
 * Encodes a composited video by drawing each supplied texture onto a codec input surface and
 * muxing it, with optional audio, into one output file. The constructor sets things up in a fixed
 * order: audio format, muxer, video codec and surface, optional audio encoder, orientation hint,
 * then it starts the encoders. Each addFrame clears the surface, picks a timestamp, lets the audio
 * encoder decode up to it, draws the texture (rotated if the codec reported a rotation) and
 * submits the frame. finalizeVideo signals end of stream to both encoders, then releases them, the
 * muxer and the surface.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.annotation.TargetApi
import android.media.AudioFormat
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLES20.glClear
import android.opengl.GLES20.glClearColor
import java.io.IOException
import kotlin.math.roundToLong
import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlLimits
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.utils.MediaUtils
import glprogram.GlProgramShapeDraw

/**
 * Encoder to compose multiple video, image and audio together in a target video scene.
 */
@TargetApi(18)
internal class NativeCompositionVideoEncoder(private var stateHandler: StateHandler,
                                             private var outputFileUri: Uri,
                                             private var width: Int = 1280,
                                             private var height: Int = 720,
                                             private var frameRate: Int = 30,
                                             private var bitRate: Int = DEFAULT_BITRATE,
                                             private var mimeType: String = DEFAULT_MIME_TYPE,
                                             private var containerFormat: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
                                             private var startAtNanosecond: Long,
                                             private var endAtNanosecond: Long,
                                             private var iFrameIntervalInSeconds: Int = DEFAULT_INTRA_FRAME_INTERVAL,
                                             private var exportMuted: Boolean = false,
                                             private var allowMetaTagRotation: Boolean = true) : VideoEncoder {

    /**
     * Counts every submitted frame; used to derive timestamps when a caller passes a negative
     * time.
     */
    private var encodedFrameCount = 0
    override val fastTrimMode = false

    /**
     * Timestamp of the most recently submitted frame, in nanoseconds.
     */
    var presentationTimeNanoseconds = 0L

    /**
     * Built lazily: the draw program and shape are first touched in addFrame, while the viewport
     * is already used by the constructor.
     */
    private val glProgramShapeDraw by lazy { GlProgramShapeDraw() }
    private val viewport by lazy { GlCanvas() }
    private val glShape by lazy { GlRect() }

    /**
     * Describes the audio track only (AAC-LATM, 48 kHz, stereo, 128 kbit/s) and is passed on only
     * when the export is not muted.
     */
    private val mediaFormat: MediaFormat = MediaFormat()
    private var muxer: NativeMediaMuxer

    private var inputSurface: VideoEncoderInputSurface
    private var videoEncoder: NativeCodecEncoder
    private var audioEncoder: CompositionAudioEncoder? = null

    private var rotation: Int = 0

    companion object {
        private const val DEFAULT_MIME_TYPE = "video/avc"
        /**
         * 10 * 1024 * 1024 = 10,485,760 bits per second.
         */
        private const val DEFAULT_BITRATE = 10 * 1024 * 1024
        private const val DEFAULT_INTRA_FRAME_INTERVAL = 2 // seconds
    }

    init {
        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm")
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 48000)
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO)
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000)

        // An IOException is rewrapped as RuntimeException, so construction fails with an unchecked
        // exception.
        muxer = try {
            NativeMediaMuxer(outputFileUri, containerFormat)
        } catch (e: IOException) {
            throw RuntimeException("MediaMuxer creation failed", e)
        }

        // The returned width and height replace the requested ones, so the fields and the viewport
        // follow the size the codec was actually set up with.
        val videoEncoderInfo = MediaUtils.Video.configureVideoEncoder(this.width, this.height,
                bitRate, frameRate, iFrameIntervalInSeconds, mimeType, allowMetaTagRotation)
        val encoder = videoEncoderInfo.codec
        this.width = videoEncoderInfo.width
        this.height = videoEncoderInfo.height
        viewport.setViewport(0, 0, videoEncoderInfo.width, videoEncoderInfo.height)
        val inputSurface = encoder.createInputSurface()

        this.inputSurface = VideoEncoderInputSurface(inputSurface)
        videoEncoder = NativeCodecEncoder(muxer, encoder, startAtNanosecond, endAtNanosecond)

        // Mute if needed
        if (!exportMuted) {
            val audioCodec = AudioCodec(mediaFormat)
            audioEncoder = CompositionAudioEncoder(stateHandler, muxer, audioCodec, startAtNanosecond, endAtNanosecond)
        }

        // The same angle is kept for addFrame, which draws frames turned by its negative when it
        // is non-zero; MediaMuxer accepts the hint only before it starts, so it is set before the
        // encoders run.
        rotation = videoEncoderInfo.rotation
        muxer.setOrientationHint(rotation)

        videoEncoder.start()
        audioEncoder?.start()
    }

    override fun addFrame(texture: GlLimits, presentationTimeNanoseconds: Long) {
        // Clear to opaque black first, so anything the draw below leaves uncovered is black rather
        // than left over from the previous frame.
        glClearColor(0f, 0f, 0f, 1f)
        glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)


        // A negative time means none was given, so frame count times frame period is used: at 30
        // fps the period is 33,333,333.3 ns, so the fourth frame (count 3) gets 100,000,000 ns.
        this.presentationTimeNanoseconds = if (presentationTimeNanoseconds < 0) {
            val framePeriod: Float = (1000L * 1000 * 1000).toFloat() / frameRate
            val framePeriodWithFrameCount = framePeriod * encodedFrameCount
            framePeriodWithFrameCount.roundToLong()
        } else {
            presentationTimeNanoseconds
        }

        // Decode corresponding audio
        audioEncoder?.decodeSource(this.presentationTimeNanoseconds)

        if (rotation == 0) {
            // Render video frame if no rotation.
            glProgramShapeDraw.use()
            glProgramShapeDraw.setUniformImage(texture)
            glProgramShapeDraw.blitToViewPort()
        } else {
            // Rotate video frame
            glShape.setShape(MultiRect.obtain(0, 0, 1, 1), null, 1, 1, 0, -rotation.toFloat())
            glShape.enable(glProgramShapeDraw)
            glProgramShapeDraw.setUniformImage(texture)
            glShape.draw()
            glShape.disable()
        }

        // The timestamp must be set before swapBuffers hands the frame to the encoder; the counter
        // advances for every frame, whether a time was given or not.
        inputSurface.setPresentationTime(this.presentationTimeNanoseconds)
        this.encodedFrameCount += 1
        inputSurface.swapBuffers()
    }

    /**
     * Fast trim is off (fastTrimMode is false), so this path always throws.
     */
    override fun copyRemainingFramesFromSource(): Nothing {
        throw IllegalAccessException("Video Composition do not support fast trim.")
    }

    /**
     * The input surface and the viewport are switched together.
     */
    override fun disable() {
        inputSurface.disable()
        viewport.disable()
    }

    override fun enable() {
        inputSurface.enable()
        viewport.enable()
    }

    /**
     * Stops both encoders before releasing the muxer, and releases the input surface last.
     */
    private fun releaseEncoder() {
        videoEncoder.stop()
        audioEncoder?.stop()
        muxer.release()
        inputSurface.release()
    }

    override fun finalizeVideo() {
        // End of stream goes to both encoders before they are stopped.
        videoEncoder.signalEndOfInputStream()
        audioEncoder?.signalEndOfInputStream()
        releaseEncoder()
    }

}
