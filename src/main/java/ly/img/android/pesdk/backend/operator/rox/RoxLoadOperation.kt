/*
 * Supplies the base texture that later render operations draw on: either a texture handed in for
 * the requested region, or a region drawn from a tiled texture that holds the loaded image or
 * video. doOperation picks between the two paths and keeps the compositionMode, videoLoaded and
 * pictureLoaded flags in step as it switches between them. glSetup must run before doOperation,
 * because it creates sourceTileTexture and the shared preview texture; onRelease frees the tiles
 * and marks that a reload is due. uploadImageToTexture reads LoadState and LoadSettings to choose
 * what goes into the tiles.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.net.Uri
import android.opengl.GLES20
import kotlin.math.roundToInt
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject.DelegateHolder
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlLimits
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.LoadState.SourceType
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 *  This Operation loads [ImageSource] or a video streaming from [LoadSettings]
 *  as base source on which the other render operations work on.
 *  Additional you get a preview low-size texture to [RoxLoadOperation.previewTexture].
 */
class RoxLoadOperation : RoxGlOperation() {
  var compositionMode = false
  /**
   * The picture and video flags are only recomputed when doOperation leaves composition mode.
   */
  private var pictureLoaded = false
  private var reloadNeeded = false
  private var sourceUri: Uri? = null
  private var videoLoaded = false
  private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
  private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
  private val loadSettings: LoadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
  private val requestedTexture: GlFrameBufferTexture by SetupInit {
    GlFrameBufferTexture().apply {
      setBehave(GLES20.GL_LINEAR)
    }
  }
  override val estimatedMemoryConsumptionFactor: Float = 1f
  private lateinit var sourceTileTexture: GlSourceTileTexture
  val previewShape: GlRect by SetupInit { GlRect() }

  companion object {
    /**
     * Held in the companion object, so one preview texture is shared by every instance and is
     * replaced each time an instance first runs glSetup.
     */
    var previewTexture: GlFrameBufferTexture? by DelegateHolder<GlFrameBufferTexture?> { null }
  }

  /**
   * Called when the operation needs to work.
   *
   * @param requested The [Requested] region to provide as texture.
   * @return The texture as [GlLimits]
   */
  override fun doOperation(requested:Requested): GlLimits {
    val sourceTileRenderTexture = sourceTextureAsRequestedOrNull(requested)

    if (sourceTileRenderTexture != null) {
      // A video playing before composition mode began is stopped once, when the first composed
      // frame arrives.
      if ((!compositionMode && videoLoaded)) {
        compositionMode = true

        sourceTileTexture.stopVideo()
        videoLoaded = false
      }

      compositionMode = true
      if (requested.isPreviewMode && (previewTexture != null)) {
        // The preview takes a square of side min(width, height) from the top-left corner, so a
        // 400×300 request copies a 300×300 area.
        val rect =  MultiRect.obtain(0, 0, requested.width, requested.height)
        val min = Math.min(rect.width, rect.height)
        rect.setSize(min, min, null)


        previewTexture!!.copyFrom(sourceTileRenderTexture, rect, requested.width, requested.height)
      }
      return sourceTileRenderTexture
    } else {
      // A full-resolution render with nothing loaded yet is marked incomplete, so it is requested
      // again later.
      if ((!requested.isPreviewMode && !videoLoaded) && !pictureLoaded) {
        flagAsIncomplete()
      }

      // On the first frame after composition mode ends, the flags are read again from the tile
      // texture and the source type.
      if (compositionMode) {
        compositionMode = false

        videoLoaded = (sourceTileTexture.isSourceLoaded()
            && loadState.sourceType == SourceType.VIDEO)
        pictureLoaded = (sourceTileTexture.isSourceLoaded()
            && loadState.sourceType == SourceType.IMAGE)

      }
      if (!requested.isPreviewMode) {
        if (!sourceTileTexture.isSourceLoaded()) {
          uploadImageToTexture()
        }
      } else {
        // Set by onRelease, so the first preview frame after a release triggers reloadVideo once.
        if (reloadNeeded) {
          reloadNeeded = false

          reloadVideo()
        }
      }

      // The output texture is resized to each request before the region is drawn into it.
      requestedTexture.changeSize(requested.width, requested.height)

      // The last argument is true only outside preview mode; a false return marks the frame
      // incomplete.
      if (!sourceTileTexture.drawRegion(requested.region, requestedTexture, !requested.isPreviewMode)) {
        flagAsIncomplete()
      }

      if (requested.isPreviewMode && (previewTexture != null)) {
        // The preview is drawn from a square trimmed from the requested region, using its smaller
        // side.
        val rect = MultiRect.obtain(requested.region)
        val min = Math.min(rect.width, rect.height)
        rect.setSize(min, min, null)

        sourceTileTexture.drawRegion(rect, previewTexture!!, false)
        rect.recycle()
      }
      // When caching is not allowed, the operation is marked dirty so the next frame renders it
      // again.
      if (!canCache) {
        flagAsDirty()
      }

      return requestedTexture
    }
  }

  /**
   * Creates the source tile texture and the preview texture on first call
   * and uploads the source once its info is ready.
   *
   * @return true if the source was uploaded.
   */
  override fun glSetup(): Boolean {
    // The tile texture and preview texture are built only once; later calls only retry the upload.
    if (!::sourceTileTexture.isInitialized) {
      sourceTileTexture = GlSourceTileTexture().apply {
        // Re-render on tile changes, except while exporting.
        setUpdateCallback {
          // Tile updates trigger a re-render, except during export.
          if (!saveState.isInExportMode) {
            flagAsDirty()
          }
        }
      }

      // The preview is a square of 72 × uiDensity pixels, rounded, so a density of 2 gives
      // 144×144.
      previewTexture = GlFrameBufferTexture((72.0f * uiDensity).roundToInt(), (72.0f * uiDensity).roundToInt())
      previewTexture!!.setBehave(GLES20.GL_LINEAR)
    }
    // Returns false until the source info is ready, and the upload waits until then.
    if (loadState.isSourceInfoReady) {
      uploadImageToTexture()
      return true
    }
    return false
  }

  public override fun onRelease() {
    super.onRelease()

    reloadNeeded = true
    if (::sourceTileTexture.isInitialized) {
      sourceTileTexture.releaseTiles()
    }
  }

  public fun uploadImageToTexture() {
    if (::sourceTileTexture.isInitialized) {


      val sourceUri = loadSettings.source
      // Nothing is loaded when the stored uri equals the current source.
      if ((this.sourceUri != sourceUri)) {
       
        when (loadState.sourceType) {
          // A video source leaves the tile texture unchanged here.
          SourceType.VIDEO -> {}
          SourceType.BROKEN -> {
            videoLoaded = false

            val errorPreview = ImageSource.create(R.drawable.imgly_broken_or_missing_file)
            // A broken source shows a bundled placeholder image in place of the file.
            sourceTileTexture.setImageSource(errorPreview,false)
          }
          else -> {
            videoLoaded = false
            pictureLoaded = true

            val create = ImageSource.create(loadSettings.source)
            // The export-mode flag is passed along with the image, and caching is then enabled.
            sourceTileTexture.setImageSource(create, saveState.isInExportMode)
            canCache = true
          }
        }
      }
    }
  }

  private fun reloadVideo() {
  }

}
