/*
 * GL view that draws the current preview texture through the chosen filter. setFilter stores the
 * filter asset and marks the LUT for upload. Each frame clears to black, picks the LUT program,
 * the duotone program or a plain draw by filter type, and draws a full rect. It then posts another
 * render while attached, so frames keep coming without outside calls.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.opengl.GLES20
import android.util.AttributeSet
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlRectVertices
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.opengl.programs.GlProgram3DLut
import ly.img.android.pesdk.backend.opengl.programs.GlProgramDuoTone
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUITextureView
import ly.img.android.opengl.programs.GlProgramShapeDraw

open class FilterPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImgLyUITextureView(context, attrs, defStyleAttr) {
    private val shape by SetupInit { GlRect(GlRectVertices.DEFAULT, true) }

    private val lutProgram by SetupInit { GlProgram3DLut() }
    private val duoToneProgram by SetupInit { GlProgramDuoTone() }
    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }

    /**
     * The LUT image is sampled with nearest filtering and clamped at its edges rather than
     * interpolated or wrapped.
     */
    private val lutTexture by SetupInit {
        GlImageTexture().apply {
            setBehave(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE)
        }
    }

    /**
     * Set by setFilter and glSetup and consumed once in onDrawGl by compareAndSet. The LUT bitmap
     * is uploaded only on the first draw after a change, even if setFilter runs on another thread.
     */
    private var reloadLut = AtomicBoolean(false)

    override fun onDrawGl() {

        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Read once, so every branch of this frame uses the same filter even if setFilter replaces
        // it meanwhile.
        val filter = currentFilter
        val texture = RoxLoadOperation.getPreviewTexture()
        // With no preview texture, the frame shows only the black clear.
        if (texture != null) {
            if (filter is LutColorFilterAsset) {
                if (reloadLut.compareAndSet(true, false)) {
                    lutTexture.setBitmap(filter.lutBitmap)
                }

                // Each branch tells its program whether the source is an external texture before
                // enabling the shape with it.
                lutProgram.setUseDynamicInput(texture.isExternalTexture)
                shape.enable(lutProgram)
                lutProgram.setUniformLutTexture(lutTexture)
                lutProgram.setUniformHTileCount(filter.horizontalTileCount)
                lutProgram.setUniformVTileCount(filter.verticalTileCount)
                lutProgram.setUniformIntensity(1f)
                lutProgram.setUniformTexRes(filter.textureSize)
                lutProgram.setUniformImage(texture)
                shape.draw()
                shape.disable()

            } else if (filter is DuotoneFilterAsset) {

                duoToneProgram.setUseDynamicInput(texture.isExternalTexture)
                shape.enable(duoToneProgram)
                duoToneProgram.setUniformIntensity(1f)
                duoToneProgram.setUniformImage(texture)
                duoToneProgram.setUniformLight(filter.lightColor)
                duoToneProgram.setUniformDark(filter.darkColor)
                shape.draw()
                shape.disable()

            } else {

                // Any other filter type, or no filter at all, draws the preview unchanged.
                shapeDrawProgram.setUseDynamicInput(texture.isExternalTexture)
                shape.enable(shapeDrawProgram)
                shapeDrawProgram.setUniformImage(texture)
                shape.draw()
                shape.disable()
            }
        }

        // Posting render back to the UI thread after every frame keeps redrawing continuously;
        // once detached, the loop stops.
        if (isAttached()) post {
            render()
        }
    }

    private var currentFilter: FilterAsset? = null

    fun setFilter(filter: FilterAsset) {
        currentFilter = filter
        reloadLut.set(true)
    }

    override fun glSetup(): Boolean {
        // After GL setup, the next draw pushes the LUT bitmap again.
        reloadLut.set(true)
        return true
    }
}
