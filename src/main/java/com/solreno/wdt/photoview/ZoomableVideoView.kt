package com.solreno.wdt.photoview

import ah.a_2
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import app.auth.TokenStore
import app.media.FileHashResolver
import app.upload.error.HttpStatusException2
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import n9.a0_2
import p9.y_2
import s7.e2_2
import s7.i2_2
import s7.o1_2
import s7.s_2
import s8.j0_2

/**
 * Class is responsible displaying video
 * using ExoPlayer.
 *
 * @param context Context to use.
 */
@SuppressLint("ViewConstructor")
class ZoomableVideoView(
    context: Context,
    minScale: Float,
    maxScale: Float,
    scaleType: ImageView.ScaleType,
    private val eventDispatcher: PhotoEventDispatcher
) : TextureView(context) {
    private val zoomAttacher = TextureViewAttacher(
        this, maxScale, scaleType
    )
    private var minScale: Float = minScale
        set(value) {
            if (value < field || value > maxScale) {
                throw RuntimeException("minScale can't be lower than 1 or larger than maxScale($maxScale)")
            }
            field = value
        }
    private var maxScale: Float = maxScale
        set(value) {
            if (value < minScale || value > field) {
                throw RuntimeException("maxScale can't be lower than 1 or maxScale($field)")
            }
            field = value
        }
    private lateinit var player: s_2
    private lateinit var videoUri: String
    private var playbackEnded = false
    private var scale: Float = 1f

    private val fadeInDuration = 500L
    private val fadeOutDuration = 500L
    private val playerListener : i2_2.e_2 = object :i2_2.e_2{
        override fun w(videoSize: y_2) {
            // The current scale is passed so that a change in video size keeps the zoom that React
            // Native last reported.
            zoomAttacher.updateBaseMatrix(videoSize.a, videoSize.b, scale)
        }

        override fun h(error: e2_2) {

            // A 401 from the media request refreshes the token and reapplies the same source.
            // videoUri is always set in applySource before playback starts, so it is initialized
            // by the time an error arrives.
            if(error.a == 0) {
                val mediaHttpError = error.cause
                if(mediaHttpError is a0_2.d_2){
                     if(mediaHttpError is a0_2.f_2){
                        if(mediaHttpError.l == 401){
                            LivePhotoView.refreshToken(context,true,eventDispatcher){
                                applySource(videoUri,it)
                            }
                        }
                    }
                }
            }

        }

        override fun x(isPlaying: Boolean) {
            if (!isPlaying) {
                // Whenever playback stops, the view fades from 0 to 1 alpha over 500 ms.
                val fadeOut = ObjectAnimator.ofFloat(this@ZoomableVideoView, "alpha", 0f, 1f)
                fadeOut.duration = fadeInDuration// Adjust the duration as needed
                fadeOut.start()
            }
        }

        override fun X(playWhenReady: Boolean, playbackState: Int) {
            // 4 is the ended playback state
            if(playbackState == 4){
                // When playback ends, the view fades from 1 to 0 alpha over 500 ms.
                val fadeOut = ObjectAnimator.ofFloat(this@ZoomableVideoView, "alpha", 1f, 0f)
                fadeOut.duration = fadeOutDuration// Adjust the duration as needed
                fadeOut.start()
            }

        }
    }
    init {
        // Set alpha to 0 initially
        alpha = 0f

        // The player must exist before listeners are registered, because a restart event or a
        // touch reads the lateinit player.
        initPlayer()
         setupListeners()
    }

    /**
     * Creates new ExoPlayer instance.
     */
    private fun initPlayer() {
        player = s_2.b_2(context).h()
        player.J(false)
        player.b0(this)
        player.D(playerListener)
    }

    private fun loadVideo(uri: String) {
      CoroutineScope(Dispatchers.IO).launch {
            try {
                val validToken = withContext(Dispatchers.IO){TokenStore.getValidToken(context)}
                // applySource touches the player and view, which were set up on the main thread
                // during construction.
                withContext(Dispatchers.Main){
                    applySource(uri,validToken)
                }
            }catch (ex: HttpStatusException2){
                a_2.a.b("updateToken failed:%s",ex.message)
                // report the failed status code to React Native
                val map: WritableMap = Arguments.createMap()
                val errorMap: WritableMap = Arguments.createMap()
                errorMap.putInt("statusCode", ex.code)
                map.putMap("error", errorMap)
                eventDispatcher.dispatchPhotoEvent(1,map)
                eventDispatcher.sendPhotoEvent(3)
            }
        }
    }

    private fun loadVideo(uri: String,hash:String) {

        // A cached file is used only if the resolved path is non-empty and exists. For example,
        // null or a deleted file falls back to the remote uri.
        FileHashResolver.getFileByHash(context, hash,true,object : Promise {
            override fun reject(code: String, message: String) {
                // Only this reject overload falls back to the remote uri.
                loadVideo(uri)
            }

            override fun reject(code: String, throwable: Throwable) {

            }

            override fun reject(code: String, userInfo: WritableMap) {

            }

            override fun reject(code: String, throwable: Throwable, userInfo: WritableMap) {
            }

            override fun reject(code: String, message: String, throwable: Throwable) {

            }

            override fun reject(code: String, message: String, userInfo: WritableMap) {

            }

            override fun reject(code: String, message: String, throwable: Throwable, userInfo: WritableMap) {

            }

            override fun reject(throwable: Throwable) {

            }

            override fun reject(throwable: Throwable, userInfo: WritableMap) {

            }

            override fun reject(message: String) {

            }

            override fun resolve(value: Any?) {
                var path = value?.toString() ?:""
                if(path.isEmpty()|| !File(path).exists())
                    path =uri
                // A local path still goes through token lookup, so the Authorization header is
                // also built for it.
                loadVideo(path)
            }
        })

    }

    private fun applySource(uri: String, validToken: String) {
        // The uri is stored before loading so that the 401 retry can reload exactly this source.
        videoUri = uri
        val mapOf = hashMapOf<String,String>()
        mapOf.put("Authorization", "Bearer ${validToken}")
        val factory = DataSourceFactoryProvider.buildDataSourceFactory(
            context as ReactContext,
            null,
            mapOf
        )

        player.J(true)

        val parse = Uri.parse(uri)
        val mediaSource =
            j0_2.b_2(factory).c(
                o1_2.c_2().h(parse)
                    .a()
            )
        player.s(mediaSource)
        player.k()

    }

    /**
     * Registers for listening react-native events.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        eventDispatcher.addListener { event: Event<*> ->
            this@ZoomableVideoView.onNativeEvent(
                event
            )
        }
        setOnTouchListener { view: View, motionEvent: MotionEvent ->
            this@ZoomableVideoView.onTouchEvent(
                view,
                motionEvent
            )
        }
    }

    /**
     * Handles all commands that are sent from React Native.
     */
    private fun onNativeEvent(event: Event<*>) {
        // Every event sent through this dispatcher must be an ImageEvent, or the cast throws.
        val photoEvent = event as ImageEvent
        // 7 carries scale data, 9 restarts playback
        if (photoEvent.getEventType() == 7) {
            // A type-7 event without a payload throws here.
            val bundle = photoEvent.getPayload()!!
            // The scale is kept for later video-size callbacks.
            scale = bundle.getDouble("scale").toFloat()
            val scaleFactor =
                bundle.getDouble("scaleFactor").toFloat()
            val focusX = bundle.getDouble("focusX").toFloat()
            val focusY = bundle.getDouble("focusY").toFloat()
            zoomAttacher.zoom(scaleFactor, focusX, focusY)
        } else if (photoEvent.getEventType() == 9) {
            if (player.P()) {
                player.stop()
            }
            player.y(0)
            player.J(true)
            // From here on, lifting a finger while the player reports true from P() stops it.
            // Nothing in this view resets the flag.
            playbackEnded = true
        }
    }

    /**
     * Captures touch events.
     */
    private fun onTouchEvent(view: View, motionEvent: MotionEvent): Boolean {
        val action = motionEvent.action

        if (action == MotionEvent.ACTION_UP) {
            if (player.P()) {
                if (playbackEnded) {
                    player.stop()
                }
            }
        }

        // Returning false leaves the touch unconsumed, so the view's default handling still runs.
        return false
    }

    /**
     * Invoked on attaching to window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        keepScreenOn = true
    }

    /**
     * Invoked on detaching from window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        keepScreenOn = false
        player.a()
    }

    /**
     * Sets the video source
     */
    fun setSrc(source: ReadableMap) {
        // A missing uri throws. A null or empty hash skips the cache lookup.
        val uri = source.getString(Params.BASE_VIDEO_URI.title)!!
        val hash = source.getString(Params.HASH.title)
        if (hash != null && hash.isNotEmpty()) {
            loadVideo(uri,hash)
            return
        }
        loadVideo(uri)
    }

}
