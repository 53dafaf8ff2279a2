/*
 * Draws a decorative frame over the image by rasterizing the selected frame asset into a bitmap,
 * uploading it as a texture and drawing it through an opacity shader. GL setup, settings changes
 * and image-rect changes all go through reloadFrame. For a non-frame asset it clears the texture
 * inline; otherwise it runs frameReloadTask, which commits the asset to currentFrameConfig,
 * rebuilds the bitmap and renders. Preview drawing stretches the last built texture, while export
 * rebuilds it at the requested region's size. Touch gestures pan, scale and rotate the crop rect,
 * and the UI pass shades everything outside the visible image region.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF

import kotlin.math.roundToInt

import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlLimits
import ly.img.android.pesdk.backend.frame.FrameDrawer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.programs.GlProgramFrameOpacity
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ColorMatrixUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

open class FrameGlLayer(stateHandler: StateHandler, private var settings: FrameSettings) : GlLayer(stateHandler) {

    private val transformSettings by lazy {
        this.stateHandler.getStateModel(TransformSettings::class.java)
    }

    private val imageRectF = RectF()

    private
    /**
     * The asset that drawing actually uses. onDrawLayer reads this rather than
     * settings.frameConfig, so a newly chosen frame appears only once reloadFrame or
     * frameReloadTask has committed it.
     */
    var currentFrameConfig: FrameAsset = settings.frameConfig

    @Suppress("LeakingThis")
    private
    /**
     * Crop rect captured at the gesture checkpoint; every move rebuilds from this snapshot, so
     * transform differences are applied to the start state instead of accumulating.
     */
    val startCropRect = MultiRect.permanent()
    private var isMoving = false
    private var startRotation = 0f
    private var startX = 0f
    private var startY = 0f

    private val outerRangePaint = Paint()

    private val frameRect by GlLayerBase.SetupInit { GlRect() }
    private val frameTexture by GlLayerBase.SetupInit { GlImageTexture.LINEAR() }
    private val frameDrawProgram by GlLayerBase.SetupInit { GlProgramFrameOpacity() }

    /**
     * Without a request, the frame is laid out on the visible image region (preview); with one, it
     * uses the crop rect and is sized to the requested region. Every obtained rect is chained onto
     * recycleMark so that a single recycle call releases them all.
     */
    @Synchronized
    private fun createFrame(asset: FrameAsset, requested: Requested? = null) {
        // Temporary rects are chained to this mark and recycled together at the end
        val recycleMark = RecyclerMark.obtain()
        if (!asset.isNonFrame) {
            val templateRect: MultiRect

            if (requested == null) {
                templateRect = showState.obtainVisibleImageRegion()
                recycleMark.last.alsoRecyclable = templateRect
                recycleMark.last = templateRect
            } else {
                templateRect = transformSettings.obtainCropRect()
                recycleMark.last.alsoRecyclable = templateRect
                recycleMark.last = templateRect
            }

            val contentRect: RectF = requested?.region ?: templateRect

            val w = contentRect.width().roundToInt()
            val h = contentRect.height().roundToInt()

            // Each side is capped at half the maximum texture size, e.g. a max of 4096 turns a
            // 3000-wide region into a 2048-wide bitmap.
            val bitmapWidth = w.butMax(GlLimits.maxTextureSize() / 2)
            val bitmapHeight = h.butMax(GlLimits.maxTextureSize() / 2)

            val bitmap = Bitmap.createBitmap(
                bitmapWidth,
                bitmapHeight,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            // With the numbers above the scale is 2048 / 3000 ≈ 0.68, so drawing in content units
            // fits the smaller bitmap; butMax(1f) stops rounding of w or h from enlarging the
            // drawing.
            val widthPixelScale = bitmap.width / contentRect.width()
            val heightPixelScale = bitmap.height / contentRect.height()

            canvas.scale(
                widthPixelScale.butMax(1f),
                heightPixelScale.butMax(1f)
            )

            // Clears to transparent so pixels the frame does not paint stay see-through when the
            // texture is blended.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            val templateRectRoundOut = templateRect.obtainRoundOut()
            // The rounded-out rect is wrapped in its own mark so it joins the same recycle chain
            // as the template rect.
            val roundOutMark = RecyclerMark.obtain()
            roundOutMark.wrappedObj = templateRectRoundOut
            recycleMark.last.alsoRecyclable = roundOutMark
            recycleMark.last = roundOutMark
            FrameDrawer.draw(asset, canvas, templateRectRoundOut, contentRect, settings.frameScale)

            frameTexture.setBitmap(bitmap)
        }
        // Also runs for non-frame assets, where only the mark itself is released.
        recycleMark.recycle()
    }

    override fun onActivated() {
        super.onActivated()
        showState.fitImageToStage(true)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        showState.fitImageToStage(true)
    }

    override fun onDrawLayer(requested: Requested) {
        val asset = currentFrameConfig
        if (!asset.isNonFrame) {
            val useRect: MultiRect
            // Preview maps the cached texture onto the fit rect, while export rebuilds the frame
            // synchronously at full request size.
            if (requested.isPreviewMode) {
                useRect = transformSettings.obtainFitRect(requested.transformation)
            } else {
                createFrame(asset, requested)
                // Copies the region so that the single recycle call at the end works for both
                // branches.
                useRect = MultiRect.obtain(requested.region)
            }

            val contentRect: MultiRect = requested.region

            frameDrawProgram.setProgramConfig(frameTexture.isExternalTexture)

            frameRect.setShape(useRect, null, contentRect)

            with(frameRect) {
                with(frameDrawProgram) {
                    enable(this)
                    setUniformImage(frameTexture)

                    // Opacity is applied by a color matrix in the shader, so changing it needs no
                    // bitmap rebuild.
                    setAndroidColorMatrix(ColorMatrixUtils.generateOpacityMatrix(settings.frameOpacity))
                }

                draw()
                disable()
            }

            useRect.recycle()
        }
    }

    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (!isEnabled) {
            return
        }

        // The shading color differs while a drag is in progress.
        val frameOuterRangeColor = if (isMoving) OUTER_RANGE_DRAG_COLOR else OUTER_RANGE_IDLE_COLOR

        outerRangePaint.color = frameOuterRangeColor
        outerRangePaint.style = Paint.Style.FILL
        val viewWidth = canvas.width.toFloat()
        val viewHeight = canvas.height.toFloat()

        val imageRegion = showState.obtainVisibleImageRegion()
        // top
        canvas.drawRect(0f, 0f, viewWidth, imageRegion.top, outerRangePaint)
        // left
        canvas.drawRect(0f, imageRegion.top, imageRegion.left, imageRegion.bottom, outerRangePaint)
        // right
        canvas.drawRect(imageRegion.right, imageRegion.top, viewWidth, imageRegion.bottom, outerRangePaint)
        // bottom
        canvas.drawRect(0f, imageRegion.bottom, viewWidth, viewHeight, outerRangePaint)

        imageRegion.recycle()
    }

    /**
     * Rendering is skipped until GL setup has finished.
     */
    internal fun onLayerDirty() {
        if (isSetupDone) {
            render()
        }
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        super.onMotionEvent(event)
        if (!isEnabled) {
            return
        }

        val cropRect = transformSettings.obtainCropRect()

        when {
            event.isRelease -> {
                isMoving = false
                // Ending a drag refits the stage to the final crop rect.
                showState.fitImageToStage(cropRect, false)
            }
            event.isCheckpoint -> {
                // The checkpoint records the start center, rotation and rect that the following
                // move events are measured against.
                startX = cropRect.centerX()
                startY = cropRect.centerY()
                startRotation = transformSettings.rotation
                startCropRect.set(cropRect)
                isMoving = true
            }
            isMoving -> {
                val diff = event.obtainTransformDifference()
                cropRect.set(startCropRect)
                // Scaling by the inverse means a pinch with scale 2 halves the crop rect, so the
                // image appears enlarged.
                cropRect.scaleCentered(1 / diff.scale)
                // The center moves against the finger, e.g. start (500, 400) with a diff of (20,
                // -10) gives (480, 410).
                cropRect.setCenter(startX - diff.xDiff, startY - diff.yDiff)
                transformSettings.setCropRect(cropRect)
                transformSettings.rotation = startRotation + diff.angleDiff
                diff.recycle()
                showState.fitImageToStage(false)
            }
        }

        // Reached on every branch, including events that match none of the cases.
        cropRect.recycle()
    }

    fun onSettingsChangeEvent() {
        if (this.isSetupDone) {
            reloadFrame()
        }
    }

    @Synchronized
    @SuppressLint("WrongThread")
    protected fun reloadFrame() {
        // The non-frame path runs inline; real frames are rebuilt by frameReloadTask, which also
        // switches currentFrameConfig.
        val frameConfig = settings.frameConfig
        if (!frameConfig.isNonFrame) {
            frameReloadTask.invoke()
        } else {
            currentFrameConfig = frameConfig
            frameTexture.setBitmap(BitmapFactoryUtils.NOTHING_BITMAP)
            render()
        }
    }

    override fun setImageRect(rect: Rect) {
        // The rect is stored before reloading, and render is called even before setup.
        imageRectF.set(rect)
        if (isSetupDone) {
            reloadFrame()
        }
        render()
    }

    /**
     * Equality depends only on the runtime class, so any two instances of the same class are
     * equal; hashCode below uses the class to stay consistent with this.
     */
    override fun equals(obj: Any?) = obj != null && javaClass == obj.javaClass

    override fun glSetup(): Boolean {
        reloadFrame()
        return true
    }

    private val frameReloadTask = object : ThreadUtils.ReplaceThreadRunnable(frameLoadTaskId) {
        @Synchronized
        override fun run() {
            // Commits the asset before building the bitmap, then renders, so the draw that follows
            // uses the matching texture.
            val frameConfig = settings.frameConfig
            currentFrameConfig = frameConfig
            createFrame(frameConfig)
            render()
        }
    }


    override fun hashCode() = javaClass.hashCode()

    override fun isRelativeToCrop(): Boolean {
        return true
    }

    companion object {
        private const val frameLoadTaskId = "FrameLoad"
        /**
         * These colors are mutable and shared by every instance; each onDrawUI pass reads them
         * again.
         */
        var OUTER_RANGE_DRAG_COLOR = 0xCC000000.toInt()
        var OUTER_RANGE_IDLE_COLOR = Color.BLACK
    }
}
