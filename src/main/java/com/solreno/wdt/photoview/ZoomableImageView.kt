/*
 * Shows a zoomable photo in a React Native view. It loads a sized thumbnail first and a larger
 * image once the user zooms in. setSource stores the source map, builds the thumbnail model and
 * starts a cache-only load in loadImage2. Failures go to onImageError, which may refresh the token
 * or drop the ETag entry and reload from the network. The first enlarging pinch calls
 * loadScaledImage, which picks the base URI, a hash-resolved file, or a 1080 sized URL, and its
 * failures go to onBigImageError. Taps, scale changes, long presses and thumbnail results are sent
 * as numbered events through eventDispatcher, and both Glide requests are cleared on detach.
 */
package com.solreno.wdt.photoview

import com.bumptech.glide.request.target.CustomTarget
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import app.auth.TokenStore
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.github.chrisbanes.photoview.PhotoView
import com.solreno.wdt.webimage.GlideProvider
import com.solreno.wdt.webimage.ImageEtagCache
import webmodel.WebImageModel as Image
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import app.media.FileHashResolver
import java.io.FileNotFoundException
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Only the two-argument constructor exists, so lint's warning about the standard view constructors
 * is silenced.
 */
@SuppressLint("ViewConstructor")
class ZoomableImageView(context: Context, private var eventDispatcher: PhotoEventDispatcher) : PhotoView(context) {
    /**
     * Thumbnail model built by setSource and read by loadImage2 and onImageError, so setSource
     * must run before any load or detach.
     */
    private lateinit var image: Image

    /**
     * Rebuilt on every loadBigImage call; the token-refresh callbacks write the new token into
     * whichever model is current.
     */
    private lateinit var bigImage: Image

    /**
     * Set on the first enlarging scale step so the big image is requested once; setSource does not
     * reset it, and loadImageWithHash uses a resolved file only once it is true.
     */
    private var scaledUp = false;
    /**
     * Allows onBigImageError one forced token refresh; nothing in this class resets it.
     */
    private var bigImageAuthRetried = false
    /**
     * Allows onImageError one forced token refresh; setSource clears it for each new source.
     */
    private var imageAuthRetried = false
    /**
     * Measured once at construction; picks 1080 over 720 thumbnails and sends loadScaledImage
     * straight to the base URI.
     */
    private val isTablet: Boolean

    /**
     * When false, zooming never triggers loadScaledImage; being internal, other classes in the
     * module can switch it.
     */
    internal var bigImageLoad = true

    /**
     * Kept so onDetachedFromWindow can cancel the thumbnail request.
     */
    private lateinit var imageTarget: CustomTarget<Drawable>
    /**
     * Target of the latest big-image load from either loadBigImage or loadImageUrl; null until one
     * starts.
     */
    private var bigImageTarget: CustomTarget<Drawable>? = null

    /**
     * loadScaledImage and loadBigImage later read the base URI, hash, file id, width and height
     * from this map.
     */
    private lateinit var source: ReadableMap

    init {
        // delegateTabletScreen is a getter without a backing field, so it can already be evaluated
        // here.
        isTablet = delegateTabletScreen
    }

    private fun setupListeners() {

        setOnPhotoTapListener { view, x, y ->
            val params = Arguments.createMap()
            params.putDouble("x", x.toDouble())
            params.putDouble("y", y.toDouble())
            eventDispatcher.dispatchPhotoEvent(5, params)
        }

        setOnScaleChangeListener { scaleFactor, focusX, focusY ->
            val params = Arguments.createMap()
            // scaleFactor is the change of this gesture step, while the attacher's scale is the
            // total zoom reached so far.
            val zoom = attacher?.scale!!
            params.putDouble("scaleFactor", scaleFactor.toDouble())
            params.putDouble("focusX", focusX.toDouble())
            params.putDouble("focusY", focusY.toDouble())
            params.putDouble("scale", zoom.toDouble())
            eventDispatcher.dispatchPhotoEvent(7, params)
            // Only an enlarging step triggers the big image, e.g. a factor of 1.05 does and 0.95
            // does not; resize true makes the first attempt cache-only except on tablets.
            if (bigImageLoad && !scaledUp && scaleFactor > 1.0f) {
                scaledUp = true
                loadScaledImage(true)
            }
        }

        // View taps reuse code 5 and the same keys as photo taps, so the receiver gets one kind of
        // event from both.
        setOnViewTapListener { view, x, y ->
            val params = Arguments.createMap()
            params.putDouble("x", x.toDouble())
            params.putDouble("y", y.toDouble())
            eventDispatcher.dispatchPhotoEvent(5, params)
        }

        // Returning true marks the long click as consumed.
        attacher.setOnLongClickListener {
            eventDispatcher.dispatchPhotoEvent(9)
            true
        }
    }

    /**
     * Loads the string FileHashResolver returned, skipping both caches; failures go through
     * onBigImageError like network loads.
     */
    private fun loadImageUrl(url: String) {
        bigImageTarget = GlideProvider.get(this)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(RequestOptions().skipMemoryCache(true))
                .dontAnimate()
                .dontTransform()
                .listener(object : RequestListener<Drawable> {
                    // Returning false from both listener callbacks lets Glide go on to deliver the
                    // result to the target.
                    override fun onResourceReady(resource: Drawable, o: Any, target: Target<Drawable>?, dataSource: DataSource, b: Boolean): Boolean {
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, o: Any?, target: Target<Drawable>, b: Boolean): Boolean {
                        if (e != null) {
                            onBigImageError(e.causes, o)
                        }
                        return false
                    }
                })
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        setImageDrawable(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        setImageDrawable(null)
                    }
                })
    }

    /**
     * The first cause must itself be a GlideException, and its first cause decides the action:
     * HTTP 401 or 304 reloads through loadScaledImage, a nested FileNotFoundException falls back
     * to the base URI, and any other cause ends the attempt with no event.
     */
    private fun onBigImageError(e: List<Throwable>, o: Any?) {
        if (e.size > 0 && e[0] is GlideException) {
            val innerEx = (e[0] as GlideException).causes
            if (innerEx != null && innerEx.size > 0) {
                val firstEx = innerEx[0]
                if (firstEx is HttpException) {
                    val responseCode = firstEx.statusCode
                    when (responseCode) {
                        // On the first 401 the token is force-refreshed and the big image is
                        // requested again from the network.
                        401 -> if (!bigImageAuthRetried) {
                            bigImageAuthRetried = true
                            TokenRefresher.refreshAccessToken(context, true, eventDispatcher) { accessToken ->
                                bigImage.setAccessToken(accessToken)
                                loadScaledImage(false)
                            }
                        }
                        // The model's ETag entry is dropped before the reload; this case has no
                        // retry flag of its own.
                        304 -> {
                            ImageEtagCache.remove((o as Image).cacheKey())
                            loadScaledImage(false)
                        }
                    }
                } else {
                    // useBaseImage true makes loadScaledImage request the bare base URI instead of
                    // the URI with size parameters.
                    if (firstEx is GlideException) {
                        val innerEx1 = firstEx.causes
                        if (innerEx1 != null && innerEx1.size > 0 && innerEx1[0] is FileNotFoundException) loadScaledImage(false, true)
                    }
                }
            }
        } else {
            // When there is no nested GlideException and the model is an Image, the ETag entry is
            // dropped and the big image is reloaded.
            if (o is Image) {
                ImageEtagCache.remove(o.cacheKey())
                loadScaledImage(false)
            }
        }
    }

    /**
     * Sends code 1 with an error map, then code 3, unless a retry starts. For example, a 500 sends
     * {error: {statusCode: 500}}, while a second 503 on the same model sends an empty map.
     */
    private fun onImageError(e: List<Throwable>, o: Any?) {
        val event = Arguments.createMap()
        val errorData = Arguments.createMap()
        if (e.size > 0 && e[0] is GlideException) {
            val innerEx = (e[0] as GlideException).causes
            if (innerEx != null && innerEx.size > 0 && innerEx[0] is HttpException) {
                val responseCode = (innerEx[0] as HttpException).statusCode
                when (responseCode) {
                    404, 500, 400 -> {
                        errorData.putInt("statusCode", responseCode)
                        event.putMap("error", errorData)
                    }
                    // On the first 401 the token is force-refreshed and the load restarts, with no
                    // error events sent; a repeated 401 falls through to the error events.
                    401 -> {
                        if (!imageAuthRetried) {
                            imageAuthRetried = true
                            TokenRefresher.refreshAccessToken(context, true, eventDispatcher) { accessToken ->
                                image.setAccessToken(accessToken)
                                loadImage2(false)
                            }
                            return
                        }
                    }
                    304, 503 -> {
                        // retry once without the cached etag
                        val failedImage = o as Image
                        // The retried flag lives on the model, which only setSource replaces, so
                        // this case and the branch below share one retry.
                        if (!failedImage.isRetried()) {
                            failedImage.setRetried(true)
                            ImageEtagCache.remove(failedImage.cacheKey())
                            loadImage2(false)
                            return
                        }
                    }
                }
            }
        } else {
            // Any failure whose cause list is empty or does not start with a GlideException is
            // retried once, and loadImage2(false) drops the cache-only mode, so the retry may use
            // the network.
            val failedImage = o as Image
            if (!failedImage.isRetried()) {
                failedImage.setRetried(true)
                ImageEtagCache.remove(failedImage.cacheKey())
                loadImage2(false)
                return
            }
        }
        // Code 3 follows code 1 here and code 2 on success, so it ends every thumbnail load that
        // is not retried.
        eventDispatcher.dispatchPhotoEvent(1, event)
        eventDispatcher.dispatchPhotoEvent(3)
    }

    /**
     * A smallest width of at least 600 dp means tablet; when the configuration reports 0, the
     * physical diagonal decides instead.
     */
    private val delegateTabletScreen: Boolean
        get() {
            if (context!!.resources.configuration.smallestScreenWidthDp == 0) {
                val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                val dm = DisplayMetrics()
                wm.defaultDisplay.getMetrics(dm)
                // Example: 1200 x 1920 px at 240 dpi on both axes gives 5 and 8 inches, so the
                // diagonal is sqrt(25 + 64) ≈ 9.43.
                val x = (dm.widthPixels.toDouble() / dm.xdpi).pow(2.0)
                val y = (dm.heightPixels.toDouble() / dm.ydpi).pow(2.0)
                val screenInches = sqrt(x + y)
                // Only diagonals above 6.9 and up to 18 inches count, so the 9.43 example is a
                // tablet and a 6.0-inch screen is not.
                return screenInches !in 3.0..6.9 && screenInches > 6.9 && screenInches <= 18
            }
            return context.resources.configuration.smallestScreenWidthDp >= 600
        }

    /**
     * resize true asks for a cache-only load of the sized URL; on tablets or with useBaseImage the
     * base URI is loaded from the network and resize is ignored.
     */
    private fun loadScaledImage(resize: Boolean, useBaseImage: Boolean = false) {
        val directImage = source.getString(Params.BASE_IMAGE_URI.title)!!
        val imageUrl: String

        if (isTablet || useBaseImage) {
            loadBigImage(directImage, false)
        } else {
            // Phones zoom into the 1080 size, one step above the 720 thumbnail setSource shows;
            // tablets already show 1080, so they use the base URI.
            val thumbnail = ImageThumbnail.SIZE_1080_H
            imageUrl = ("$directImage?size=" + thumbnail.string() + "&tempSizeMax=" + thumbnail.tempSizeMax())
            val hash = source.getString(Params.HASH.title)
            if (hash != null && hash.isNotEmpty()) loadImageWithHash(imageUrl, hash, resize) else loadBigImage(imageUrl, resize)
        }
    }

    /**
     * With resize true no token is needed and only cached data is read. With false a token must be
     * present; an empty one is fetched without forcing, then the same call runs again.
     */
    private fun loadImage2(resize: Boolean) {
        var accessToken = if (!resize) image.accessToken() else null
        if (!resize && accessToken.isNullOrEmpty()) {
            TokenRefresher.refreshAccessToken(context, false, eventDispatcher) { accessToken ->
                image.setAccessToken(accessToken)
                loadImage2(false)
            }
            return
        }

        // The memory cache is skipped on every load, so a reload after an ETag removal is not
        // served from memory.
        val options = RequestOptions()
                .skipMemoryCache(true)

        if (resize) options.onlyRetrieveFromCache(true)

        // DownsampleStrategy.NONE keeps the bitmap at its decoded size instead of shrinking it to
        // the view, which keeps detail when zoomed.
        imageTarget = GlideProvider.get(this)
                .load(image)
                .apply(options)
                .downsample(DownsampleStrategy.NONE)
                .listener(object : RequestListener<Drawable> {

                    override fun onResourceReady(resource: Drawable, o: Any, target: Target<Drawable>?, dataSource: DataSource, b: Boolean): Boolean {
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, o: Any?, target: Target<Drawable>, b: Boolean): Boolean {
                        if (e != null) {
                            onImageError(e.causes, o)
                            return false
                        }
                        return false
                    }
                })
                .into(object : CustomTarget<Drawable>() {
                    // Only the thumbnail load reports success; big-image loads swap the drawable
                    // without events.
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        setImageDrawable(resource)
                        eventDispatcher.dispatchPhotoEvent(2)
                        eventDispatcher.dispatchPhotoEvent(3)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        setImageDrawable(null)
                    }
                })
    }

    /**
     * Resolves the hash through FileHashResolver with a one-off Promise. An empty result, or a
     * reject with code and message, falls back to the sized URL; every other reject overload does
     * nothing and keeps the current image.
     */
    private fun loadImageWithHash(url: String, hash: String, resize: Boolean) {
        val promise: Promise = object : Promise {
            override fun resolve(value: Any?) {
                // A null value becomes the empty string, which counts as not found.
                val v: String = value?.toString() ?: ""
                if (v.isNotEmpty() && scaledUp) loadImageUrl(v) else loadBigImage(url, resize)
            }

            override fun reject(code: String, message: String) {
                loadBigImage(url, resize)
            }

            override fun reject(reason: Throwable) {
            }

            override fun reject(code: String, reason: Throwable) {
            }

            override fun reject(code: String, message: String, reason: Throwable) {
            }

            override fun reject(message: String) {
            }

            override fun reject(reason: Throwable, userInfo: WritableMap) {
            }

            override fun reject(code: String, reason: Throwable, userInfo: WritableMap) {}

            override fun reject(code: String, message: String, userInfo: WritableMap) {}

            override fun reject(code: String, userInfo: WritableMap) {}

            override fun reject(code: String, message: String, reason: Throwable, userInfo: WritableMap) {}

        }
        FileHashResolver.INSTANCE.getFileByHash(context, hash, false, promise)
    }

    /**
     * Builds a fresh bigImage model for the URL with the 1080 size and the source's id and
     * dimensions. With resize true the load is cache-only and needs no token.
     */
    private fun loadBigImage(url: String, resize: Boolean) {
        bigImage = Image(context, source.getString(Params.FILE_ID.title)!!,
                url, ImageThumbnail.SIZE_1080_H.string(), source.getInt(Params.WIDTH.title), source.getInt(Params.HEIGHT.title))

        val bigImageOptions = RequestOptions()
                .skipMemoryCache(true)

        if (resize) {
            bigImageOptions.onlyRetrieveFromCache(true)
        } else {
            bigImage.url = url
            // The stored token is taken without forcing a refresh; a forced refresh happens only
            // on the 401 path in onBigImageError.
            bigImage.setAccessToken(TokenStore.INSTANCE.getValidToken(context, false, false))
            // After the refresh, loadScaledImage(false) runs the whole selection again and
            // rebuilds bigImage.
            if (bigImage.accessToken().isNullOrEmpty()) {
                TokenRefresher.refreshAccessToken(context, false, eventDispatcher) {
                    bigImage.setAccessToken(it)
                    loadScaledImage(false)
                }
                return
            }
        }

        // Assigning here replaces any earlier big-image target, so detach clears only the latest
        // request.
        bigImageTarget = GlideProvider.get(this)
                .load(bigImage)
                .apply(bigImageOptions)
                .downsample(DownsampleStrategy.NONE)
                .listener(object : RequestListener<Drawable> {

                    override fun onResourceReady(resource: Drawable, o: Any, target: Target<Drawable>?, dataSource: DataSource, b: Boolean): Boolean {
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, o: Any?, target: Target<Drawable>, b: Boolean): Boolean {
                        if (e != null) {
                            onBigImageError(e.causes, o)
                            return false
                        }
                        return false
                    }
                })
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        setImageDrawable(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        setImageDrawable(null)
                    }
                })
    }

    /**
     * Both requests are cleared through the current activity, and only while it is neither
     * destroyed nor finishing; otherwise nothing is cleared here.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The cast needs the view to have been built with a ReactApplicationContext; any other
        // context throws ClassCastException.
        val activity = (context as ReactApplicationContext).currentActivity
        if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
            GlideProvider.get(activity).clear(imageTarget)
            if (bigImageTarget != null) {
                GlideProvider.get(activity).clear(bigImageTarget)
            }
        }
    }

    /**
     * Resets the thumbnail's 401 retry, then builds a model for the device's size: a base URI U
     * becomes U?size=<size string>&tempSizeMax=<size max>, followed by a cache-only load.
     */
    fun setSource(source: ReadableMap) {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        this.source = source
        imageAuthRetried = false

        val thumbnail = if (isTablet) ImageThumbnail.SIZE_1080_H else ImageThumbnail.SIZE_720_H
        val directImage = source.getString(Params.BASE_IMAGE_URI.title)!!
        val imageUrl = ("$directImage?size=" + thumbnail.string() + "&tempSizeMax=" + thumbnail.tempSizeMax())
        image = Image(context, source.getString(Params.FILE_ID.title)!!, imageUrl, thumbnail.string(),
                source.getInt(Params.WIDTH.title), source.getInt(Params.HEIGHT.title))

        loadImage2(true)

        // Listeners are attached after source and image are set, so the scale handler's
        // loadScaledImage always finds a source.
        setupListeners()
    }

}
