/*
 * Exports the edited video by building an encoder, then feeding it frames one chunk at a time
 * while progress is published on the main thread. startExport works out the output size, frame
 * rate and bitrate, and picks one of two encoders. With a single clip and no blocking operations
 * it uses a fast-trim encoder that copies source frames. Otherwise it uses a composition encoder
 * that is fed rendered tiles. processChunk drives whichever path was chosen, and finishingExport
 * finalizes the file. An IllegalStateException while building the encoder or while copying
 * switches fast trim off for good and rebuilds the export on the rendering path.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import androidx.annotation.Keep
import ly.img.android.opengl.textures.GlLimits
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.video.NativeCompositionVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.NativeVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.VideoEncoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.ThreadUtils
import kotlin.math.roundToInt

@Keep
class RoxSaverVideo @Keep constructor(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val videoState: VideoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
    private val trimSettings: TrimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
    private val loadSettings: LoadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
    private val progressState: ProgressState by lazy { stateHandler.getStateModel(ProgressState::class.java) }
    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }
    private val videoSaveSettings: VideoEditorSaveSettings by lazy {
        stateHandler.getStateModel(VideoEditorSaveSettings::class.java)
    }
    private val videoCompositionSettings: VideoCompositionSettings by lazy {
        stateHandler.getStateModel(VideoCompositionSettings::class.java)
    }

    /**
     * Assigned only by startExport, so the chunk, bench and finishing callbacks must not run
     * before it.
     */
    private lateinit var videoEncoder: VideoEncoder
    /**
     * Last tile handed to the encoder; kept so an interrupted bench can still update the preview
     * with it.
     */
    private var previewTexture: GlLimits? = null
    /**
     * Set to false after the first fast-trim failure and never set back, so every rebuild after
     * that uses the composition encoder.
     */
    private var allowFastTrim = true

    var progressDuration: Long = 0
    var progressTime: Long = 0
    /**
     * The loop starts only on a false-to-true change, so setting true while it is already running
     * does not start a second posting loop; setting false lets the running loop end.
     */
    var progressUpdateEnabled = false
        set(value) {
            if (value && !field) {
                field = true
                doUpdateProgress()
            } else {
                field = value
            }
        }

    /**
     * Each run reposts itself while the flag is on. It recomputes the duration each time: start 2
     * s, end unset (0) and video 10 s gives 8 s. butMin(1) applies a floor of 1 to the duration.
     */
    private fun doUpdateProgress() {
        if (progressUpdateEnabled) {
            ThreadUtils.postToMainThread {
                val startTimeInNanoseconds = trimSettings.startTimeInNanoseconds
                val duration = trimSettings.endTimeInNanoseconds.takeIf { it > 0 }
                    ?: videoState.durationInNanoseconds

                progressDuration = (duration - startTimeInNanoseconds).butMin(1)

                progressState.setExportProgress(0, progressDuration, progressTime)
                doUpdateProgress()
            }
        }
    }

    @Keep
    override fun startChunkBench() {
        // In fast-trim mode frames are copied rather than added, so the encoder is not enabled
        // here.
        if (!videoEncoder.fastTrimMode) {
            videoEncoder.enable()
        }
    }

    @Keep
    override fun interruptChunkBench() {
        if (!videoEncoder.fastTrimMode) {
            videoEncoder.disable()
        }
        // Shows the last rendered tile in the preview, then drops the reference so the same tile
        // is not pushed again.
        previewTexture?.let { updatePreviewTexture(it) }
        previewTexture = null
    }

    private var exportWidth: Int = 0
    private var exportHeight: Int = 0
    private var exportFPS: Int = 0

    @Keep
    override fun startExport() {
        // create the associated videoEncoder for the export
        if (transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth
            exportHeight = transformSettings.aspectConfig.cropHeight
        } else {
            if (videoSaveSettings.exportSize.isZero) {
                // MultiRect comes from a pool and is recycled right after its size is read.
                val cropRegion = showState.getCropRegion(MultiRect.obtain())
                exportWidth = cropRegion.width.roundToInt()
                exportHeight = cropRegion.height.roundToInt()
                cropRegion.recycle()
            } else {
                exportWidth = videoSaveSettings.exportSize.width
                exportHeight = videoSaveSettings.exportSize.height
            }
        }

        // Falls back to 30 fps when no source is loaded or the source gives no frame rate.
        exportFPS = loadState.videoSource?.frameRate ?: 30

        try {

            val videos = videoCompositionSettings.videos
            val outputUri = saveState.outputUri ?: throw RuntimeException("SaveState outputUri must be set")
            val startTimeInNanoseconds = trimSettings.startTimeInNanoseconds
            // End time is the trim end if set, else the video duration, else the global end of the
            // last clip. That last fallback throws on an empty list.
            val endTimeInNanoseconds = trimSettings.endTimeInNanoseconds.takeIf { it > 0 }
                ?: videoState.durationInNanoseconds.takeIf { it > 0 }
                ?: videos.last().globalEndInNanoseconds

            // Bitrate from bits per pixel is bpp × width × height × fps: 0.1 × 1920 × 1080 × 30 =
            // 6,220,800. Only when bitsPerPixel is null do the configured bitrate, the clip's, the
            // source's and the default follow in that order.
            val bitrate = videoSaveSettings.bitsPerPixel
                ?.let { bitsPerPixel -> (bitsPerPixel.toFloat() * exportWidth * exportHeight * exportFPS).roundToInt() }
                ?: videoSaveSettings.bitRate.takeIf { it > 0 }
                ?: videos.firstOrNull()?.videoSource?.bitRate
                ?: loadState.videoSource?.bitRate
                ?: DEFAULT_BITRATE

            val format = saveState.determineExportFormat().mimeType
            val iFrameIntervalInS = videoSaveSettings.iFrameIntervalInSeconds
            val sourceIsEmpty = loadState.videoSource?.sourceType == VideoSource.SOURCE_TYPE.EMPTY
            // Fast trim needs it not to have failed before, no operations beyond those the save
            // settings allow, and a non-empty source.
            val useEncoderFastTrim = allowFastTrim
                    && !saveState.hasOperations(videoSaveSettings.allowFastTrim)
                    && !sourceIsEmpty

            // Use the single source encoder if fast trim is possible
            videoEncoder =
                if (videos.size == 1 && useEncoderFastTrim) NativeVideoEncoder(
                    videos[0].videoSource, outputUri,
                    loadState.videoSource!!.rotation,
                    exportWidth, exportHeight, exportFPS,
                    bitrate, format,
                    startTimeInNanoseconds = maxOf(startTimeInNanoseconds, videos[0].trimStartInNanoseconds),
                    endTimeInNanoseconds = minOf(endTimeInNanoseconds, videos[0].trimEndInNanoseconds),
                    iFrameIntervalInSeconds = iFrameIntervalInS,
                    fastTrimMode = useEncoderFastTrim,
                    muted = trimSettings.isMuted,
                    allowOrientationMatrixMetadata = videoSaveSettings.allowOrientationMatrixMetadata
                ) else
                    NativeCompositionVideoEncoder(
                        stateHandler,
                        outputUri,
                        exportWidth, exportHeight, exportFPS,
                        bitrate, format,
                        startTimeInNanoseconds = startTimeInNanoseconds,
                        endTimeInNanoseconds = endTimeInNanoseconds,
                        iFrameIntervalInSeconds = iFrameIntervalInS,
                        muted = trimSettings.isMuted,
                        allowOrientationMatrixMetadata = videoSaveSettings.allowOrientationMatrixMetadata
                    )
        } catch (e: IllegalStateException) {
            // Retries only once: if fast trim was already off, the error is rethrown instead of
            // recursing forever.
            if (allowFastTrim.not()) {
                throw e
            }
            allowFastTrim = false
            startExport()
        }
        // Starts the progress loop only after an encoder exists, because processChunk will now
        // update progressTime.
        progressUpdateEnabled = true
    }

    @Keep
    override fun processChunk(chunk: Int): ProcessResult {
        val startTimeInNanoseconds = trimSettings.startTimeInNanoseconds

        if (videoEncoder.fastTrimMode) {
            // Copies until a negative position signals the end; each non-negative position becomes
            // the progress time.
            try {
                while (true) {
                    val directoryEncodePosition = videoEncoder.copyRemainingFramesFromSource()
                    if (directoryEncodePosition < 0) {
                        break
                    }
                    progressTime = directoryEncodePosition
                }
            } catch (e: IllegalStateException) {
                // Rebuilds the encoder on the rendering path and returns PROCESSING, so the next
                // chunk continues with the new encoder.
                allowFastTrim = false
                startExport()
                return ProcessResult.PROCESSING
            }

            // Stops the progress loop before reporting completion.
            progressUpdateEnabled = false
            return ProcessResult.DONE
        }

        if (videoState.hasNextFrame) {
            // Renders the current frame at the crop region. A null tile means rendering is not
            // ready yet, so INIT_PHASE is returned and the frame is asked for again later.
            val cropRegion = showState.getCropRegion(MultiRect.obtain())
            val texture = requestTile(cropRegion)
            cropRegion.recycle()

            if (texture != null) {
                previewTexture = texture
                // Progress is measured from the trim start, matching progressDuration.
                val relativePositionInNanoseconds = videoState.presentationTimeInNanoseconds - startTimeInNanoseconds
                progressTime = relativePositionInNanoseconds
                videoEncoder.addFrame(texture)
                // The next frame is requested only after the current one was added, so frames
                // reach the encoder in order.
                videoState.wantNextFrame()
                return ProcessResult.PROCESSING
            }

            return ProcessResult.INIT_PHASE
        } else {
            // No frames left: the progress loop is stopped and the chunk loop is done.
            progressUpdateEnabled = false
        }

        return ProcessResult.DONE
    }

    @Keep
    override fun finishingExport() {
        // Completes the output file; this relies on startExport having assigned the encoder.
        videoEncoder.finalizeVideo()
    }

    companion object {
        /**
         * Used when no bitrate can be taken from the settings or the sources.
         */
        private const val DEFAULT_BITRATE = 10_000_000
    }
}
