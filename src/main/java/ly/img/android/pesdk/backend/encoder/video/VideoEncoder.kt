package ly.img.android.pesdk.backend.encoder.video

import ly.img.android.opengl.textures.GlLimits

/**
 * Frames are added between enable and disable. finalizeVideo stops the encoders and releases the
 * muxer and surface, so the encoder cannot be reused afterwards.
 */
interface VideoEncoder {

    /**
     * Draws the given texture to the input surface of the video encoder and submits it as the next frame.
     *
     * @param presentationTimeNanos The timestamp to use when encoding data to the video,
     * a negative value lets the encoder derive it from the frame rate
     */
    fun addFrame(texture: GlLimits, presentationTimeNanos: Long = -1L)

    /**
     * Copy the preexisting audio and video samples from the source till the end of the trim area.
     *
     * @throws IllegalStateException If the input samples cant be copied
     * @return The reached timestamp in nanoseconds
     */
    @Throws(IllegalStateException::class)
    fun copyRemainingFramesFromSource(): Long

    /**
     * Unbinds the input surface of the video encoder.
     * @see enable
     */
    fun disable()

    /**
     * Binds the input surface of the video encoder and clears it.
     */
    fun enable()

    /**
     * Signals the end of the input stream, stops the encoders, releases the muxer and the input surface.
     */
    fun finalizeVideo()

    /**
     * In the fastTrimMode the encoder copies the samples of the source instead of encoding rendered frames.
     */
    val fastTrimMode: Boolean
}
