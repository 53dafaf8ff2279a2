/*
 * Renders a masked crop on the GPU: the source image is fetched as a texture and, only when the
 * crop aspect is a masked one, the mask is exported or a preview is shown, and the transform is
 * not in edit mode, it is drawn through the crop mask program into a linear-filtered framebuffer.
 * The mask is positioned at the centre of the fit rectangle of the requested transformation, sized
 * from half its shorter side, and mapped onto the requested region using the current image
 * rectangle. The program and framebuffer come from SetupInit, and the settings models are looked
 * up lazily from the state handler.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.programs.GlProgramCropMask
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlLimits
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import kotlin.math.min

class RoxCropMaskOperation : RoxGlOperation() {

  override fun getEstimatedMemoryConsumptionFactor() = 1f


  private val cropMaskProgram by RoxOperation.SetupInit { GlProgramCropMask() }

  private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }

  private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

  private val frameBufferTexture by RoxOperation.SetupInit {
    // To prevent nearest neighbor
    GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR, 10242) }
  }

  override fun flagAsDirty() {
    super.flagAsDirty()
  }

  override fun doOperation(
    requested: Requested
  ): GlLimits {

    var result: GlLimits = Request.generateSourceRequest(requested).let { newRequest ->
      val temp = requestSourceAsTexture(newRequest)
      newRequest.recycle()
      return@let temp
    }

    val cropConfig: CropAspectAsset = transformSettings.aspectConfig
    // Any one of these three conditions returns the source unchanged, without touching the
    // framebuffer.
    if (!cropConfig.isMaskedCrop ||
      !(cropConfig.shouldExportCropMask() || requested.isPreviewMode) ||
      transformSettings.isInEditMode
    ) {
      return result
    }

    val fitRect: MultiRect = transformSettings.obtainFitRect(requested.transformation)
    // A pooled copy of the image rectangle, handed back with recycle() after drawing.
    val imageRectF: MultiRect = MultiRect.obtain(showState.imageRectF)

    val posX: Float = fitRect.centerX()
    val posY: Float = fitRect.centerY()
    // Half the shorter fit-rect side: an 800 by 600 fit rect gives 300, then 299.5 after the
    // shrink below.
    var radio: Float = min(fitRect.width, fitRect.height) / 2f

    // shrink the radius by half a pixel
    radio = radio - 0.5f


    val texture = frameBufferTexture
    texture.changeSize(result)
    try {
      texture.startRecord(true, 0)
      // Tells the program whether the source is an external texture, set before use() is called on
      // it.
      cropMaskProgram.setUseDynamicInput(result.isExternalTexture)
      try {
        texture.startRecord(true, 0)

        cropMaskProgram.apply {
          use()
          // Maps the requested region against the image rectangle to the framebuffer's pixel size.
          setChunkWorldCords(requested.region, imageRectF, frameBufferTexture.width, frameBufferTexture.height)
          color = transformSettings.cropMaskColor
          setUniformTexSize(texture.width, texture.height)
          setUniformSize(radio)
          setUniformGradientSize(1f)
          setUniformStartPosition(posX, posY)
          setUniformImage(result)
          blitToViewPort()
        }
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        texture.stopRecord()
      }
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      texture.stopRecord()
    }
    // The pooled rectangle is returned whether or not drawing succeeded, since exceptions above
    // are only printed.
    imageRectF.recycle()

    result = frameBufferTexture

    return result
  }


}
