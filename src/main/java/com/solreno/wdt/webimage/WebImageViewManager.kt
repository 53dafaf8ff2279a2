/*
 * setSource turns the prop into a WebImageModel and calls load, whose listener acts only on
 * failures. The 304 retry is built with true as its fourth argument, so a failure of that retry is
 * not retried again. onDropViewInstance clears the view's request.
 */
package com.solreno.wdt.webimage

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import webmodel.WebImageModel
import java.net.HttpURLConnection

/**
 * The WebImageView view: an ImageView showing the network image of its source {uri, authToken},
 * loaded through Glide as a WebImageModel, so NetworkImageLoader sends the token, a correlation id
 * and the image's cached ETag.
 */
class WebImageViewManager : SimpleViewManager<ImageView>() {
    override fun getName(): String = "WebImageView"

    override fun createViewInstance(context: ThemedReactContext): ImageView = ImageView(context)

    @ReactProp(name = "source")
    fun setSource(view: ImageView, source: ReadableMap?) {
        // A null source or a null uri returns before any load, leaving the view's current image.
        val uri = source?.getString("uri") ?: return
        // Without an authToken key, the model gets a null token.
        val token = if (source.hasKey("authToken")) source.getString("authToken") else null
        load(view, WebImageModel(view.context, uri, token))
    }

    private fun load(view: ImageView, image: WebImageModel) {
        WebImageGlide.with(view).loadObject(image).listener(object : RequestListener<Drawable> {
            // false lets Glide put the drawable on the view as usual.
            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean) = false

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                // A 304 answers the cached ETag with no body: the image is loaded once more without it.
                val notModified = e?.rootCauses?.any { it is HttpException && it.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED } == true
                if (notModified && !image.isForceReload) {
                    // Posted to the view rather than started inside the callback, since Glide does
                    // not allow starting a load from a RequestListener callback.
                    view.post { load(view, WebImageModel(image.context, image.url, image.authToken, true)) }
                }
                // false still lets the target handle the failure for this attempt.
                return false
            }
        }).into(view)
    }

    override fun onDropViewInstance(view: ImageView) {
        super.onDropViewInstance(view)
        // Cancels the dropped view's request and frees what Glide holds for it.
        WebImageGlide.with(view).clear(view)
    }
}
