/*
 * Shows a photo in two stages inside a React Native view. setSource first loads a size-limited
 * version of the source: ImageThumbnail.SIZE_720_H on phones and SIZE_1080_H on tablets. The first
 * zoom-in then starts a larger load whose drawable replaces it. Every load goes through
 * WebImageGlide with the memory cache skipped. Glide failures go to handler methods that drop the
 * ETag cache entry, refresh the access token through TokenRefresher, or switch URL, and then load
 * again. Taps, scale changes, long presses and first-stage results are sent as numbered events
 * through the PhotoEventDispatcher. setSource must run before anything else, because it fills the
 * lateinit fields that the loads and onDetachedFromWindow read.
 */
package com.solreno.wdt.photoview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import auth.token.TokenStore
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.solreno.wdt.photoview.PhotoView
import com.solreno.wdt.webimage.ImageEtagCache
import com.solreno.wdt.webimage.WebImageGlide
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import app.camera.FileHashUtils
import java.io.FileNotFoundException
import kotlin.math.pow
import kotlin.math.sqrt
import model.Image

@SuppressLint("ViewConstructor")
class BigPhotoView(context: Context, private val eventDispatcher: PhotoEventDispatcher): PhotoView(context) {
    /**
     * Holds the target of the latest first-stage load. Every loadImage call replaces it, and
     * onDetachedFromWindow clears it.
     */
    private lateinit var imageTarget: CustomTarget<Drawable>
    /**
     * Holds the target of the latest large load from either loadBigImage or loadImageFromUrl. It
     * stays null until one of them has run.
     */
    private var bigImageTarget: CustomTarget<Drawable>? = null
    /**
     * Only the scale listener sets this, and nothing in this class sets it back. The
     * zoom-triggered large load therefore starts once per view, and afterwards loadImageWithHash
     * accepts a local file found by hash.
     */
    private var zoomed = false
    /**
     * Allows one token refresh for a 401 on the large-image path. Unlike imageAuthRetried,
     * setSource does not reset it.
     */
    private var bigImageAuthRetried = false
    /**
     * Allows one token refresh for a 401 on the first-stage path. Every setSource resets it.
     */
    private var imageAuthRetried = false
    /**
     * Computed once, when the view is constructed. It picks the larger first-stage size, and it
     * makes loadSource skip the sized URL and load the base URI.
     */
    private val tablet = isTabletSize()
    /**
     * While this is false, zooming never triggers loadSource.
     */
    internal var bigImageLoad = true

    /**
     * The props map from setSource. Reading it earlier throws, because it is lateinit.
     */
    private lateinit var source: ReadableMap

    /**
     * The first-stage model, rebuilt by each setSource. Its retried flag and token carry the retry
     * state between handleImageError and loadImage.
     */
    private lateinit var image: Image

    /**
     * The large-image model, replaced by each loadBigImage call.
     */
    private lateinit var bigImage: Image

    /**
     * Runs on every setSource and registers the gesture listeners again.
     */
    private fun setUpListeners() {
        // The photo tap here and the view tap below both send event 5 with x and y, so the event
        // code alone does not tell them apart.
        setOnPhotoTapListener{ _, x, y ->
            val event = Arguments.createMap()
            event.putDouble("x", x.toDouble())
            event.putDouble("y", y.toDouble())
            eventDispatcher.dispatchPhotoEvent(
                5,
                event
            )
        }
        setOnScaleChangeListener{ scaleFactor, focusX, focusY ->
            val event = Arguments.createMap()
            // If attacher is null, the !! throws inside the listener.
            val scale = attacher?.M()!!.toDouble()
            event.putDouble("scaleFactor", scaleFactor.toDouble())
            event.putDouble("focusX", focusX.toDouble())
            event.putDouble("focusY", focusY.toDouble())
            event.putDouble("scale", scale)
            eventDispatcher.dispatchPhotoEvent(7,event)

            // Only a zoom-in step, with a factor above 1, triggers this, and only once. On phones
            // the load is cache-only. On tablets loadSource ignores forceCacheOnly and fetches the
            // base URI over the network.
            if (bigImageLoad && !zoomed && scaleFactor > 1.0f) {
                zoomed = true
                loadSource(forceCacheOnly = true, skipThumbnail = false)
            }
        }
        setOnViewTapListener{ _, x, y ->
            @Suppress("DuplicatedCode")
            val event = Arguments.createMap()
            event.putDouble("x", x.toDouble())
            event.putDouble("y", y.toDouble())
            eventDispatcher.dispatchPhotoEvent(5, event)
        }
        // Returning true consumes the long press after event 9 is sent.
        attacher.setOnLongClickListener {
            eventDispatcher.dispatchPhotoEvent(9)
            true
        }
    }

    /**
     * Chooses the large source. Tablets, and calls with skipThumbnail (made after a
     * FileNotFoundException), load the bare base URI with the network allowed. Other calls use the
     * SIZE_1080_H URL, going through a hash lookup when the props carry a non-empty hash.
     */
    private fun loadSource(forceCacheOnly: Boolean, skipThumbnail: Boolean) {
        val originalPhotoUrl = source.getString(Params.BASE_IMAGE_URI.title)!!
        if (tablet || skipThumbnail) {
            loadBigImage(originalPhotoUrl, false)
        } else {
            // The URL has the form base + "?size=" + the size string + "&tempSizeMax=" + its
            // maximum, which is the same shape setSource builds.
            val fallbackUrl = originalPhotoUrl + "?size=" + ImageThumbnail.SIZE_1080_H.string() + "&tempSizeMax=" + ImageThumbnail.SIZE_1080_H.tempSizeMax()
            val hash = source.getString(Params.HASH.title)
            if (!hash.isNullOrEmpty()) {
                loadImageWithHash(fallbackUrl, hash, forceCacheOnly)
            } else {
                loadBigImage(fallbackUrl, forceCacheOnly)
            }
        }
    }

    /**
     * Uses smallestScreenWidthDp of 600 or more when the configuration defines it. Otherwise it
     * falls back to the physical diagonal.
     */
    private fun isTabletSize(): Boolean {
        val configuration: Configuration = context.resources.configuration
        return if (configuration.smallestScreenWidthDp == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
            val wm: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)

            // Example: 1200 px at an xdpi of 200 is 6 in, and 1600 px at a ydpi of 200 is 8 in.
            // The diagonal is sqrt(36 + 64) = 10 in, so the device counts as a tablet.
            val widthInches = metrics.widthPixels.toDouble() / metrics.xdpi
            val heightInches = metrics.heightPixels.toDouble() / metrics.ydpi
            val diagonalInches = sqrt((widthInches.toDouble()).pow(2.0) + (heightInches.toDouble()).pow(2.0))

            // The result is true only for a diagonal above 6.9 and up to 18 inches. A 5.5 in phone
            // and a 20 in display both give false.
            !(diagonalInches in 3.0..6.9) && diagonalInches > 6.9 && diagonalInches <= 18
        } else {
            configuration.smallestScreenWidthDp >= 600
        }
    }

    /**
     * A Glide exception is unwrapped one level and passed to handleBigImageError. Any other
     * failure of an Image model drops its ETag entry and reruns loadSource with the network
     * allowed.
     */
    private fun onBigImageFailed(causes: List<Throwable>, model: Any?) {
        if (causes.isNotEmpty() && causes[0] is GlideException) {
            val e1: GlideException = causes[0] as GlideException
            handleBigImageError(e1.causes, model)
        } else {
            // A local file loaded by path has a string model and leaves the current image showing.
            val failedImage = model as? Image ?: return
            val cacheKey = failedImage.cacheKey
            ImageEtagCache.getInstance().remove(cacheKey)
            loadSource(forceCacheOnly = false, skipThumbnail = false)
        }
    }

    /**
     * Only the first nested cause is looked at. An HttpException goes to handleHttpException. A
     * FileNotFoundException under a GlideException retries with the base URI. Every other case is
     * ignored and the current drawable stays.
     */
    private fun handleBigImageError(causes: List<Throwable>?, model: Any?) {
        if (!causes.isNullOrEmpty()) {
            val e = causes[0]
            when (e) {
                is HttpException -> handleHttpException(e.statusCode, model)
                is GlideException -> {
                    val genCauses = e.causes
                    if (!genCauses.isNullOrEmpty()) {
                        val e3: Throwable = genCauses[0]
                        when (e3) {
                            is FileNotFoundException -> {
                                loadSource(forceCacheOnly = false, skipThumbnail = true)
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Forwards first-stage failures unchanged to handleImageError.
     */
    private fun onImageFailed(causes: List<Throwable>, model: Any?) {
        handleImageError(causes, model)
    }

    /**
     * Sorts first-stage failures by the status code two levels down. 400, 500 and 404 end with
     * events 1 and 3 and an error map. 503 and 304 get one network retry per Image, and a first
     * 401 gets a token refresh. Example: a first 503 sets retried, drops the ETag entry and calls
     * loadImage(false). A second 503 falls through to the final dispatch.
     */
    private fun handleImageError(causes: List<Throwable>, model: Any?) {
        val params = Arguments.createMap()
        val error = Arguments.createMap()
        if (causes.isNotEmpty() && causes[0] is GlideException) {
            val e1: GlideException = causes[0] as GlideException
            val genCauses = e1.causes
            if (!genCauses.isNullOrEmpty()) {
                val e: Throwable = genCauses[0]
                if (e is HttpException) {
                    when (e.statusCode) {
                        400 -> {
                            error.putInt("statusCode", 400)
                            params.putMap("error", error)
                            eventDispatcher.dispatchPhotoEvent(1, params)
                            eventDispatcher.dispatchPhotoEvent(3)
                            return
                        }
                        500 -> {
                            error.putInt("statusCode", 500)
                            params.putMap("error", error)
                            eventDispatcher.dispatchPhotoEvent(1, params)
                            eventDispatcher.dispatchPhotoEvent(3)
                            return
                        }
                        503 -> {
                            // The cast assumes the failing model is an Image, which holds for
                            // loads started by loadImage.
                            if(!(model as Image).retried) {
                                model.retried = true
                                ImageEtagCache.getInstance().remove(model.cacheKey)
                                loadImage(forceHitCacheOnly = false)
                                return
                            }
                        }
                        304 -> {
                            if(!(model as Image).retried) {
                                model.retried = true
                                ImageEtagCache.getInstance().remove(model.cacheKey)
                                loadImage(forceHitCacheOnly = false)
                                return
                            }
                        }
                        404 -> {
                            error.putInt("statusCode", 404)
                            params.putMap("error", error)
                            eventDispatcher.dispatchPhotoEvent(1, params)
                            eventDispatcher.dispatchPhotoEvent(3)
                            return
                        }
                        // Only the first 401 refreshes the token; a repeated one falls through to the
                        // error events.
                        401 -> if (!imageAuthRetried) {
                            // The flag is set before the asynchronous refresh, so a 401 arriving
                            // while the refresh runs falls through to the error events.
                            imageAuthRetried = true
                            TokenRefresher.refreshAccessToken(context, true, eventDispatcher) {
                                image.token = it
                                reloadImage(false)
                            }
                            return
                        }
                    }
                }
            }
        } else {
            // A failure with no Glide exception first, such as a miss on the cache-only first
            // load, gets a single network retry through the same retried flag.
            if(!(model as Image).retried) {
                model.retried = true
                ImageEtagCache.getInstance().remove(model.cacheKey)
                loadImage(forceHitCacheOnly = false)
                return
            }
        }
        // Reached for unhandled status codes, for repeated 503, 304 or 401, and for failures after
        // a retry. Here params carries no "error" entry.
        eventDispatcher.dispatchPhotoEvent(1, params)
        eventDispatcher.dispatchPhotoEvent(3)
    }

    /**
     * Serves only the large-image path, and it never sends events. Status codes other than 304 and
     * 401 leave the current drawable in place.
     */
    private fun handleHttpException(statusCode: Int, model: Any?) {
        // Handle HTTP exception based on the status code
        when (statusCode) {
            304 -> {
                // Handle 304 Not Modified
                ImageEtagCache.getInstance().remove((model as Image).cacheKey)
                // Passing false, false loads over the network and reruns the URL choice in
                // loadSource.
                loadSource(false, false)
            }
            401 -> if (!bigImageAuthRetried) {
                // Handle the first 401 Unauthorized
                bigImageAuthRetried = true
                // loadSource leads to loadBigImage, which builds a new bigImage and reads the
                // token from TokenStore again for network loads.
                TokenRefresher.refreshAccessToken(context, true, eventDispatcher) {
                    bigImage.token = it
                    loadSource(forceCacheOnly = false, skipThumbnail = false)
                }
            }
            else -> {

            }
        }
    }

    /**
     * Network loads need a token. If image has none, the token is refreshed and the load starts
     * again through reloadImage(false). Cache-only loads skip this check.
     */
    private fun loadImage(forceHitCacheOnly: Boolean) {
        if (!forceHitCacheOnly && image.token.isNullOrEmpty()) {
            TokenRefresher.refreshAccessToken(context, false, eventDispatcher) {
                image.token = it
                reloadImage(false)
            }
            return
        }

        val options = RequestOptions().apply {
            skipMemoryCache(true) // Skip the memory cache
            if (forceHitCacheOnly) onlyRetrieveFromCache(true) // Use only cached if specified
        }

        imageTarget = WebImageGlide.with(this)
            .load(image)
            .apply(options).downsample(DownsampleStrategy.f)
        .E0(object : RequestListener<Drawable> {
            // Returning false from either callback lets Glide go on to notify the target. A null
            // exception skips the error handling.
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                if (e != null) onImageFailed(causes = e.causes, model = model)
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }
        })
        .into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                // A successful first-stage load sends event 2 and then event 3. Large loads send
                // neither.
                setImageDrawable(resource)
                eventDispatcher.dispatchPhotoEvent(2)
                eventDispatcher.dispatchPhotoEvent(3)
            }

            // Removes the drawable when Glide clears the target, so the view does not keep showing
            // a resource Glide has released.
            override fun onLoadCleared(placeholder: Drawable?) {
                setImageDrawable(null)
            }
        })
    }

    /**
     * Looks up a local file by hash through FileHashUtils. A non-empty path is used only once
     * zoomed is set. An empty or null result, or reject(code, message), falls back to loadBigImage
     * with the sized URL. The other reject overloads do nothing, so no large image is loaded after
     * them.
     */
    private fun loadImageWithHash(uri: String, hash: String, forceCacheOnly: Boolean) {
        val promise = object : Promise {
            override fun resolve(value: Any?) {
                // A null value becomes an empty string and takes the fallback branch.
                val bigUri = value?.let { it.toString() } ?: ""
                if (bigUri.isNotEmpty() && zoomed) {
                    loadImageFromUrl(bigUri)
                } else {
                    loadBigImage(uri, forceCacheOnly)
                }
            }
            override fun reject(code: String, message: String) {
                loadBigImage(uri, forceCacheOnly)
            }
            override fun reject(message: String) {
                // Do nothing
            }
            override fun reject(code: String, throwable: Throwable) {
                // Do nothing
            }
            override fun reject(code: String, userInfo: WritableMap) {
                // Do nothing
            }
            override fun reject(throwable: Throwable) {
                // Do nothing
            }
            override fun reject(code: String, message: String, throwable: Throwable) {
                // Do nothing
            }
            override fun reject(code: String, message: String, userInfo: WritableMap) {
                // Do nothing
            }
            override fun reject(code: String, throwable: Throwable, userInfo: WritableMap) {
                // Do nothing
            }
            override fun reject(code: String, message: String, throwable: Throwable, userInfo: WritableMap) {
                // Do nothing
            }
            override fun reject(throwable: Throwable, userInfo: WritableMap) {
                // Do nothing
            }
        }
        FileHashUtils.getFileByHash(context, hash, false, promise)
    }

    /**
     * Loads the path string found by hash. A failure goes through onBigImageFailed with that
     * String as the model.
     */
    private fun loadImageFromUrl(imageUrl: String) {
        bigImageTarget = WebImageGlide
            .with(this)
            .load(imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.b)
            .apply(
                RequestOptions()
                    .skipMemoryCache(true)              // Don't use memory cache
            ).S0().h()
            .E0(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    if (e != null) onBigImageFailed(causes = e.causes, model = model)
                    return false
                }
            })
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    // No event is sent here, in the same way as in loadBigImage.
                    setImageDrawable(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    setImageDrawable(null)
                }
            })
    }

    /**
     * The model is labelled SIZE_1080_H even when bigUri is the bare base URI chosen for tablets
     * or after a missing file.
     */
    private fun loadBigImage(bigUri: String, forceCacheOnly: Boolean) {
        bigImage = Image(
            context = context,
            fileId = source.getString(Params.FILE_ID.title)!!,
            uri = bigUri,
            thumbnail = ImageThumbnail.SIZE_1080_H.string(),
            width = source.getInt(Params.WIDTH.title),
            height = source.getInt(Params.HEIGHT.title)
        )

        val options = RequestOptions().apply {
            skipMemoryCache(true) // Skip the memory cache
            if (forceCacheOnly) onlyRetrieveFromCache(true) // Load only from cache if specified
        }

        // Only network loads carry fetchUrl and a token. Cache-only loads set neither of them.
        if (!forceCacheOnly) {
            bigImage.fetchUrl = bigUri
            bigImage.token = TokenStore.getAccessToken(context)
            if (bigImage.token.isNullOrEmpty()) {
                // After the refresh, loading restarts at loadSource(false, false) rather than
                // reusing bigUri, so the hash lookup may run again.
                TokenRefresher.refreshAccessToken(context, false, eventDispatcher) {
                    bigImage.token = it
                    loadSource(false, false)
                }
                return
            }
        }


        // The request callbacks mirror those in loadImage, but failures go to onBigImageFailed.
        bigImageTarget = WebImageGlide
            .with(this)
            .load(bigImage)
            .apply(options).downsample(DownsampleStrategy.f)
            .E0(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    if (e != null) onBigImageFailed(causes = e.causes, model = model)
                    return false
                }
            })
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    setImageDrawable(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    setImageDrawable(null)
                }
            })
    }

    /**
     * Cancels both loads, but only while the current activity exists and is neither destroyed nor
     * finishing. Otherwise nothing is cleared.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val activity: Activity? =
            (context as ReactApplicationContext).currentActivity
        if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
            val manager: RequestManager = WebImageGlide.with(activity)
            // Clear out the request
            manager.clear(imageTarget)
            bigImageTarget?.let { WebImageGlide.with(activity).clear(it) }
        }
    }

    fun setSource(source: ReadableMap) {
        // Software rendering is set again on every source.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        this.source = source
        // A new source gets one more token refresh for a first-stage 401.
        imageAuthRetried = false
        val thumbnail = if (tablet) ImageThumbnail.SIZE_1080_H else ImageThumbnail.SIZE_720_H
        // Example shape for a phone: base?size= followed by the SIZE_720_H string, then
        // &tempSizeMax= followed by its maximum.
        val uri = source.getString(Params.BASE_IMAGE_URI.title)!! + "?size=" + thumbnail.string() + "&tempSizeMax=" + thumbnail.tempSizeMax()
        image = Image(
            context = context,
            fileId = source.getString(Params.FILE_ID.title)!!,
            uri = uri,
            thumbnail = thumbnail.string(),
            width = source.getInt(Params.WIDTH.title),
            height = source.getInt(Params.HEIGHT.title)
        )
        // The first attempt is cache-only. A miss reaches handleImageError, whose retry paths call
        // loadImage(false).
        loadImage(true)
        setUpListeners()
    }

    /**
     * Used by the token-refresh callbacks in the first-stage path.
     */
    private fun reloadImage(forceCacheOnly: Boolean) {
        loadImage(forceCacheOnly)
    }
}
