/*
 * Applies a clarity adjustment on the GPU: the source image is requested as a texture and, when
 * the clarity setting is non-zero, drawn through the clarity shader into this operation's own
 * framebuffer texture, which then becomes the result. The shader gets the source image, per-pixel
 * step sizes, the clarity value and a color matrix that lowers saturation and raises contrast in
 * proportion to clarity. The program and framebuffer are created through SetupInit, and the
 * settings model is looked up from the state handler on first use.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlLimits
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramClarity
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

class RoxClarityOperation : RoxGlOperation() {


    override fun getEstimatedMemoryConsumptionFactor() = 1f


    private val clarityProgram by RoxOperation.SetupInit { GlProgramClarity() }

    private val frameBufferTexture by RoxOperation.SetupInit {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }
    private val adjustmentSettings: ColorAdjustmentSettings by lazy {
        stateHandler.getStateModel(
            ColorAdjustmentSettings::class.java
        )
    }

    private val colorMatrix = ColorMatrix()

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    override fun doOperation(
        requested: Requested
    ): GlLimits {

        // The request is recycled as soon as its texture has been fetched; the returned texture
        // stays valid as the result.
        var result: GlLimits = Request.generateSourceRequest(requested)
            .let { request ->
                val temp = requestSourceAsTexture(request)
                request.recycle()
                return@let temp
            }

        // Zero clarity returns the source unchanged, skipping the shader pass and the framebuffer.
        if (adjustmentSettings.clarity == 0f) {
            return result
        }

        val texture = frameBufferTexture
        // The framebuffer is resized to match the source before drawing into it.
        texture.changeSize(result)
        try {
            texture.startRecord(true, 0)

            val clarity: Float = adjustmentSettings.clarity
            clarityProgram.apply {
                use()
                setUniformImage(result)
                // Reciprocals of the requested size, e.g. a 1000 px wide request gives 0.001.
                setUniformPixelDimension(1f / requested.width, 1f / requested.height)
                setUniformClarity(clarity)
                // The matrix field is reused across calls, so it is reset first; with clarity 1
                // this builds saturation -0.3 followed by contrast 0.1.
                colorMatrix.apply {
                    reset()
                    postConcat(ColorMatrixUtils.generateSaturationMatrix(-0.3f * clarity))
                    postConcat(ColorMatrixUtils.generateContrastMatrix(0.1f * clarity))
                }
                setAndroidColorMatrix(colorMatrix)
                blitToViewPort()
            }


        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Recording is ended even if drawing throws; exceptions are only printed, and the
            // framebuffer is still returned below.
            texture.stopRecord()
        }
        result = frameBufferTexture

        return result
    }


}
