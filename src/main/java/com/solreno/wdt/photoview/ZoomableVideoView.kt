/*
 * Shows a zoomable video on a TextureView by driving an ExoPlayer and a TextureViewAttacher from
 * React Native events and touches. setSrc resolves a local file by hash when one is given, or else
 * the remote URI. It then fetches a bearer token off the main thread and prepares a progressive
 * source with an Authorization header on the main thread. Player callbacks fade the view in and
 * out, keep the zoom matrix in step with the video size, and retry with a refreshed token after a
 * 401. The player is released on detach and rebuilt on re-attach.
 */
package com.solreno.wdt.photoview

import timber.log.Timber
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
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.video.VideoSize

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
    /**
     * Owns the zoom matrix for this view; gets the native video size from onVideoSizeChanged and
     * pinch data from event type 7.
     */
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
    private lateinit var player: ExoPlayer
    private lateinit var videoUri: String
    /**
     * Set by event type 9 and never cleared here, so later ACTION_UP touches stop a playing video.
     */
    private var playbackEnded = false
    /**
     * Set only in onDetachedFromWindow, so onAttachedToWindow rebuilds the player only after a
     * real release.
     */
    private var playerReleased = false
    /**
     * Last absolute scale from React Native, reused whenever the video size changes.
     */
    private var scale: Float = 1f

    private val fadeInDuration = 500L
    private val fadeOutDuration = 500L
    private val playerListener : Player.Listener = object :Player.Listener{
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Recomputes the base matrix from the decoded frame size and the current scale, so a
            // new video keeps the zoom level already applied.
            zoomAttacher.updateBaseMatrix(videoSize.width, videoSize.height, scale)
        }

        override fun onPlayerError(error: PlaybackException) {

            // Only source errors whose cause is an HTTP 401 response trigger a token refresh; all
            // other playback errors are ignored here.
            if((error as? ExoPlaybackException)?.type == ExoPlaybackException.TYPE_SOURCE) {
                val mediaHttpError = error.cause
                if(mediaHttpError is HttpDataSource.HttpDataSourceException){
                     if(mediaHttpError is HttpDataSource.InvalidResponseCodeException){
                        if(mediaHttpError.responseCode == 401){
                            LivePhotoView.refreshAccessToken(context,true,eventDispatcher){
                                // Reapplies the same URI with the new token. videoUri is set
                                // because a source error needs a media source, and only
                                // applySource sets one.
                                applySource(videoUri,it)
                            }
                        }
                    }
                }
            }

        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Runs on every change to not playing, including pause and the end of playback, and
            // animates alpha from 0 to 1 so the frame becomes visible.
            if (!isPlaying) {
                val fadeOut = ObjectAnimator.ofFloat(this@ZoomableVideoView, "alpha", 0f, 1f)
                fadeOut.duration = fadeInDuration// Adjust the duration as needed
                fadeOut.start()
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // 4 is the ended playback state
            if(playbackState == 4){
                val fadeOut = ObjectAnimator.ofFloat(this@ZoomableVideoView, "alpha", 1f, 0f)
                fadeOut.duration = fadeOutDuration// Adjust the duration as needed
                fadeOut.start()
            }

        }
    }
    /**
     * The view starts fully transparent and only becomes visible when playback first stops, via
     * the alpha animation.
     */
    init {
        // Set alpha to 0 initially
        alpha = 0f

        // The player must exist before the listeners run, because event and touch handlers use it
        // directly.
        initPlayer()
         setupListeners()
    }

    /**
     * Creates new ExoPlayer instance.
     */
    private fun initPlayer() {
        player = ExoPlayer.Builder(context).build()
        player.playWhenReady = false
        // Binds video output to this view, so this view's frames show the player's video.
        player.setVideoTextureView(this)
        player.addListener(playerListener)
    }

    private fun loadVideo(uri: String) {
      // The token lookup may block, so it runs on IO. The player is then touched only on Main, the
      // thread it was built on.
      CoroutineScope(Dispatchers.IO).launch {
            try {
                val validToken = withContext(Dispatchers.IO){TokenStore.INSTANCE.getValidToken(context, false, false)}
                withContext(Dispatchers.Main){
                    applySource(uri,validToken)
                }
            }catch (ex: HttpStatusException2){
                Timber.e("updateToken failed:%s",ex.message)
                // report the failed status code to React Native
                val map: WritableMap = Arguments.createMap()
                val errorMap: WritableMap = Arguments.createMap()
                errorMap.putInt("statusCode", ex.code)
                map.putMap("error", errorMap)
                // Sends two events with codes 1 and 3; the first carries the failed HTTP status
                // under error.statusCode.
                eventDispatcher.dispatchPhotoEvent(1,map)
                eventDispatcher.dispatchPhotoEvent(3)
            }
        }
    }

    private fun loadVideo(uri: String,hash:String) {

        // Looks up a local copy by hash and passes an inline Promise as the callback.
        FileHashResolver.INSTANCE.getFileByHash(context, hash,true,object : Promise {
            override fun reject(code: String, message: String) {
                // Only the code-and-message reject falls back to the remote URI; the other reject
                // overloads take no action.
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
                // A null, empty or missing path falls back to the remote URI. A local path still
                // goes through the token lookup in loadVideo(uri).
                if(path.isEmpty()|| !File(path).exists())
                    path =uri
                loadVideo(path)
            }
        })

    }

    private fun applySource(uri: String, validToken: String) {
        // Stored so a 401 retry and a later re-attach can reload the same source.
        videoUri = uri
        val mapOf = hashMapOf<String,String>()
        mapOf.put("Authorization", "Bearer ${validToken}")
        // Assumes the view was created with a ReactContext; any other Context makes this cast
        // throw ClassCastException.
        val factory = DataSourceFactoryProvider.buildDataSourceFactory(
            context as ReactContext,
            null,
            mapOf
        )

        // Playback starts as soon as prepare finishes buffering.
        player.playWhenReady = true

        val parse = Uri.parse(uri)
        val mediaSource =
            ProgressiveMediaSource.Factory(factory).createMediaSource(
                MediaItem.Builder().setUri(parse)
                    .build()
            )
        player.setMediaSource(mediaSource)
        player.prepare()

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
        // Every event from the dispatcher is cast to ImageEvent, so any other Event type makes
        // this cast throw.
        val photoEvent = event as ImageEvent
        // 7 carries scale data, 9 restarts playback
        if (photoEvent.getEventType() == 7) {
            val bundle = photoEvent.getEventData()!!
            // Example: scale 2.0 with scaleFactor 1.1 at focus (100, 200) zooms the matrix by 1.1
            // around that point and remembers 2.0 for later size changes.
            scale = bundle.getDouble("scale").toFloat()
            val scaleFactor =
                bundle.getDouble("scaleFactor").toFloat()
            val focusX = bundle.getDouble("focusX").toFloat()
            val focusY = bundle.getDouble("focusY").toFloat()
            zoomAttacher.zoom(scaleFactor, focusX, focusY)
        } else if (photoEvent.getEventType() == 9) {
            // Stopping first resets a playing player before it is prepared again.
            if (player.isPlaying) {
                player.stop()
            }
            // A stopped player is idle until prepared again.
            player.prepare()
            // Restarts from the start of the current media item.
            player.seekTo(0)
            player.playWhenReady = true
            // From here on, lifting a finger while the player is playing stops it.
            // Nothing in this view resets the flag.
            playbackEnded = true
        }
    }

    /**
     * Captures touch events.
     */
    private fun onTouchEvent(view: View, motionEvent: MotionEvent): Boolean {
        // Plain action, not actionMasked, so ACTION_UP matches only when the last finger lifts.
        val action = motionEvent.action

        if (action == MotionEvent.ACTION_UP) {
            if (player.isPlaying) {
                if (playbackEnded) {
                    player.stop()
                }
            }
        }

        // Returning false leaves the touch unconsumed, so the view's normal touch handling still
        // runs.
        return false
    }

    /**
     * Invoked on attaching to window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Keeps the screen awake while the view is on screen.
        keepScreenOn = true
        if (playerReleased) {
            playerReleased = false
            // initPlayer adds the listener again to the new player, so error retry and fades keep
            // working.
            initPlayer()
            if (::videoUri.isInitialized) {
                // Reloads without the hash and fetches a fresh token.
                loadVideo(videoUri)
            }
        }
    }

    /**
     * Invoked on detaching from window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        keepScreenOn = false
        // Releases the decoder and the surface; the player can't be used again until
        // onAttachedToWindow rebuilds it.
        player.release()
        playerReleased = true
    }

    /**
     * Sets the video source
     */
    fun setSrc(source: ReadableMap) {
        // The base video URI is required; a missing key throws NullPointerException.
        val uri = source.getString(Params.BASE_VIDEO_URI.title)!!
        val hash = source.getString(Params.HASH.title)
        // A non-empty hash goes to the local-file lookup first; without one, the URI is loaded at
        // once.
        if (hash != null && hash.isNotEmpty()) {
            loadVideo(uri,hash)
            return
        }
        loadVideo(uri)
    }

}
