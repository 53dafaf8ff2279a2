/*
 * Exports the edited photo as a JPEG, either in one pass with Bitmap.compress when a side is under
 * 64 pixels, or tile by tile through native calls that write a header, stream each chunk's pixels
 * and append the end marker. startExport must run first: it sets cropRect, sampling, the chunk
 * grid and outputStream. processChunk is then called per chunk id in order, rendering each tile
 * into prepareTexture for encoding and into previewTexture for display. finishingExport closes the
 * stream, and on the single-chunk path merges the source EXIF into the final output.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlLimits
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.utils.MemoryUtility
import ly.img.android.pesdk.utils.ExifUtils
import app.render.EglErrors

class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {
  private external fun writeHeader(
    out: OutputStream,
    outputBuffer: ByteArray,
    width: Int,
    height: Int,
    chunkWidth: Int,
    chunkHeight: Int,
    jpegQuality: Int,
  )

  private external fun writeEOF(out: OutputStream, buffer: ByteArray)
  private external fun readChunkInSwappedOrder(out: OutputStream, buffer: ByteArray)

  /**
   * State models are looked up from stateHandler on first use.
   */
  private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
  private val saveSettings by lazy { stateHandler.getStateModel(PhotoEditorSaveSettings::class.java) }
  private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
  private val progressState by lazy { stateHandler.getStateModel(ProgressState::class.java) }
  private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
  private val loadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }

  private lateinit var cropRect: MultiRect

  /**
   * Nearest filtering keeps the chunk pixels unblended for encoding, while the preview texture
   * below uses linear filtering because it is scaled to the stage.
   */
  private val prepareTexture by SetupInit {
    GlFrameBufferTexture().apply { setBehave(GLES20.GL_NEAREST) }
  }
  private val previewChunkRect by SetupInit { GlRect() }
  private val previewTexture by SetupInit {
    GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR) }
  }
  private val colorShiftGlProgram by SetupInit { GlProgramShiftOrderAndConvertToYUV() }
  private val shapeDraw by SetupInit { GlProgramShapeDraw() }

  // CHUNKING INFOS
  private var chunksPerLine = 0
  private var chunksLineCount = 0
  private var chunkWidth = 0
  private var chunkHeight = 0
  private var exportWidth = 0
  private var exportHeight = 0
  private var exportQuality = 0
  private var exportInOneChunk = false
  /**
   * Total number of chunks, chunksLineCount times chunksPerLine, and the progress maximum.
   */
  private var stepCount = 0
  /**
   * Source pixels per export pixel, used to map export-sized chunks back into crop coordinates.
   */
  private var sampling = 1f

  /**
   * Chunk ids run row-major. With chunksPerLine 3, id 4 gives x 1 and y 1; with chunkWidth 1000
   * and sampling 2 the source rect starts at cropRect.left + 2000 and is 2000 wide.
   */
  private fun obtainChunkSource(id: Int): MultiRect {
    val x = id % chunksPerLine
    val y = id / chunksPerLine

    val chunkW = chunkWidth * sampling
    val chunkH = chunkHeight * sampling
    val l = x * chunkW + cropRect.left
    val t = y * chunkH + cropRect.top

    return MultiRect.obtain(
        l,
        t,
        l + chunkW,
        t + chunkH
    )
  }

  /**
   * True for the last column, e.g. ids 2, 5 and 8 when chunksPerLine is 3.
   */
  private fun isLastBufferInLine(id: Int): Boolean {
    return id % chunksPerLine == chunksPerLine - 1
  }

  /**
   * Scratch buffer shared by the native header, chunk and EOF writers.
   */
  private val buffer = ByteArray(0x2000)

  override fun processChunk(chunkId: Int): ProcessResult {
    val source = obtainChunkSource(chunkId)
    val sourceTextureId = requestTile(source, sampling)

    // flipVertical changes source in place, so the preview shape uses the flipped rect placed
    // relative to cropRect; source is recycled only after this.
    previewChunkRect.setShape(
        source.apply { flipVertical() },
        null,
        cropRect
    )
    source.recycle()

    // With no tile ready yet, nothing is rendered or written for this call.
    if (sourceTextureId == null) return ProcessResult.INIT_PHASE

    // The whole image is rendered at export size and compressed to the temp file in a single call.
    if (exportInOneChunk) {
      prepareTexture.renderTexture(
          sourceTextureId,
          exportWidth,
          exportHeight
      )
      prepareTexture.readBitmap().compress(
          Bitmap.CompressFormat.JPEG,
          exportQuality, outputStream
      )
      return ProcessResult.DONE
    }

    // height and width are passed in swapped order for the chunk texture
    prepareTexture.setSize(
        chunkHeight,
        chunkWidth
    )
    // stopRecord runs in finally even if the shader fails; the error is only printed and the chunk
    // is still read below.
    try {
      prepareTexture.startRecord(true, 0)
      colorShiftGlProgram.use()
      colorShiftGlProgram.setUniformImage(sourceTextureId)
      colorShiftGlProgram.blitToViewPort()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      prepareTexture.stopRecord()
    }

    // The preview is stage-sized and each call draws only the current tile at its place, so the
    // preview fills in chunk by chunk.
    previewTexture.setSize(
        showState.stageWidth,
        showState.stageHeight
    )
    try {
      previewTexture.startRecord(false, 0)

      previewChunkRect.enable(shapeDraw)
      shapeDraw.setUniformImage(sourceTextureId)
      previewChunkRect.draw()
      previewChunkRect.disable()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      previewTexture.stopRecord()
    }

    progressState.setExportProgress(0, stepCount, chunkId + 1)
    updatePreviewTexture(previewTexture)

    // The native reader reads from whichever framebuffer is bound, so prepareTexture's framebuffer
    // and viewport are bound here and reset afterwards.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prepareTexture.frameBufferHandle())
    prepareTexture.viewPort().set(prepareTexture.textureWidth, prepareTexture.textureHeight)

    // wait for all GL commands before reading the chunk
    GLES20.glFinish()
    readChunkInSwappedOrder(outputStream, buffer)

    EglErrors.checkErrors()

    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    prepareTexture.viewPort().reset()

    // With stepCount 9, ids 0 to 7 return PROCESSING and id 8 returns DONE.
    return when {
      chunkId < stepCount - 1 -> ProcessResult.PROCESSING
      else -> ProcessResult.DONE
    }
  }

  override fun finishingExport() {
    // finish operation
    if (exportInOneChunk) {
      // The temp JPEG must be closed before it is reread below.
      outputStream.close()
      val exifMode = saveSettings.exifMode
      // Orientation is written as 1 for the output.
      exifMode.setExifTagValue(
          Exify.TAG.ORIENTATION, 1.toShort()
      )

      val outputUri = saveState.outputUri!!
      // The compressed temp file is copied into the final output together with EXIF from the
      // source; saveState.outputUri must be non-null.
      Encoder.createOutputStream(outputUri).use { finalOut ->
        FileInputStream(nativeEncodeTempFile).use { byteBufferInput ->
          Decoder.getInputStream(loadSettings.source).use { originalIn ->
            exifMode.writeExif(
                originalIn, byteBufferInput, finalOut, true
            )
          }
        }
      }

      val source = loadSettings.source
      if (source != null) {
        ExifUtils.printRedactionWarning(source)
      }
      nativeEncodeTempFile?.delete()
      return
    }

    // Tiled path: the native writer appends the end marker after the last chunk.
    writeEOF(outputStream, buffer)
    outputStream.flush()
    outputStream.close()
  }

  /**
   * Only set on the single-chunk path.
   */
  private var nativeEncodeTempFile: File? = null
  private lateinit var outputStream: OutputStream

  override fun startExport() {

    // Reading this property runs the companion's lazy block, loading the native library once.
    lazyLoadNativeLib

    // get initial crop rect
    cropRect = transformSettings.obtainFitRect(transformSettings.obtainImageTransformation())

    // A fifth of free memory is the byte budget for one band of chunk lines.
    val maxMemoryConsumption = MemoryUtility.getMaxFreeMemory() / 5
    // GL limits
    val maxTextureSizeSh = GlLimits.maxTextureSize()
    // For a 4096 limit: sqrt(4096² / 2) is about 2896.3, floored to 2896 and halved to 1448.
    val maxTextureSizeJpeg = floor(sqrt(maxTextureSizeSh * maxTextureSizeSh / 2.0)) / 2.0

    exportQuality = saveSettings.jpegQuality

    if (transformSettings.aspectConfig.isHasFixedSize) {
      exportWidth = transformSettings.aspectConfig.cropWidth;
      exportHeight = transformSettings.aspectConfig.cropHeight;
      // A fixed crop of 2000 wide from a 4000 wide crop rect gives sampling 2; only the width sets
      // the ratio.
      sampling = cropRect.width.roundToInt() / exportWidth.toFloat()
    } else {
      exportWidth = cropRect.width.roundToInt();
      exportHeight = cropRect.height.roundToInt();
      sampling = 1f
    }

    // Decide to use just one chunk
    exportInOneChunk = exportWidth < 64 || exportHeight < 64

    if (exportInOneChunk) {
      chunksPerLine = 1
      chunksLineCount = 1
      chunkWidth = exportWidth
      chunkHeight = exportHeight
    } else {
      // MaxPerLine
      val maxTextureCount = maxTextureSizeJpeg
      // A width of 6000 with a 1448 limit gives ceil(4.14) = 5 chunks per line; fewer than 3 is
      // raised to 3.
      chunksPerLine = (ceil(exportWidth / maxTextureCount).toInt() butMin 3)

      // 4 Byte per Pixel * ImageSize >  maxMemoryConsumption = LineMax
      val maxLineSize = maxMemoryConsumption * 1.0
      val imageSizeMB = (exportWidth * exportHeight) * 4.0

      // Max Lines per part
      chunksLineCount = (ceil(imageSizeMB /  maxLineSize).toInt() butMin 3)

      // 4000 / 3 gives a chunk height of 1334 before alignment.
      chunkHeight = ceil(exportHeight.toFloat() / chunksLineCount).toInt()

      if (exportWidth % 8 == 0) {
        chunkWidth = ceil(exportWidth.toFloat() / chunksPerLine).toInt()
        // Rounded up to a multiple of 8, e.g. 1334 becomes 1336.
        chunkHeight += (8 - chunkHeight % 8) % 8
      } else {
        chunkWidth = ceil(exportWidth.toFloat() / chunksPerLine).toInt()
        // Rounded up to a multiple of 64, e.g. 1334 becomes 1344; if that exceeds the texture
        // limit, 64 is taken off again.
        chunkHeight += (64 - chunkHeight % 64) % 64
        if (chunkHeight > maxTextureCount) {
          chunkHeight -= 64
        }
        if (chunksLineCount * chunkHeight > exportHeight) {
          // Aligning can make the rows overshoot the image, so the line count is recomputed from
          // the aligned height.
          chunksLineCount = ceil(exportHeight.toFloat() / chunkHeight).toInt()
        }
      }
    }

    stepCount = chunksLineCount * chunksPerLine

    if (exportInOneChunk) {
      // The single-chunk JPEG goes to a temp file first; EXIF is merged when finishing.
      nativeEncodeTempFile = createTempFile()
      outputStream = FileOutputStream(nativeEncodeTempFile)
      return
    }

    // The native header is written to a temp file, then copied with EXIF into the final output;
    // outputStream stays open to receive the chunk data.
    createTempFile().let { headerFile ->
      FileOutputStream(headerFile).use {
        writeHeader(
            it,
            buffer,
            exportWidth,
            exportHeight,
            chunkWidth,
            chunkHeight,
            exportQuality
        )
      }

      FileInputStream(headerFile).use { headerIn ->
        val exifMode = saveSettings.exifMode
        exifMode.setExifTagValue(
            Exify.TAG.ORIENTATION, 1.toShort()
        )

        val outputUri = saveState.outputUri!!
        outputStream = Encoder.createOutputStream(outputUri) ?: return@startExport

        Decoder.getInputStream(loadSettings.source).use { originalIn ->
          exifMode.writeExif(
              originalIn, headerIn, outputStream, false
          )
        }

        val source = loadSettings.source
        if (source != null) {
          ExifUtils.printRedactionWarning(source)
        }
      }

      // The header copy is complete at this point, so the temp file can be removed.
      headerFile.delete()
    }
  }

  override fun startChunkBench() {}

  override fun interruptChunkBench() {}

  companion object {
    /**
     * The lazy delegate ensures System.loadLibrary runs at most once per process.
     */
    private val lazyLoadNativeLib by lazy {
      System.loadLibrary("native-jpeg")
    }
  }

}
