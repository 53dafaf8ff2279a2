/*
 * Hosts a zoomable image view and, when the source marks a video, a zoomable video view that is
 * added lazily, all sharing one event dispatcher. Callers set source and active first;
 * bindToReactTag then tags the dispatcher, pushes the source to the image view and maybe the video
 * view, starts a per-frame layout loop and dispatches event 4. The loop's callback is kept in a
 * field so detaching removes it and reattaching posts it again. A companion helper fetches a token
 * off the main thread and reports HTTP failures as events 1 and 3.
 */
package com.solreno.wdt.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.view.Choreographer
import android.widget.FrameLayout
import android.widget.ImageView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import timber.log.Timber
import app.auth.TokenStore
import app.upload.error.HttpStatusException2 as HttpStatusException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ViewConstructor")
class LivePhotoView(
    context: Context,
    private val eventDispatcher: PhotoEventDispatcher,
) : FrameLayout(context) {

    /**
     * Read only in updateVideoSource, so it must be set before bindToReactTag for the video view
     * to receive the source.
     */
    var active: Boolean = false

    /**
     * bindToReactTag does nothing while this is null.
     */
    var source: ReadableMap? = null

    private val zoomView: ZoomableImageView = ZoomableImageView(context, eventDispatcher)
    private var videoView: ZoomableVideoView? = null
    /**
     * Null until the first bind; kept so attach, detach and a later bind can remove the running
     * loop.
     */
    private var layoutFrameCallback: Choreographer.FrameCallback? = null

    /**
     * The setter forwards each new value to the image view; the field only remembers the last one.
     */
    var zoomTransitionDuration = 0
        set(value) {
            field = value
            zoomView.setZoomTransitionDuration(value)
        }

    init {
        addView(this.zoomView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before posting keeps the callback from being queued twice if a frame was still
        // pending.
        layoutFrameCallback?.let {
            Choreographer.getInstance().removeFrameCallback(it)
            Choreographer.getInstance().postFrameCallback(it)
        }
    }

    override fun onDetachedFromWindow() {
        layoutFrameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
        super.onDetachedFromWindow()
    }

    private fun updateVideoSource(payload: ReadableMap) {
        val mimeTypes = payload.getArray(Params.MIME_TYPES.title)
        // check if source has a video mime type
        if (mimeTypes != null && mimeTypes.size() >= 2 && mimeTypes.getString(1).startsWith("video/")) {
            zoomView.bigImageLoad = false
            if (videoView == null) {
                // Created once, copying the image view's scales and scale type at this moment; the
                // zoom setters below update only zoomView afterwards.
                videoView = ZoomableVideoView(
                    this.context,
                    zoomView.minimumScale,
                    zoomView.maximumScale,
                    zoomView.scaleType,
                    this.eventDispatcher
                )
                addView(videoView)
            }
            // When inactive, the video view is still added but gets no source.
            if (active) videoView!!.setSrc(payload)
        }
    }

    //<editor-fold desc="makeshift layout pass">
    //measures and lays out all children again on every frame
    private fun forceLayoutPass() {
        requestLayout()
        // Clearing the old callback keeps a single loop running when bind is called again.
        layoutFrameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
        val callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                for (i in 0 until childCount) {
                    val view = getChildAt(i)
                    // Each child is forced to this view's exact measured size and placed at the
                    // origin, so it fills the frame.
                    view.measure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                    )
                    view.layout(
                        0, 0, view.measuredWidth,
                        view.measuredHeight
                    )
                }
                viewTreeObserver.dispatchOnGlobalLayout()
                // Reposting only while attached ends the loop on detach; onAttachedToWindow
                // restarts it from layoutFrameCallback.
                if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
            }
        }
        layoutFrameCallback = callback
        Choreographer.getInstance().postFrameCallback(callback)
    }
    //</editor-fold>

    companion object {

        fun refreshAccessToken(
            context: Context,
            authState: Boolean,
            eventDispatcher: PhotoEventDispatcher,
            callback: (accessToken: String) -> Unit
        ) {
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                try {
                    val token = withContext(Dispatchers.IO) {
                        TokenStore.INSTANCE.getValidToken(context, true, authState)
                    }
                    // Runs on an IO thread, not the main thread.
                    callback(token)
                } catch (httpError: HttpStatusException) {
                    // On an HTTP error, the status code is sent as error.statusCode with event 1,
                    // followed by event 3 with no payload.
                    Timber.e("updateToken failed:%s", httpError.message)
                    val payload = Arguments.createMap()
                    val errorPayload = Arguments.createMap()
                    errorPayload.putInt("statusCode", httpError.code)
                    payload.putMap("error", errorPayload)
                    eventDispatcher.dispatchPhotoEvent(1, payload)
                    eventDispatcher.dispatchPhotoEvent(3)
                }
            }
        }
    }

    fun bindToReactTag(reactTag: Int) {
        if (source == null) return

        // Set first so the event 4 dispatched below carries reactTag.
        eventDispatcher.setViewId(reactTag)
        zoomView.setSource(source!!)
        updateVideoSource(source!!)
        forceLayoutPass()
        eventDispatcher.dispatchPhotoEvent(4)
    }

    fun zoomTo(zoom: Float, animated: Boolean) {
        zoomView.setScale(zoom, animated)
    }

    fun setActualImageScaleType(value: ImageView.ScaleType) {
        zoomView.scaleType = value
    }

    fun setMaximumZoomScale(max: Float) {
        zoomView.maximumScale = max
    }

    fun setMinimumZoomScale(min: Float) {
        zoomView.minimumScale = min
    }
}
