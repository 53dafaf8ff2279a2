/*
 * A surface view that shows the editor preview with OpenGL through a RoxOperator and draws layer
 * overlays on the Android canvas. Touch input is mapped into image space with the inverse of
 * uiSafeTransformation. It then becomes a layer selection, a motion event for the active layer, or
 * a pan or zoom written back to the show state. Each GL frame copies uiSafeTransformation into
 * glSafeTransformation before rendering. Offscreen snapshots are a handshake through companion
 * flags: renderOffscreen sets a request and polls, and onDrawLayer on the GL thread fills in the
 * bitmap.
 */
package ly.img.android.pesdk.backend.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.opengl.GLES20
import android.util.AttributeSet
import android.view.MotionEvent

import ly.img.android.Pair2
import ly.img.android.ViewIds
import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUISurfaceView
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

open class GlGround
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImgLyUISurfaceView(context, attrs, defStyleAttr), RoxOperator.Callback {

    // Resolved on first access rather than at construction.
    private val editorSaveState: EditorSaveState by lazy {
        stateHandler.getStateModel(EditorSaveState::class.java)
    }

    private val layerListSettings: LayerListSettings by lazy {
        stateHandler.getStateModel(LayerListSettings::class.java)
    }

    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java)
    }

    // Written in onAttachedToUI and onTransformationChanges and read by onTouchEvent; onDrawLayer
    // copies it into glSafeTransformation so GL-side code, such as the crop in
    // renderOffscreenFromGlMainThread, works on a per-frame snapshot.
    protected lateinit var uiSafeTransformation: Transformation
    protected lateinit var glSafeTransformation: Transformation

    // RGBA components in the order passed to GlCanvas.clearWithColor; the default is opaque black.
    private var backgroundColor = floatArrayOf(0f, 0f, 0f, 1f)

    protected var stage = Rect()
    // Float.MIN_VALUE marks "not yet set"; onSizeChanged stores the first width/height ratio and
    // keeps it, so a first size of 1080x1920 fixes it at 0.5625 for later resizes.
    private var stageRatio = Float.MIN_VALUE

    private var isInPanAction = false
    private var isInZoomAction = false
    // Set once the active layer has been sent a motion event, so a following click, pan or zoom
    // can tell the show state that the layer's gesture was cancelled.
    private var layerHasReceivedMotionEvent = false
    // Set by startExport and cleared in onDrawLayer once the save state leaves export mode; it
    // also drives allowBackgroundRender.
    private var whileDrawExport = false

    protected var roxOperator: RoxOperator? = null

    // Pan offset in screen pixels, clamped in onTouchEvent so the crop cannot be pushed past the
    // visible stage; the start values below are snapshots taken at a gesture checkpoint.
    private var zoomOffsetX = 0f
    private var zoomOffsetY = 0f

    private var zoomScale = 1f
    private var startZoomScale: Float = 0.toFloat()
    private var startZoomOffsetX: Float = 0.toFloat()
    private var startZoomOffsetY: Float = 0.toFloat()

    // Reused buffers for setTransformation, so move events allocate no new arrays.
    private val onImageCenterPos = FloatArray(2)
    private val onScreenCenterPos = FloatArray(2)

    init {
        uiSafeTransformation = Transformation.permanent()
        glSafeTransformation = Transformation.permanent()
        id = ViewIds.IMGLY_GL_GROUND
    }

    override fun glSetup(): Boolean {
        // Setup is refused, returning false, until the view has a positive size and the image rect
        // is wider than one pixel.
        if (stage.width() <= 0 || stage.height() <= 0 || showState.imageRect.width() <= 1) return false

        roxOperator =
            RoxOperator(stateHandler).apply {
                setOperations(*this@GlGround.showState.roxOperationClasses)
                // Export operations are loaded from the classes listed in Pair2.exportOperations,
                // while preview operations come from the show state.
                setExportOperations(
                    *ResourceUtils.recursiveClassArrayLoad(
                        Pair2.exportOperations,
                        RoxOperation::class,
                    )
                )
                // The operator calls back into onResultDirty, which requests a new frame.
                this.callback = this@GlGround
            }
        return true
    }

    // Under the layer read lock, only layers whose onAttached returns true are told the current
    // stage size; nothing happens while detached.
    internal fun onAttachLayer() {
        if (isAttached) {
            layerListSettings.acquireLayerReadLock()
            try {
                layerListSettings.layerSettingsList.forEach {
                    it.layer.also { layer ->
                        if (layer.onAttached()) {
                            layer.onSizeChanged(stage.width(), stage.height())
                        }
                    }
                }
            } finally {
                layerListSettings.releaseLayerReadLock()
            }
        }
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        showState.currentPreviewDisplay = this
        // The pooled world transformation is copied into uiSafeTransformation and recycled at
        // once, so no pooled object is kept.
        showState.obtainWorldTransformation().also {
            uiSafeTransformation.set(it)
        }.recycle()

        backgroundColor = stateHandler.getSettingsModel(LayerListSettings::class.java).backgroundColor

        layerListSettings.acquireLayerReadLock()
        try {
            // Every layer gets onAttached here, and onAttachLayer then calls it again and sizes
            // those for which it returns true.
            layerListSettings.layerSettingsList.forEach {
                it.layer.onAttached()
            }
        } finally {
            layerListSettings.releaseLayerReadLock()
        }
        onAttachLayer()
        notifyRender()
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)

        layerListSettings.acquireLayerReadLock()
        try {
            layerListSettings.layerSettingsList.forEach { it.layer.onDetached() }
        } finally {
            layerListSettings.releaseLayerReadLock()
        }
        // Dropping the operator means a later glSetup builds a fresh one.
        roxOperator?.onRelease()
        roxOperator = null
        showState.currentPreviewDisplay = null
    }

    /* ALL UI THREAD EVENTS */

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        layerListSettings.acquireLayerReadLock()
        try {
            val layerSettingsList = layerListSettings.layerSettingsList
            // Only layers that already exist, implement UIOverlayDrawer and report willDrawUi
            // draw, in list order, so later layers paint over earlier ones.
            for (i in 0 until layerSettingsList.size) {
                (layerSettingsList[i].layerIfExist as? UIOverlayDrawer)?.let { drawer ->
                    if (drawer.willDrawUi) drawer
                    else null
                }?.onDrawUI(canvas)
            }
        } finally {
            layerListSettings.releaseLayerReadLock()
        }
    }

    /* ALL OPENGL THREAD METHODS */

    override fun onDrawGl() {
        // Fixed GL state is reset each frame so rendering starts the same way whatever an earlier
        // pass left enabled.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_DITHER)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_SAMPLE_COVERAGE)
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)
        GlCanvas.clearWithColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3])

        onDrawLayer()
    }

    open fun onDrawLayer() {
        glSafeTransformation.set(uiSafeTransformation)
        // Once export mode ends, the flag is dropped so this frame already takes the preview path.
        if (whileDrawExport && !editorSaveState.isInExportMode) {
            whileDrawExport = false
        }

        if (whileDrawExport) {
            // During export the operator renders with false and no preview notification or test
            // draw happens; otherwise it renders with true.
            roxOperator?.render(false)
        } else {
            roxOperator?.render(true)
            showState.glPreviewRendered()

            if (needTestDraw) {
                // GL-thread half of the renderOffscreen handshake: storing the bitmap ends that
                // method's polling loop.
                offscreenTestDrawResult = renderOffscreenFromGlMainThread()
            }
        }
    }

    /* ALL EVENT METHODS */

    internal fun onSetBackgroundColor(layerListSettings: LayerListSettings) {
        backgroundColor = layerListSettings.backgroundColor
        notifyRender()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        stageRatio =
            if (stageRatio == Float.MIN_VALUE) {
                w / h.toFloat()
            } else {
                stageRatio
            }
        stage.set(0, 0, w, h)

        layerListSettings.acquireLayerReadLock()
        try {
            layerListSettings.layerSettingsList.forEach {
                // Every existing layer learns the new stage size under the read lock.
                it.layer?.onSizeChanged(stage.width(), stage.height())
            }
        } finally {
            layerListSettings.releaseLayerReadLock()
        }
    }

    override fun onResultDirty() {
        notifyRender()
    }

    fun onSourceLoaded(loadState: LoadState) {
        loadState.videoSource?.also {
            this.frameRate = it.frameRate
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The screen event is mapped through the inverse of the UI transformation, so handlers see
        // image coordinates; the mapped event is recycled even if handling throws.
        val inverted = uiSafeTransformation.obtainInverted()
        val transformedE = TransformedMotionEvent.obtain(event, inverted)
        inverted.recycle()
        try {
            return onTouchEvent(transformedE)
        } finally {
            transformedE.recycle()
        }
    }

    open fun onTransformationChanges(showState: EditorShowState) {
        showState.obtainWorldTransformation().also {
            uiSafeTransformation.set(it)
        }.recycle()
        notifyRender()
    }

    override fun render(withBlockingInBackgroundLoop: Boolean) {
        // Frames are requested only while attached or while exporting.
        if (isAttached || editorSaveState.isInExportMode) {
            super.render(withBlockingInBackgroundLoop)
        }
    }

    // Synchronized per instance, but the flags are shared by all instances. It waits for any
    // earlier request, posts a new one, then polls every millisecond until the GL thread supplies
    // a bitmap. It throws if the view detaches outside export mode or the thread is interrupted,
    // and returns a mutable ARGB_8888 copy before clearing the flags.
    @Synchronized
    open fun renderOffscreen(cropTestDraw: Boolean): Bitmap {
        while (needTestDraw) {
            try {
                Thread.sleep(1)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        offscreenTestDrawResult = null
        needTestDraw = true
        GlGround.cropTestDraw = cropTestDraw
        notifyRender()

        while (offscreenTestDrawResult == null) {
            if (!isAttached && !editorSaveState.isInExportMode) {
                needTestDraw = false
                throw IllegalStateException("Offscreen render is not possible while detached")
            }
            try {
                Thread.sleep(1)
            } catch (e: InterruptedException) {
                needTestDraw = false
                Thread.currentThread().interrupt()
                throw IllegalStateException("Offscreen render was interrupted", e)
            }
        }
        return offscreenTestDrawResult!!.copy(Bitmap.Config.ARGB_8888, true).also {
            offscreenTestDrawResult = null
            needTestDraw = false
        }
    }


    override val allowBackgroundRender: Boolean get() = whileDrawExport

    // Renders the current preview into a framebuffer of the view's size and reads it back, either
    // whole or cropped to the visible image region, depending on the cropTestDraw flag.
    open fun renderOffscreenFromGlMainThread(): Bitmap {
        val offscreenBuffer = GlFrameBufferTexture()
        offscreenBuffer.setBehave(GLES20.GL_LINEAR)
        offscreenBuffer.changeSize(width, height)

        try {
            offscreenBuffer.startRecord(true, 0)
            // A failing render is only printed; recording is still stopped, so the readback below
            // still runs.
            roxOperator?.render(true)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            offscreenBuffer.stopRecord()
        }

        val visibleRegion = MultiRect.obtain()
        val crop = showState.getVisibleImageRegion(glSafeTransformation, visibleRegion).obtainRounded()

        // GL rows count from the bottom. With a stage height of 1000 and a crop from top 300 to
        // bottom 800, the read starts at row 200 and spans 500 rows.
        val flippedY = stage.height() - crop.bottom

        val result =
            if (cropTestDraw) {
                offscreenBuffer.readRegionBitmap(
                    crop.left,
                    flippedY,
                    crop.width(),
                    crop.height(),
                )
            } else {
                offscreenBuffer.readBitmap()
            }
        // Both rects come from pools and go back before returning.
        RectRecycler.recycle(visibleRegion)
        RectRecycler.recycle(crop)
        return result
    }

    /**
     * Fits the image to the stage when the current scale is close to the minimum
     */
    protected fun updateStageOverlap() {
        // A scale under 1.01 counts as close enough to the fitted size to snap back.
        if (showState.scale < 1.01f) {
            showState.fitImageToStage(true)
        }
    }

    // Equality is by runtime class, so any two instances of the same class are equal.
    override fun hashCode() = javaClass.hashCode()
    override fun equals(other: Any?): Boolean {
        return other != null && javaClass == other.javaClass
    }

    override fun invalidate() {
        super.invalidate()
    }

    override fun postInvalidate() {
        super.postInvalidate()
    }

    open fun notifyRender() {
        render(false)
    }

    open fun previewForceRendering() {
        notifyRender()
    }

    protected fun onPauseEvent2() {
        onPauseEvent()
    }

    protected fun onResumeEvent2() {
        onResumeEvent()
    }

    open fun startExport() {
        whileDrawExport = true
    }

    open fun onTouchEvent(event: TransformedMotionEvent): Boolean {
        // Each check tests one canvas-mode flag of the show state; a move needs one pointer, a
        // zoom two.
        val isMoveEvent = showState.hasCanvasMode(1) && event.pointerCount == 1
        val isZoomEvent = showState.hasCanvasMode(2) && event.pointerCount == 2
        val onClick = showState.hasCanvasMode(4) && event.hasClicked()
        val onDouble = showState.hasCanvasMode(8) && event.hasDoubleTapped()

        // A new event is handled while no pan or zoom is running, or when it continues one;
        // otherwise, such as after the pointer count changes mid-gesture, only its release is
        // handled.
        if (!isInZoomAction && !isInPanAction || isZoomEvent || isMoveEvent) {
            isInPanAction = isMoveEvent
            isInZoomAction = isZoomEvent

            // Priority runs: double tap, then click, then forwarding to the active layer, then pan
            // or zoom.
            if (onDouble) {
                showState.notifyLayerDoubleTapped()
            } else if (onClick) {
                if (layerHasReceivedMotionEvent) {
                    layerHasReceivedMotionEvent = false
                    showState.notifyCanceledLayerEvent()
                }

                // Select layer via click event
                var match: AbsLayerSettings? = null
                this.layerListSettings.acquireLayerReadLock()
                try {
                    val layerSettingsList = this.layerListSettings.layerSettingsList
                    // Layers are tested from the end of the list, so the topmost responding layer
                    // wins; no match leaves the selection null.
                    for (i in layerSettingsList.indices.reversed()) {
                        val it = layerSettingsList[i]
                        if (it.layer.doRespondOnClick(event)) {
                            match = it
                            break
                        }
                    }
                } finally {
                    this.layerListSettings.releaseLayerReadLock()
                }
                this.layerListSettings.selected = match
            } else if (!isZoomEvent && !isMoveEvent) {
                // A checkpoint starts a layer touch, and a release ends it.
                if (event.isCheckpoint) {
                    showState.notifyLayerTouchStart()
                }

                // Send event to active layer.
                this.layerListSettings.active?.layer?.also {
                    layerHasReceivedMotionEvent = true
                    it.onMotionEvent(event)
                }

                if (event.isRelease) {
                    showState.notifyLayerTouchEnd()
                }
            } else { // isZoomEvent || isMoveEvent
                if (layerHasReceivedMotionEvent) {
                    layerHasReceivedMotionEvent = false
                    showState.notifyCanceledLayerEvent()
                }

                // A checkpoint stores the starting offset and scale, so later moves are applied
                // relative to them, and the pinch scale multiplies the start scale.
                if (event.isCheckpoint) {
                    startZoomOffsetX = zoomOffsetX
                    startZoomOffsetY = zoomOffsetY
                    startZoomScale = zoomScale
                } else {
                    val diff = event.obtainTransformDifference()
                    val screenDiff = event.screenEvent.obtainTransformDifference()

                    val showState = showState
                    val visibleStage = showState.getVisibleStage(MultiRect.obtain())

                    val crop = transformSettings.obtainCropRect()

                    // Example: a 1000x800 visible stage and a 2000x1000 crop give a fit of
                    // min(0.5, 0.8) = 0.5. With zoomScale 2, zoom is 1.0, so xMax is (2000 - 1000)
                    // / 2 = 500 and yMax is (1000 - 800) / 2 = 100.
                    zoomScale = MathUtils.clamp(startZoomScale * screenDiff.scale, 1f, MAX_ZOOM)
                    val zoom = Math.max(0.001f, Math.min(visibleStage.width() / crop.width(), visibleStage.height() / crop.height())) * zoomScale

                    val xMax = ((crop.width() * zoom - visibleStage.width()) / 2f) butMin 0f
                    val yMax = ((crop.height() * zoom - visibleStage.height()) / 2f) butMin 0f

                    zoomOffsetX = MathUtils.clamp(startZoomOffsetX - screenDiff.xDiff, -xMax, xMax)
                    zoomOffsetY = MathUtils.clamp(startZoomOffsetY - screenDiff.yDiff, -yMax, yMax)

                    onImageCenterPos[0] = crop.centerX()
                    onImageCenterPos[1] = crop.centerY()
                    // The crop centre is placed at the stage centre shifted against the offset, so
                    // a positive offset moves the image left or up.
                    onScreenCenterPos[0] = visibleStage.centerX() - zoomOffsetX
                    onScreenCenterPos[1] = visibleStage.centerY() - zoomOffsetY

                    showState.setTransformation(zoom, onImageCenterPos, onScreenCenterPos)

                    diff.recycle()
                    crop.recycle()
                    visibleStage.recycle()
                }
            }

            // Releasing ends every gesture state.
            if (event.isRelease) {
                layerHasReceivedMotionEvent = false
                isInPanAction = false
                isInZoomAction = false
            }
        } else if (event.isRelease) {
            // Release after an unhandled gesture: any layer gesture is cancelled, and touch end is
            // reported.
            if (layerHasReceivedMotionEvent) {
                layerHasReceivedMotionEvent = false
                showState.notifyCanceledLayerEvent()
            }
            showState.notifyLayerTouchEnd()
            isInPanAction = false
            isInZoomAction = false
        }

        return true
    }

    companion object {
        @Volatile
        private var cropTestDraw = false
        @Volatile

        private var needTestDraw = false
        @Volatile

        private var offscreenTestDrawResult: Bitmap? = null

        /**
         * Upper bound for zoomScale; the lower bound is 1.
         */
        var MAX_ZOOM = 30f
    }
}
