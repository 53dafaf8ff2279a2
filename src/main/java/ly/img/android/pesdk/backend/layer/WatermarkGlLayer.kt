/*
 * Draws a fixed 512×512 texture as a layer fitted to the current image region. glSetup creates the
 * scissor, shape, texture and draw program once per GL context and uploads the bitmap, and
 * onDrawLayer then positions the texture over the image's fit rectangle on every frame. Corner
 * points pass through the requested transformation and the stage mapper before the shape is drawn
 * as a four-vertex triangle strip inside a scissor box. The layer draws no UI overlay and ignores
 * touches.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20

import ly.img.android.ApplicationContextProvider
import ly.img.android.opengl.canvas.LayerShape
import ly.img.android.opengl.canvas.Scissor
import ly.img.android.opengl.canvas.Stage
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

import programs.GlProgramShapeDraw

@SuppressLint("ViewConstructor")
internal class WatermarkGlLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {

    private val transformSettings: TransformSettings = stateHandler.getStateModel(TransformSettings::class.java)

    init {
        // With willDrawUi false, GlLayerBase.render only marks the preview dirty and never posts a
        // UI overlay redraw for this layer.
        willDrawUi = false
    }

    /**
     * Unit texture coordinates for the four corners, in the order a four-vertex GL_TRIANGLE_STRIP
     * needs: (0,0), (0,1), (1,0), (1,1).
     */
    private val texturePosData = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    /**
     * Both arrays hold four x,y corner pairs, so each has 8 floats; they are reused on every frame
     * instead of being allocated.
     */
    private val layerPosData = FloatArray(8)
    private val backgroundTexturePosData = FloatArray(8)

    private val imageRect = Rect()
    private val imageRectF = RectF()

    private lateinit var texture: GlImageTexture

    private lateinit var programLayerDraw: GlProgramShapeDraw
    private lateinit var layerShape: LayerShape
    private lateinit var scissor: Scissor

    /**
     * The rect and bitmap sizes both match the 512×512 source size used in
     * getTextureDestinationRect.
     */
    private fun loadTexture() {
        // Make a rect with the full size of the bitmap
        val rect: MultiRect = MultiRect.obtain(0, 0, 512, 512)

        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        val preparedBitmap = ApplicationContextProvider.prepareBitmap(bitmap, rect, 0f, 0f)

        // The pooled rect goes back to its pool right after prepareBitmap, so it must not be used
        // after this line.
        rect.recycle()

        texture.upload(preparedBitmap)
    }

    /**
     * The texture object must exist and have its filtering set before loadTexture uploads into it.
     * Returning true tells GlLayer.glDrawLayer that setup succeeded, so it is not run again until
     * the GL context is lost.
     */
    override fun glSetup(): Boolean {
        scissor = Scissor()
        layerShape = LayerShape(Stage.DEFAULT_MODE, false)

        texture = GlImageTexture()
        texture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)

        loadTexture()

        programLayerDraw = GlProgramShapeDraw()
        return true
    }

    /**
     * Builds a rect from the 512×512 source size and the context rect's width and height, then
     * moves its center onto the center of the context rect. The caller owns the returned pooled
     * rect and must recycle it.
     */
    fun getTextureDestinationRect(contextRect: RectF): MultiRect {
        return MultiRect.generateCenteredRect(
            MultiRect.obtain(),
            512.0,
            512.0,
            contextRect.width(),
            contextRect.height(),
            false
        ).setCenter(contextRect.centerX(), contextRect.centerY())
    }

    override fun onDrawLayer(requested: Requested) { // Use the region given in the requested object
        // Get the outline rectangle of the image within the region
        val imageFitRect = transformSettings.obtainFitRect(requested.transformation)

        // Prepare the different regions for later use.
        val region = requested.region

        // The scissor limits drawing to the image fit rect within the requested region until it is
        // disabled at the end of this method.
        scissor.update(imageFitRect, region).enable()

        val finalRect = getTextureDestinationRect(imageFitRect)
        // The edges are copied out before both pooled rects are recycled, because neither rect may
        // be read after recycle.
        finalRect.getEdges(backgroundTexturePosData)
        finalRect.recycle()
        imageFitRect.recycle()

        // Because the image may be rotated the vertex positions need to be calculated.
        val transformation = Transformation.obtain()
        transformation.set(requested.transformation) // The transform from the layer.
        transformation.mapPoints(backgroundTexturePosData)
        transformation.recycle()

        // layerPosData starts as a copy of the transformed corners and is then mapped into the
        // requested region, while backgroundTexturePosData keeps the unmapped corners.
        System.arraycopy(backgroundTexturePosData, 0, layerPosData, 0, 8)

        val mapper = Stage.mapper
        mapper.setPoints(backgroundTexturePosData, requested.region)
        mapper.mapToRegion(
            layerPosData,
            requested.region
        )
        layerShape.setPositions(layerPosData, texturePosData, backgroundTexturePosData)

        // Bind the program to the shape
        layerShape.bind(programLayerDraw)
        // Set the texture as the image uniform of the program
        programLayerDraw.setUniformImage(texture)
        // Draw the image / layer
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Unbinding the shape and disabling the scissor after the draw keeps later layers from
        // inheriting this shape binding or clip box.
        layerShape.unbind()
        scissor.disable()
    }

    override fun doRespondOnClick(event: TransformedMotionEvent) = false

    override fun onMotionEvent(event: TransformedMotionEvent) {}

    override fun render() {
        super.render()
    }

    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        imageRectF.set(rect)
    }

    override fun isRelativeToCrop() = false

}
