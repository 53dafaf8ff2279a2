/*
 * Draws a watermark image on top of the rendered picture. doOperation gets the source texture and
 * takes the visible fit rect from TransformSettings. When that rect has changed by at least
 * CACHE_THRESHOLD, or a refresh was requested, it starts LoadWatermarkBitmapTask, which rasterizes
 * the watermark at a size scaled to that region and hands the bitmap to watermarkTexture. Until
 * the first bitmap is there, the source texture is returned unchanged and the result is flagged
 * incomplete. After that, the source is copied into a framebuffer and the watermark quad is drawn
 * over it, placed by the alignment and inset in WatermarkSettings.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.RectF

import javax.microedition.khronos.opengles.GL10

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.RectEdge
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils

import programs.GlProgramShapeDraw

import app.render.GlRenderer

/**
 * Renders a watermark over the streamed source texture into a [GlFrameBufferTexture].
 * The watermark is loaded from [WatermarkSettings].
 */
open class RoxWatermarkOperation : RoxGlOperation() {

    /**
     * The thread name includes the identity hash of the outer operation, so each operation
     * instance gets its own task name.
     */
    inner class LoadWatermarkBitmapTask : ThreadUtils.ReplaceThreadRunnable(
        "WatermarkRenderer${System.identityHashCode(this@RoxWatermarkOperation)}"
    ) {
        override fun run() {
            watermarkSettings.image?.run {
                // The source image size is read only once and kept until glSetup or
                // invalidateImageSource clears the cache.
                val imageSize = cachedWatermarkImageSize
                    ?: size.also { cachedWatermarkImageSize = it }
                val targetRatio = imageSize.aspect
                // The watermark's longer side is a fraction of the shorter visible side: size 0.2
                // on a 1000x800 region gives 160.
                val watermarkSize = watermarkSettings.size * min(
                    cachedVisibleRegionWidth,
                    cachedVisibleRegionHeight
                )
                val watermarkHeight: Float
                val watermarkWidth: Float
                // Example: a 400x200 image has aspect 2, so it becomes 160 wide and 80 high; a
                // 200x400 image becomes 80 wide and 160 high.
                if (targetRatio > 1) {
                    watermarkWidth = watermarkSize
                    watermarkHeight = watermarkWidth / targetRatio
                } else {
                    watermarkHeight = watermarkSize
                    watermarkWidth = watermarkHeight * targetRatio
                }
                val bitmap = getBitmap(watermarkWidth.roundToInt(), watermarkHeight.roundToInt(), true)
                if (bitmap != null) {
                    // upload directly on the GL thread, otherwise hand the bitmap over
                    if (Thread.currentThread() is GlRenderer) {
                        watermarkTexture.setBitmap(bitmap)
                    } else {
                        watermarkTexture.queueBitmap(bitmap)
                    }
                    // The gate opens only once a bitmap exists; until then doOperation keeps
                    // returning the plain source.
                    isInitialTextureRendered = true
                    flagAsDirty()
                }
                // This is cleared even when getBitmap returns null, so a later frame can start
                // another load.
                isWatermarkLoading = false
            }
        }
    }

    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }
    private val watermarkTexture by SetupInit { GlImageTexture.LINEAR() }
    private val watermarkRect by SetupInit { GlRect() }
    private val frameBufferTexture: GlFrameBufferTexture by SetupInit {
        GlFrameBufferTexture().apply {
            // use linear filtering
            setBehave(GL10.GL_LINEAR)
        }
    }

    private var isWatermarkLoading: Boolean = false
    /**
     * -1 means no region has been cached yet, so isCacheStale reports stale and the first frame
     * always loads.
     */
    private var cachedVisibleRegionWidth = -1f
    private var cachedVisibleRegionHeight = -1f
    /**
     * Set by invalidateImageSize to force one reload even when the region is within the threshold.
     */
    private var needsRefresh: Boolean = false
    private var cachedWatermarkImageSize: ImageSize? = null

    private val watermarkSettings by lazy { stateHandler.getStateModel(WatermarkSettings::class.java) }
    private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private var isInitialTextureRendered = false

    private val loadWatermarkBitmapTask: LoadWatermarkBitmapTask = LoadWatermarkBitmapTask()

    override val estimatedMemoryConsumptionFactor: Float = 1.5f

    /**
     * With a cached width of 1000, a new width of 1100 (difference 100) reuses the bitmap, while
     * 1200 (difference 200, not below 128) triggers a reload.
     */
    private fun isCacheStale(rect: MultiRect): Boolean = cachedVisibleRegionWidth == -1f ||
            cachedVisibleRegionHeight == -1f ||
            abs(rect.width - cachedVisibleRegionWidth) >= CACHE_THRESHOLD ||
            abs(rect.height - cachedVisibleRegionHeight) >= CACHE_THRESHOLD

    /**
     * Clearing the cache and the gate makes the first frame after setup load the bitmap again.
     */
    override fun glSetup(): Boolean {
        isInitialTextureRendered = false
        isWatermarkLoading = false
        cachedVisibleRegionWidth = -1f
        cachedVisibleRegionHeight = -1f
        cachedWatermarkImageSize = null
        return true
    }

    @Suppress("MagicNumber")
    private fun obtainWatermarkRect(rect: MultiRect): MultiRect {
        val minWidthHeight = min(rect.width, rect.height)
        // Inset and size are fractions of the shorter side: inset 0.05 on a 1000x800 rect gives 40
        // px.
        val insetPx = watermarkSettings.inset * minWidthHeight
        val sizePx = watermarkSettings.size.toDouble() * minWidthHeight
        // The watermark's own pixel size sets the aspect inside a sizePx square; the texture size
        // is used when no image size is cached.
        val targetRect = MultiRect.generateCenteredRect(
            (cachedWatermarkImageSize?.width ?: watermarkTexture.width).toDouble(),
            (cachedWatermarkImageSize?.height ?: watermarkTexture.height).toDouble(),
            sizePx,
            sizePx
        )
        val edge: RectEdge?

        val edgeX: Float
        val edgeY: Float
        // Each corner alignment anchors that corner of the watermark one inset in from the
        // matching corner of the visible rect, for example TOP_LEFT at (left+40, top+40).
        when(watermarkSettings.alignment) {
            WatermarkSettings.Alignment.TOP_LEFT -> {
                edge = RectEdge.TOP_LEFT
                edgeX = rect.left + insetPx
                edgeY = rect.top + insetPx
            }
            WatermarkSettings.Alignment.TOP_RIGHT -> {
                edge = RectEdge.TOP_RIGHT
                edgeX = rect.right - insetPx
                edgeY = rect.top + insetPx
            }
            WatermarkSettings.Alignment.BOTTOM_LEFT -> {
                edge = RectEdge.BOTTOM_LEFT
                edgeX = rect.left + insetPx
                edgeY = rect.bottom - insetPx
            }
            WatermarkSettings.Alignment.BOTTOM_RIGHT -> {
                edge = RectEdge.BOTTOM_RIGHT
                edgeX = rect.right - insetPx
                edgeY = rect.bottom - insetPx
            }
            WatermarkSettings.Alignment.CENTER -> {
                // CENTER has no edge; the anchor point is the center of the visible rect.
                edge = null
                edgeX = rect.centerX()
                edgeY = rect.centerY()
            }
        }
        targetRect.setEdgeOffsetTo(edge, edgeX, edgeY)

        return targetRect
    }

    /**
     * Position is recomputed on every frame by obtainWatermarkRect, so a redraw is enough and no
     * bitmap reload is needed.
     */
    fun invalidatePosition() {
        flagAsDirty()
    }

    fun invalidateImageSize() {
        needsRefresh = true
        flagAsDirty()
    }

    /**
     * Clearing the cached size makes the task read the new image's size, and resetting the gate
     * keeps the old watermark from being drawn until the new bitmap arrives.
     */
    fun invalidateImageSource() {
        cachedWatermarkImageSize = null
        isInitialTextureRendered = false
        invalidateImageSize()
    }

    @Suppress("ComplexMethod")
    override fun doOperation(requested: Requested): GlTexture {
        val mark = RecyclerMark.obtain()
        val request = Request.generateSourceRequest(requested)
        val texture = requestSourceAsTexture(request)
        request.recycle()

        // fast exit if we have no watermark
        if (watermarkSettings.image == null) {
            mark.recycle()
            return texture
        }
        val watermarkRect = transformSettings.obtainFitRect(requested.transformation)
        // Every exit path below calls mark.recycle(), and the fit rect is attached to the mark's
        // chain first.
        mark.last.setAlsoRecyclable(watermarkRect)
        mark.last = watermarkRect
        val targetWidth = watermarkRect.width
        val targetHeight = watermarkRect.height

        // No new load starts while one is in progress. The cached size is updated before the load
        // so that the task scales to this region.
        if (!isWatermarkLoading && (needsRefresh || isCacheStale(watermarkRect))) {
            isWatermarkLoading = true
            needsRefresh = false
            cachedVisibleRegionWidth = targetWidth
            cachedVisibleRegionHeight = targetHeight
            // preview loads in the background, export loads in place
            if (requested.isPreviewMode) {
                loadWatermarkBitmapTask()
            } else {
                // Export runs the task on the current thread, so the gate below is already open in
                // the same call.
                loadWatermarkBitmapTask.run()
            }
        }

        // skip drawing until the initial bitmap is loaded
        if (!isInitialTextureRendered) {
            // The result is marked incomplete because the watermark is still missing from it.
            flagAsIncomplete()
            mark.recycle()
            return texture
        }

        val viewPort = requested.region

        val targetRect = obtainWatermarkRect(watermarkRect)
        mark.last.setAlsoRecyclable(targetRect)
        mark.last = targetRect

        // watermark is (fully) outside the viewport, don't draw anything
        if (!RectF.intersects(viewPort, targetRect)) {
            mark.recycle()
            return texture
        }

        this.watermarkRect.setShape(targetRect, viewPort = viewPort)

        // The source is copied first so that the watermark is drawn on top of the image instead of
        // onto an empty buffer.
        frameBufferTexture.copyFrom(texture)
        val frameBuffer = frameBufferTexture
        try {
            frameBuffer.startRecord(false, 0)
            this.watermarkRect.enable(shapeDrawProgram)
            shapeDrawProgram.setUniformImage(watermarkTexture)
            this.watermarkRect.draw()
            this.watermarkRect.disable()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // stopRecord runs in finally so that recording always ends, even when drawing throws.
            frameBuffer.stopRecord()
        }
        mark.recycle()

        return frameBufferTexture
    }


    companion object {
        @JvmField
        var CACHE_THRESHOLD = 128L
    }
}
