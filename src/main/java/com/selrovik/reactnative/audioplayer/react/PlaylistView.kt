/*
 * Shows a playlist screen inside a React Native host: it inflates a data-bound layout, lists the
 * given tracks, and keeps a play/pause icon, title, artist and album art in step with the music
 * service. The service's playbackState and nowPlaying feeds are observed forever and both funnel
 * into updatePlayButton, which sets the icon and forwards metadata into the local mediaMetadata
 * LiveData; that LiveData is observed against this view's own lifecycle and drives bindMetadata.
 * The lifecycle is advanced by React host pause, resume and destroy events. onHostDestroy removes
 * the forever observers, either from the host or after the close slide-out.
 */
package com.selrovik.reactnative.audioplayer.react

import app.audioplayer.media.SongAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.PlayerAction
import com.selrovik.reactnative.audioplayer.models.PlayerActionAttributes
import app.media.track.Track
import databinding.PlaylistBinding
import extensions.parseUri
import media.defaults.MediaDefaults.Companion.emptyMetadata as NOTHING_PLAYING
import media.defaults.MediaDefaults.Companion.emptyPlaybackState as EMPTY_PLAYBACK_STATE
import res.LayoutIds
import res.ResDrawable

@SuppressLint("ViewConstructor")
class PlaylistView(
    context: Context,
    private val musicServiceConnection: MusicServiceConnection,
    val items: List<Track>,
    private val currentProgress: MutableLiveData<Long>,
    private val viewId: Int,
    private val eventDispatcher: RCTEventEmitter,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
): ConstraintLayout(context, attrs, defStyle), LifecycleEventListener, LifecycleOwner {

  /**
   * Last bound track length, set in bindMetadata and divided by 1000 into the repeat and shuffle
   * payloads.
   */
  private var duration: Long = 0L
  private val blurRadius: Double = 5.0
  private val animDuration: Long = 500
  private lateinit var binding: PlaylistBinding
  /**
   * Lets the view act as its own LifecycleOwner, so LiveData observed with `this` only delivers
   * while the registry is at least STARTED.
   */
  private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

  /**
   * Divides the shared progress value by 1000 and truncates, so 125400 becomes 125.
   */
  private fun getProgress(): Int {
    return (currentProgress.value as Long / 1000).toInt()
  }

  // Slides the view down out of sight, then detaches it from its parent.
  private fun slideOutAndRemove() {
    val animation: Animation = TranslateAnimation(0F, 0F, 0F, this.height.toFloat())
    // Holds the view at its slid-down position until it is detached, so it does not jump back
    // after the animation.
    animation.fillAfter = true
    animation.duration = animDuration
    animation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) { }
      override fun onAnimationRepeat(animation: Animation) { }
      override fun onAnimationEnd(animation: Animation) {
        parent?.let {(it as ViewGroup).removeView(this@PlaylistView) }
        (context as ThemedReactContext).removeLifecycleEventListener(this@PlaylistView)
        // Called by hand because the host no longer reports destroy to this view once the listener
        // is removed; it releases the forever observers.
        onHostDestroy()
      }
    })
    this.startAnimation(animation)
  }

  private fun setupLifecycle() {
    // Moves to CREATED before initBinding, which sets this view as the binding's lifecycle owner
    // and starts observing mediaMetadata.
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    lifecycleRegistry.addObserver(LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_PAUSE -> {
          // Drops queued touch and key events while the host is paused.
          cancelPendingInputEvents()
        }
        else -> Unit
      }
    })
  }

  private fun initRecyclerView() {
    val dividerLine = DividerItemDecoration(binding.trackList.context, DividerItemDecoration.VERTICAL)
    // The divider decoration is added only if the drawable resolves; otherwise rows have no
    // divider.
    ContextCompat.getDrawable(binding.trackList.context, ResDrawable.divider)?.let {
      dividerLine.setDrawable(it)
      binding.trackList.addItemDecoration(dividerLine)
    }
    binding.trackList.layoutManager = LinearLayoutManager(binding.trackList.context)
    binding.trackList.adapter = adapter
  }

  /**
   * Tapping a row asks the service to play that track's id.
   */
  private val adapter = SongAdapter { item ->
    musicServiceConnection.playMedia(item.id, true)
  }

  private fun initBinding() {
    val layoutInflater = LayoutInflater.from(context)
    binding = DataBindingUtil.inflate(
      layoutInflater, LayoutIds.playlist, this, true)
    binding.setLifecycleOwner(this)
    binding.mediaControls.musicServiceConnection = musicServiceConnection
    binding.closeButton.setOnClickListener(::onCloseClicked)
    binding.mediaControls.playButton.setOnClickListener(::onPlayClicked)
    // The repeat and shuffle listeners must already be built here; their initializers run earlier
    // because they are declared before the init block.
    binding.mediaControls.repeatClickListener = repeatListener
    binding.mediaControls.shuffleClickListener = shuffleListener
    binding.mediaControls.viewId = viewId
    binding.mediaControls.eventDispatcher = eventDispatcher
    initRecyclerView()
    mediaMetadata.observe(this, ::onMetadataChanged)
  }

  private fun onCloseClicked(view: View) {
    slideOutAndRemove()
  }

  private fun onPlayClicked(view: View) {
    // Replays the last metadata with a nonzero duration; if none has arrived yet, the tap does
    // nothing.
    val toStart = mediaMetadata.value
    if (toStart != null) {
      val mediaId = toStart.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
      musicServiceConnection.playMedia(mediaId!!, true)
    }
  }

  private fun onMetadataChanged(mediaItem: MediaMetadataCompat) {
    bindMetadata(mediaItem)
  }

  private val playbackObserver: Observer<PlaybackStateCompat> = Observer {
    onPlaybackStateChanged(it)
  }

  private val metadataObserver: Observer<MediaMetadataCompat> = Observer {
    onMetadataObserved(it)
  }

  private val mediaMetadata = MutableLiveData<MediaMetadataCompat>()

  /**
   * Cached so a metadata change can redraw the icon without waiting for a new playback state.
   */
  private var playbackState: PlaybackStateCompat = EMPTY_PLAYBACK_STATE

  private fun onMetadataObserved(mediaItem: MediaMetadataCompat) {
    updatePlayButton(playbackState, mediaItem)
  }

  private fun onPlaybackStateChanged(state: PlaybackStateCompat) {
    playbackState = state
    // Uses the service's current track, or the empty-metadata default when none is set.
    updatePlayButton(state, musicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING)
  }

  private fun updatePlayButton(state: PlaybackStateCompat, metadata: MediaMetadataCompat) {
    // Only metadata with a nonzero duration reaches the UI, so a track of 215000 updates title and
    // art while a zero-duration item leaves the previous ones shown.
    if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != 0L) {
      mediaMetadata.value = metadata
    }
    // PLAYING and BUFFERING both show the pause icon; every other state, including the empty
    // default, shows play.
    return binding.mediaControls.playButton.setImageResource(when (state.state) {
      PlaybackStateCompat.STATE_PLAYING -> ResDrawable.pauseIcon
      PlaybackStateCompat.STATE_BUFFERING -> ResDrawable.pauseIcon
      else -> ResDrawable.playIcon
    })
  }

  private fun bindMetadata(metadata: MediaMetadataCompat) {
    val hasArt = metadata.getString(
      MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).parseUri() != Uri.EMPTY
    // An album-art string that parses to Uri.EMPTY falls back to the bundled default artwork.
    if (!hasArt) {
      binding.albumArt.setImageResource(ResDrawable.defaultAlbumArt)
    } else {
      val options: RequestOptions = RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .skipMemoryCache(true)
      Glide.with(context)
        .load(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).parseUri())
        .apply(options).listener(object : RequestListener<Drawable> {
          override fun onResourceReady(
            resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?,
            isFirstResource: Boolean
          ): Boolean {
            // The same loaded drawable, blurred, becomes this view's background while the sharp
            // copy goes into albumArt.
            this@PlaylistView.setBackground(
              if (resource != null) BlurUtils.blur(resource, blurRadius) else null)
            // Returning false lets Glide go on and put the resource into albumArt.
            return false
          }

          override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
          ): Boolean {
            // Returning false leaves failure handling to Glide; the background keeps whatever it
            // showed before.
            return false
          }
        }).into(binding.albumArt)
    }
    binding.title.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    binding.artist.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
    duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
  }

  private val repeatListener: RepeatListener = object : RepeatListener {
    override fun onRepeatChanged(repeat: Boolean, repeatTrack: Boolean) {
      val payload = Arguments.createMap()
      // For a duration of 215000 this sends 215, alongside current progress in the same units.
      payload.putInt(PlayerActionAttributes.DURATION.title, (duration / 1000).toInt())
      payload.putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
      payload.putBoolean(PlayerActionAttributes.REPEAT.title, repeat)
      payload.putBoolean(PlayerActionAttributes.REPEAT_TRACK.title, repeatTrack)
      // The payload goes out through the media controls, which were given viewId and
      // eventDispatcher in initBinding.
      binding.mediaControls.sendAction(PlayerAction.REPEAT, payload)
    }
  }

  private val shuffleListener: ShuffleListener = object : ShuffleListener {
    override fun onShuffleChanged(shuffle: Boolean) {
      val payload = Arguments.createMap()
      payload.putInt(PlayerActionAttributes.DURATION.title, (duration / 1000).toInt())
      payload.putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
      payload.putBoolean(PlayerActionAttributes.SHUFFLE.title, shuffle)
      // Same payload shape as repeat, minus the repeat flags, sent under PlayerAction.SHUTTLE.
      binding.mediaControls.sendAction(PlayerAction.SHUTTLE, payload)
    }
  }

  /**
   * Runs after every property initializer above it, so adapter, observers, listeners and
   * mediaMetadata already exist when initBinding and the observers use them.
   */
  init {
    (context as ThemedReactContext).addLifecycleEventListener(this)
    setupLifecycle()
    initBinding()
    adapter.submitList(items)
    // observeForever can deliver a current value at once, which touches binding; that is why
    // initBinding runs first.
    musicServiceConnection.playbackState.observeForever(playbackObserver)
    musicServiceConnection.nowPlaying.observeForever(metadataObserver)
  }

  override val lifecycle: Lifecycle
    get() = lifecycleRegistry

  override fun onHostDestroy() {
    // Moving to DESTROYED also drops the lifecycle-bound mediaMetadata observer; the forever
    // observers must be removed explicitly.
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    musicServiceConnection.playbackState.removeObserver(playbackObserver)
    musicServiceConnection.nowPlaying.removeObserver(metadataObserver)
  }

  override fun onHostPause() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  }

  override fun onHostResume() {
    val activity = (context as ThemedReactContext).currentActivity
    // The lifecycle only moves to RESUMED while the host activity is alive, which is when the
    // metadata observer starts delivering.
    if (activity != null && !activity.isDestroyed && !activity.isFinishing) {
      try {
        // Any IllegalStateException from the registry on this move is dropped so the host resume
        // continues.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
      } catch (e: IllegalStateException) {
        // ignored
      }
    }
  }
}
