/*
 * Exposes a plain ImageView to React Native as "LocalImageView" and loads its image with Glide.
 * The source prop is only stored per view. The load happens in onAfterUpdateTransaction once each
 * prop batch has been applied, using centerCrop with no animation and, when width and height are
 * given, a downscaled size. A failed load sends an "onLocalImageError" event to JS with statusCode
 * 0 and the Glide message. Views whose activity is missing, destroyed or finishing skip both
 * loading and clearing, and dropped views have their Glide request cleared.
 */
package com.solreno.wdt.localimage

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.solreno.wdt.webimage.WebImageGlide
import java.util.WeakHashMap

class LocalImageViewManager : SimpleViewManager<ImageView>() {
    /** One manager serves every LocalImageView, so this holds the most recent non-null source set on each. */
    private val sources = WeakHashMap<ImageView, ReadableMap>()

    /**
     * One listener serves every view. Returning false from both callbacks lets Glide continue its
     * normal handling of the result.
     */
    private val listener: RequestListener<Drawable?> =
        object : RequestListener<Drawable?> {
            override fun onResourceReady(
                resource: Drawable?,
                model: Any,
                target: Target<Drawable?>,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean = false

            override fun onLoadFailed(
                e: GlideException?,
                model: Any,
                target: Target<Drawable?>,
                isFirstResource: Boolean,
            ): Boolean {
                // No event is sent unless the target wraps an ImageView and Glide supplied an
                // exception.
                if (target is ImageViewTarget<*> && e != null) {
                    val image = target.view as ImageView
                    val error: WritableMap =
                        Arguments.createMap().apply {
                            // The status code is fixed at 0, and the message may be null.
                            putInt("statusCode", 0)
                            putString("message", e.message)
                        }
                    val event: WritableMap =
                        Arguments.createMap().also { event ->
                            event.putMap("error", error)
                        }
                    // The cast expects views created by createViewInstance, whose context is a
                    // ThemedReactContext.
                    val reactContext: ThemedReactContext = image.context as ThemedReactContext
                    reactContext
                        .getJSModule(RCTEventEmitter::class.java)
                        .receiveEvent(image.id, "onLocalImageError", event)
                }
                return false
            }
        }

    override fun getName(): String = REACT_CLASS

    override fun createViewInstance(context: ThemedReactContext): ImageView {
        // Glide's memory category is global to its instance, so each new view sets it to LOW for
        // all loads.
        Glide
            .get(context)
            .setMemoryCategory(MemoryCategory.LOW)

        return ImageView(context)
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? =
        mutableMapOf<String, Any>().also {
            // This maps the native event name to the JS prop of the same name that receiveEvent
            // targets.
            it["onLocalImageError"] = mapOf("registrationName" to "onLocalImageError")
        }

    @ReactProp(name = "source")
    fun setSource(view: ImageView, source: ReadableMap?) {
        // A null source is ignored, so the previous source stays in the map and its image is not
        // removed.
        if (source == null) {
            return
        }
        sources[view] = source
    }

    override fun onAfterUpdateTransaction(view: ImageView) {
        super.onAfterUpdateTransaction(view)
        // This avoids starting a Glide request for an activity that is gone or going away.
        if (isActivityDestroyed(view)) return
        // Nothing is loaded until a non-null source is set on this view.
        val source = sources[view] ?: return
        val url = source.getString("uri")
        var resizeOptions = RequestOptions().dontAnimate().centerCrop()

        // The resize only applies when both width and height are present and positive; otherwise
        // the image loads without a size override.
        if (source.hasKey("width") &&
            source.getInt("width") > 0 &&
            source.hasKey("height") &&
            source.getInt("height") > 0
        ) {
            // Width 100 dp at density 3.0 gives 300 px, and dividing by 2.0 gives a 150 px bound
            // and decode size.
            val width = (dpToPx(source.getInt("width")) / IMAGE_QUALITY).toInt()
            val height = (dpToPx(source.getInt("height")) / IMAGE_QUALITY).toInt()
            view.maxWidth = width
            view.maxHeight = height
            resizeOptions = resizeOptions.override(width, height)
        }

        // Each transaction starts a new request into the same view, which replaces any earlier
        // request Glide holds for it.
        WebImageGlide
            .with(view)
            .load(url)
            .apply(resizeOptions)
            .listener(listener)
            .into(view)
    }

    /**
     * Clearing releases the view's Glide request; any exception is ignored so dropping the view
     * always finishes.
     */
    override fun onDropViewInstance(view: ImageView) {
        super.onDropViewInstance(view)
        if (isActivityDestroyed(view)) return
        try {
            Glide
                .with(view)
                .clear(view)
        } catch (_: Exception) {
        }
    }

    /**
     * This uses the system display density, not the density of the view's context.
     */
    private fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    private fun isActivityDestroyed(view: ImageView): Boolean {
        val reactContext: ThemedReactContext = view.context as ThemedReactContext
        val activity = reactContext.currentActivity
        // A null current activity is treated the same as a destroyed one.
        return activity == null || activity.isDestroyed || activity.isFinishing
    }

    companion object {
        const val REACT_CLASS: String = "LocalImageView"
        /**
         * Sizes converted from dp are divided by this value, which halves the pixel bounds.
         */
        private const val IMAGE_QUALITY = 2.0f
    }
}
