/*
 * Each React update applies its props through the @ReactProp setters and then calls
 * onAfterUpdateTransaction. setSource passes the source on and records the cell in newSources; the
 * after-update hook removes it and calls setupSwipeListener, so the update's other props are
 * already set by then.
 */
package com.solreno.wdt.photoview

import android.widget.ImageView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * The PhotoView view: a photo cell (SwipeBackPhotoView), made with the app's React context, which
 * its event dispatcher and its loads take. Once the props of an update are set, a new source is
 * bound to the cell's React tag and loaded (a video too where the cell is active); zoom zooms to a
 * scale over the zoom transition duration. Its events are direct events (ImageEvent).
 */
class PhotoViewManager(private val reactContext: ReactApplicationContext) : SimpleViewManager<SwipeBackPhotoView>() {
    /**
     * Cells given a new source in the current update; each one leaves the set in
     * onAfterUpdateTransaction, so no entry outlives its update.
     */
    private val newSources = HashSet<SwipeBackPhotoView>()

    override fun getName(): String = "PhotoView"

    override fun createViewInstance(context: ThemedReactContext): SwipeBackPhotoView = SwipeBackPhotoView(reactContext)

    @ReactProp(name = "source")
    fun setSource(view: SwipeBackPhotoView, source: ReadableMap?) {
        // A null source keeps the cell's current source and queues no setup.
        if (source == null) return
        view.setSource(source)
        newSources.add(view)
    }

    @ReactProp(name = "active")
    fun setActive(view: SwipeBackPhotoView, active: Boolean) = view.setActive(active)

    @ReactProp(name = "zoomTransitionDuration", defaultInt = 200)
    fun setZoomTransitionDuration(view: SwipeBackPhotoView, duration: Int) = view.setZoomTransitionDuration(duration)

    @ReactProp(name = "minimumZoomScale", defaultFloat = 1f)
    fun setMinimumZoomScale(view: SwipeBackPhotoView, scale: Float) = view.setMinimumZoomScale(scale)

    @ReactProp(name = "maximumZoomScale", defaultFloat = 3f)
    fun setMaximumZoomScale(view: SwipeBackPhotoView, scale: Float) = view.setMaximumZoomScale(scale)

    /** A scale type by its name in camel case ("centerCrop", "fitCenter", "fitXY", ...). */
    @ReactProp(name = "actualImageScaleType")
    fun setActualImageScaleType(view: SwipeBackPhotoView, type: String?) {
        // Compares case-insensitively with underscores dropped, so "fitXY" matches FIT_XY and
        // "centerCrop" matches CENTER_CROP; a null or unknown name matches nothing and leaves the
        // scale type as it was.
        ImageView.ScaleType.values().firstOrNull { it.name.replace("_", "").equals(type, true) }?.let(view::setActualImageScaleType)
    }

    @ReactProp(name = "zoom", defaultFloat = 1f)
    fun setZoom(view: SwipeBackPhotoView, zoom: Float) = view.applyZoom(zoom, true)

    override fun onAfterUpdateTransaction(view: SwipeBackPhotoView) {
        super.onAfterUpdateTransaction(view)
        // remove is true only for cells whose source changed in this update, so other prop changes
        // never set the swipe listener up again.
        if (newSources.remove(view)) view.setupSwipeListener()
    }

    /**
     * Ids 1 to 9 give the event names, and each registers under its name with "top" swapped for
     * "on", so "topX" becomes "onX".
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = (1..9).map(ImageEvent::getEventName)
        .associateWith { mapOf("registrationName" to "on" + it.removePrefix("top")) }
}
