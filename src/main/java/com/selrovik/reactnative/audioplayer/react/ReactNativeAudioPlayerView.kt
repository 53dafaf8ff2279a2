/*
 * Shows a React Native player screen that mirrors and drives a music service through
 * MusicServiceConnection, and reports user actions to JavaScript as player actions and view
 * events. After setMediaData stores the media id, connect subscribes forever-observers to the
 * connection's playback state, metadata, error and connected LiveData, and starts a
 * position-polling loop and an update-command retry loop. Service callbacks feed updateState and
 * mediaMetadataLiveData, and polled positions flow through progressLiveData into the seek bar and
 * time labels. The view is its own LifecycleOwner, driven by React host pause, resume and destroy,
 * so the lifecycle-bound observers only deliver while the host is resumed. onHostDestroy removes
 * the forever-observers and ends polling.
 */
package com.selrovik.reactnative.audioplayer.react

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.palette.graphics.Palette
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.PlayerAction
import com.selrovik.reactnative.audioplayer.models.PlayerActionAttributes
import com.selrovik.reactnative.audioplayer.models.PlayerEvent
import databinding.PlayerBinding
import extensions.parseUri
import kotlin.math.floor
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import media.defaults.MediaDefaults.Companion.emptyMetadata as NOTHING_PLAYING
import media.defaults.MediaDefaults.Companion.emptyPlaybackState as EMPTY_PLAYBACK_STATE
import resources.R

/**
 * Native audio player view shown from React Native.
 */
class ReactNativeAudioPlayerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), LifecycleEventListener, LifecycleOwner {
  companion object {
    /** Delay before resetting the progress after playback stops (ms). */
    private const val hideDelayMs = 1_000L
    /**
     * Retry interval of loadData while the update command is not accepted.
     */
    private const val playbackCheckIntervalMs = 300L
    /**
     * Time after a seek-bar release before isSeeking is cleared and polled positions move the bar
     * again.
     */
    private const val seekDelayMs = 100L
    /**
     * Interval between iterations of the checkPlaybackPosition polling loop.
     */
    private const val seekResumeDelayMs = 100L
    /**
     * With this factor any non-zero channel darkens to 0, for example 200 - 5.0 * 200 = -800,
     * clamped to 0, so the gradient's bottom color is black with the source alpha.
     */
    private const val darkenFactor = 5.0

    /**
     * Darkens the given color by a fractional amount.
     *
     * @param color The original color.
     * @param amount Darken factor (0.0 = no change, 1.0 or more = black).
     * @return The darkened color.
     */
    private fun darkenColor(color: Int, amount: Double): Int {
      // Alpha is copied unchanged, and only the three color channels go through darkenComponent.
      val red = darkenComponent(Color.red(color), amount)
      val green = darkenComponent(Color.green(color), amount)
      val blue = darkenComponent(Color.blue(color), amount)
      val alpha = Color.alpha(color)
      return Color.argb(alpha, red, green, blue)
    }

    /** Darkens a single color component, never going below 0. */
    private fun darkenComponent(component: Int, amount: Double): Int {
      val value = component.toDouble()
      // Subtracts a share of the channel itself: 200 with amount 0.25 gives 150. An amount of 1.0
      // or more gives 0 through the clamp.
      return max(value - amount * value, 0.0).toInt()
    }
    /**
     * Extracts the dominant color from a bitmap using the Palette API.
     *
     * @param bitmap The input bitmap.
     * @return Dominant color as an integer, or 0 if not found.
     */
    private fun extractDominantColor(bitmap: Bitmap): Int {
      val swatches = Palette.from(bitmap).generate().swatches
      // Palette's list is copied into an ArrayList before sorting.
      val mutableSwatches = ArrayList(swatches)
      mutableSwatches.sortWith(SwatchComparator)
      // With no swatches the result is 0, which is fully transparent black. It is not Color.WHITE,
      // so createBackgroundDrawable builds a gradient from it.
      return if (mutableSwatches.size > 0) {
        mutableSwatches[0].rgb
      } else {
        0
      }
    }
    /**
     * Comparator to sort palette swatches by population in descending order.
     */
    private object SwatchComparator : Comparator<Palette.Swatch> {
      override fun compare(swatch1: Palette.Swatch?, swatch2: Palette.Swatch?): Int {
        // Sorts in descending order: populations 50 and 20 give 20 - 50 = -30, so the swatch with
        // 50 sorts first. Null swatches throw.
        return swatch2!!.population - swatch1!!.population
      }
    }

    /**
     * Builds the view background from album art. The result is null when the drawable is neither a
     * bitmap nor a GIF, so no background can be derived.
     */
    fun createBackgroundDrawable(drawable: Drawable, amount: Double): Drawable? {
      // For a GIF only the first frame is sampled.
      val bitmap = when (drawable) {
        is BitmapDrawable -> drawable.bitmap
        is GifDrawable -> drawable.firstFrame
        else -> null
      } ?: return null

      val dominantColor = extractDominantColor(bitmap)
      // Only an exact opaque-white dominant color switches to a plain black fill. Near-white
      // colors still get a gradient.
      return if (dominantColor == Color.WHITE) {
        ColorDrawable(Color.BLACK)
      } else {
        // The gradient runs from the dominant color at the top to its darkened form at the bottom.
        GradientDrawable(
          GradientDrawable.Orientation.TOP_BOTTOM,
          intArrayOf(dominantColor, darkenColor(dominantColor, amount))
        )
      }

    }
  }

  /**
   * Set by setMediaData. Calling connect before it throws, because loadData reads this lateinit
   * field.
   */
  private lateinit var mediaId: String
  private lateinit var binding: PlayerBinding
  private var durationMs = 0L
  /**
   * True from the start of a seek-bar drag until seekDelayMs after release. While it is true,
   * polled positions update the position text but not the bar or the remaining-time text.
   */
  private var isSeeking = false
  /**
   * Latest state from the service. It is read by the polling loop and reused when only metadata
   * changes.
   */
  private var playbackState: PlaybackStateCompat = EMPTY_PLAYBACK_STATE
  private val mediaMetadataLiveData = MutableLiveData<MediaMetadataCompat>()
  /**
   * Polled playback position in ms. It starts at 0, and resetProgress sets it back to 0 after a
   * stop.
   */
  private val progressLiveData = MutableLiveData<Long>().apply { value = 0L }
  /**
   * Cleared only in onHostDestroy, which ends the checkPlaybackPosition loop.
   */
  private var isAttached = true
  /**
   * The single self-reposting layout callback. It is kept so the old one can be removed before a
   * new one is posted, and on detach.
   */
  private var layoutFrameCallback: Choreographer.FrameCallback? = null
  /**
   * Mirror of progressLiveData written by its observer. getProgress and PlaylistView read
   * positions from here.
   */
  private val positionLiveData = MutableLiveData<Long>()
  private val musicServiceConnection = MusicServiceConnection.getOrCreate(context)
  private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)
  /**
   * The observers are held in fields so onHostDestroy can remove exactly the instances connect
   * registered with observeForever.
   */
  private val playbackStateObserver = Observer<PlaybackStateCompat> { onPlaybackStateChangedOf(it) }
  private val metadataObserver = Observer<MediaMetadataCompat> { onMetadataChangedOf(it) }
  /**
   * The context must be a ReactContext, or constructing the view throws ClassCastException.
   */
  private val eventEmitter = (context as ReactContext).getJSModule(RCTEventEmitter::class.java)
  private val errorObserver = Observer(this::onErrorOf)
  private val seekEnabledObserver = Observer(this::setSeekBarEnabled)
  private val playlistClickListener = View.OnClickListener { onPlaylistClickOf(context, it) }
  /**
   * Reports a repeat toggle together with the track duration and the current position, both in
   * whole seconds.
   */
  private val repeatClickListener = object : RepeatListener {
    override fun onRepeatChanged(repeat: Boolean, repeatTrack: Boolean) {
      val playerActionData = Arguments.createMap()
      playerActionData.putInt(PlayerActionAttributes.DURATION.title, getDuration())
      playerActionData.putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
      playerActionData.putBoolean(PlayerActionAttributes.REPEAT.title, repeat)
      playerActionData.putBoolean(PlayerActionAttributes.REPEAT_TRACK.title, repeatTrack)
      binding.mediaControls.sendAction(PlayerAction.REPEAT, playerActionData)
    }
  }
  /**
   * Reports a shuffle toggle with duration and position in seconds under PlayerAction.SHUTTLE.
   */
  private val shuffleClickListener = object : ShuffleListener {
    override fun onShuffleChanged(shuffle: Boolean) {
      val playerActionData = Arguments.createMap()
      playerActionData.putInt(PlayerActionAttributes.DURATION.title, getDuration())
      playerActionData.putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
      playerActionData.putBoolean(PlayerActionAttributes.SHUFFLE.title, shuffle)
      binding.mediaControls.sendAction(PlayerAction.SHUTTLE, playerActionData)
    }
  }
  private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { }
    // Stops the polling observer from moving the thumb while the user drags it.
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
      isSeeking = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
      val progress = seekBar!!.progress
      val playerActionData = Arguments.createMap()
      playerActionData.putInt(PlayerActionAttributes.DURATION.title, getDuration())
      playerActionData.putInt(PlayerActionAttributes.INIT_PLAYBACK.title, getProgress())
      // The bar counts tenths of a second, so a progress of 1234 is reported as 123 seconds and
      // sought to 123400 ms below.
      playerActionData.putInt(PlayerActionAttributes.NEW_PLAYBACK.title, progress / 10)
      binding.mediaControls.sendAction(PlayerAction.SEEK, playerActionData)
      // The seek goes straight to the service after the action is reported. INIT_PLAYBACK still
      // holds the pre-seek position.
      musicServiceConnection.transportControls.seekTo(progress.toLong() * 100)
      // isSeeking is cleared on the main thread after a short delay, not at once.
      CoroutineScope(Dispatchers.Main).launch {
        delay(seekDelayMs)
        isSeeking = false
      }
    }
  }

  /**
   * The context must be a ThemedReactContext. Registering here lets React host pause, resume and
   * destroy drive this view's lifecycle.
   */
  init {
    (context as ThemedReactContext).addLifecycleEventListener(this)
    initLifecycle()
    inflateBinding()
  }

  override val lifecycle: Lifecycle
    get() = lifecycleRegistry

  /**
   * Moves the registry to CREATED. Observers that data binding and inflateBinding register on this
   * owner receive values only once onHostResume moves it further.
   */
  private fun initLifecycle() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    val lifecycleEventObserver = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_PAUSE -> {
          // On host pause, pending input events queued for this view are cancelled.
          cancelPendingInputEvents()
        }
        else -> {}
      }
    }
    lifecycleRegistry.addObserver(lifecycleEventObserver)
  }

  /**
   * Inflates the player layout into this view, wires the controls and installs the observers that
   * turn polled positions into UI.
   */
  private fun inflateBinding() {
    binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.player, this, true)
    binding.lifecycleOwner = this
    binding.mediaControls.musicServiceConnection = musicServiceConnection
    binding.mediaControls.playButton.setOnClickListener(this::onPlayClick)
    val durationText = binding.durationText
    // The remaining-time label starts at zero in its inverted format, and the position label at
    // zero in its normal format.
    durationText.text = durationText.context.formatTime(0L, true)
    mediaMetadataLiveData.observe(this, this::updateMediaInfo)
    val positionText = binding.position
    positionText.text = positionText.context.formatTime(0L)
    val progressBar = binding.progressBar
    progressBar.progress = 0
    // Each polled position first updates positionLiveData and the position label. The seek bar and
    // remaining time follow only when no drag is in progress.
    progressLiveData.observe(this) {
      positionLiveData.value = it
      positionText.text = positionText.context.formatTime(it)
      if (isSeeking) return@observe
      // Converts ms to tenths of a second to match the bar's max. Remaining time is durationMs
      // minus the position, for example 185000 - 60000 = 125000 ms.
      progressBar.progress = (it / 100).toInt()
      durationText.text = durationText.context.formatTime(durationMs - it, true)
    }
    progressBar.setOnSeekBarChangeListener(seekBarChangeListener)
    val mediaControls = binding.mediaControls
    mediaControls.playlistClickListener = playlistClickListener
    mediaControls.repeatClickListener = repeatClickListener
    mediaControls.shuffleClickListener = shuffleClickListener
    binding.closeButton.setOnClickListener(this::onCloseClick)
  }

  /**
   * Does nothing until metadata with a non-zero duration has reached mediaMetadataLiveData. It
   * then asks the service to play that item's media id, which must be present.
   */
  private fun onPlayClick(view: View) {
    val mediaMetadata = mediaMetadataLiveData.value ?: return
    val mediaId = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)!!
    musicServiceConnection.playMedia(mediaId,true)
  }

  /**
   * Sends the PLAYER_CLOSED action before emitting an empty ON_CLOSE event for this view's id.
   */
  private fun onCloseClick(view: View) {
    val playerActionData = Arguments.createMap()
    playerActionData.putInt(PlayerActionAttributes.DURATION.title, getDuration())
    playerActionData.putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
    binding.mediaControls.sendAction(PlayerAction.PLAYER_CLOSED, playerActionData)
    eventEmitter.receiveEvent(id, PlayerEvent.ON_CLOSE.title, Arguments.createMap())
  }

  /**
   * Each pass computes the position, publishes it if it changed, waits, then launches the next
   * pass on the main thread. The loop runs until onHostDestroy clears isAttached.
   */
  private fun checkPlaybackPosition() {
    CoroutineScope(Dispatchers.Main).launch {
      val currentPlaybackState = playbackState
      // While playing, the position is extrapolated: 10000 ms reported 500 ms ago at speed 1.0
      // gives 10500. In any other state the reported position is used as is.
      val position = if (currentPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
        val timeDelta = SystemClock.elapsedRealtime() -
        currentPlaybackState.getLastPositionUpdateTime()
        (currentPlaybackState.getPosition() +
        timeDelta *
        currentPlaybackState.getPlaybackSpeed()).toLong()
      } else {
        currentPlaybackState.getPosition()
      }
      val progressValue = progressLiveData.value
      val sameValue = progressValue?.equals(position) == true

      // Unchanged positions are not re-posted. Nothing is published while the framework state is
      // STOPPED, so resetProgress's 0 is not overwritten.
      if (!sameValue &&
        (playbackState.playbackState as PlaybackState).state != PlaybackState.STATE_STOPPED
      ) {
        progressLiveData.value = position
      }

      delay(seekResumeDelayMs)
      if (isAttached) { checkPlaybackPosition() }
    }
  }

  /**
   * Sends the update command on the IO dispatcher. While sendCommand returns false it retries
   * every playbackCheckIntervalMs, with no limit.
   */
  private fun loadData(mediaId: String) {
    CoroutineScope(Dispatchers.IO).launch {
      val bundle = null
      // Whatever the result code, the receiver asks the service to play the given media id.
      val resultReceiver: (Int, Bundle?) -> Unit = { resultCode, resultData ->
        musicServiceConnection.playMedia(mediaId)
      }
      val updated = musicServiceConnection.sendCommand(
        "com.selrovik.reactnative.audioplayer.COMMAND.UPDATE", bundle, resultReceiver
      )
      if (updated) return@launch

      delay(playbackCheckIntervalMs)

      do {
        val sent = musicServiceConnection.sendCommand(
          "com.selrovik.reactnative.audioplayer.COMMAND.UPDATE", bundle, resultReceiver
        )
        if (sent) { return@launch }
        delay(playbackCheckIntervalMs)
      } while (true)
    }
  }

  /**
   * A metadata change is combined with the last known playback state.
   */
  private fun onMetadataChangedOf(metadata: MediaMetadataCompat) {
    updateState(playbackState, metadata)
  }

  private fun onPlaybackStateChangedOf(it: PlaybackStateCompat) {
    playbackState = it
    // A state change uses the connection's current metadata, or the empty default when nothing is
    // playing.
    val metadata = musicServiceConnection.nowPlaying.value ?: NOTHING_PLAYING
    updateState(it, metadata)
  }

  /**
   * An empty message means no error. Any other message stops playback and is sent to JavaScript as
   * ON_ERROR under the key code.
   */
  private fun onErrorOf(message: String) {
    if (message.isNotEmpty()) {
      musicServiceConnection.transportControls.stop()
      val errData = Arguments.createMap()
      errData.putString("code", message)
      eventEmitter.receiveEvent(id, PlayerEvent.ON_ERROR.title, errData)
    }
  }

  /**
   * Reports the playlist size and position, then overlays a new PlaylistView on this view.
   * refreshChildLayout then sizes it to fill the player.
   */
  private fun onPlaylistClickOf(context: Context, view: View) {
    val playlist = ReactNativeAudioPlayerModule.getItemsArray()
    val playerActionData = Arguments.createMap()
    playerActionData.putInt(PlayerActionAttributes.COUNT.title, playlist.size)
    playerActionData.putInt(PlayerActionAttributes.PLAYBACK.title, getProgress())
    binding.mediaControls.sendAction(PlayerAction.PLAYLIST_OPEN, playerActionData)

    val playlistView = PlaylistView(
      context, musicServiceConnection, playlist, positionLiveData, id, eventEmitter
    )
    addView(playlistView)
    refreshChildLayout()
  }

  /**
   * Whole seconds, truncated: 185999 ms gives 185.
   */
  private fun getDuration() = (durationMs / 1_000).toInt()

  /**
   * Whole seconds of the last position copied by the progress observer.
   */
  private fun getProgress() = (positionLiveData.value!! / 1_000).toInt()

  /**
   * Driven by the connection's connected LiveData. When disconnected, the bar ignores touches and
   * its thumb is hidden.
   */
  private fun setSeekBarEnabled(enabled: Boolean) {
    val progressBar = binding.progressBar
    progressBar.isEnabled = enabled
    // mutate keeps the alpha change from reaching other drawables that share the thumb's state.
    progressBar.thumb.mutate().alpha = if (enabled) 255 else 0
  }

  /**
   * Needed because child views added after React's layout pass are measured and placed here on
   * each frame instead.
   */
  private fun refreshChildLayout() {
    requestLayout()
    layoutFrameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
    val callback = object : Choreographer.FrameCallback {
      override fun doFrame(frameTimeNanos: Long) {
        // Each child is forced to this view's exact measured size and placed at the top-left
        // corner.
        for (index in 0 until childCount) {
          val child = getChildAt(index)
          val widthSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY)
          val heightSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
          child.measure(widthSpec, heightSpec)
          child.layout(0, 0, child.measuredWidth, child.measuredHeight)
        }

        viewTreeObserver.dispatchOnGlobalLayout()
        // Re-posts itself, so this runs on every frame while the view is attached.
        if (isAttachedToWindow) Choreographer.getInstance().postFrameCallback(this)
      }
    }
    layoutFrameCallback = callback
    Choreographer.getInstance().postFrameCallback(callback)
  }

  /**
   * Splits ms into hours, minutes and seconds: 3725000 ms gives 3725 s, h = 1, m = 62 - 60 = 2, s
   * = 3725 - 3600 - 120 = 5. invertCount selects the remaining-time formats.
   */
  private fun Context.formatTime(
    ms: Long, invertCount: Boolean = false
  ): String {
    val wrappedSecs = floor(ms / 1_000.0).toInt()
    val h = wrappedSecs / 3_600
    val m = wrappedSecs / 60 - h * 60
    val s = wrappedSecs - h * 3_600 - m * 60
    // Any negative input, such as a remaining time after the duration was passed, shows the
    // duration_unknown string.
    return if (ms < 0) {
      getString(R.string.duration_unknown)
    } else {
      if (invertCount) {
        if (h > 0) {
          String.format(
            getString(R.string.duration_format_remaining_hours), h, m, s
          )
        } else {
          String.format(getString(R.string.duration_format_remaining), m, s)
        }
      } else {
        if (h > 0) {
          String.format(getString(R.string.duration_format_hours), h, m, s)
        } else {
          String.format(getString(R.string.duration_format), m, s)
        }
      }
    }
  }

  /**
   * Publishes metadata for the UI, sets the play or pause icon, and schedules a progress reset
   * when playback stops.
   */
  private fun updateState(
    state: PlaybackStateCompat, metadata: MediaMetadataCompat
  ) {
    // Metadata with a duration of 0 is not published, so the title, art and seek range keep their
    // previous values.
    if (metadata.getLong(
        MediaMetadataCompat.METADATA_KEY_DURATION
      ) != 0L
    ) {
      mediaMetadataLiveData.value = metadata
    }
    // Buffering counts as playing, so the button shows pause while loading.
    val playing = state.state == PlaybackStateCompat.STATE_BUFFERING ||
      state.state == PlaybackStateCompat.STATE_PLAYING
    binding.mediaControls.playButton.setImageResource(
      if (playing) R.drawable.pause else R.drawable.play
    )

    val pbState = state.playbackState as PlaybackState
    // The STOPPED check uses the framework PlaybackState behind the compat object. Each stopped
    // update posts another reset one second later.
    if (pbState.state == PlaybackState.STATE_STOPPED) {
      Handler(context.mainLooper).postDelayed(this::resetProgress, hideDelayMs)
    }
  }

  private fun resetProgress() {
    progressLiveData.value = 0L
  }

  /**
   * Fills the art, background, texts and seek range from new metadata. The seek range is in tenths
   * of a second, so 185000 ms gives a max of 1850.
   */
  private fun updateMediaInfo(metaData: MediaMetadataCompat) {
    // A missing or unparsable art URI that yields Uri.EMPTY shows the placeholder instead of
    // loading.
    val hasStrangeArtUri =
      metaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).parseUri() == Uri.EMPTY
    if (hasStrangeArtUri) {
      binding.albumArt.setImageResource(R.drawable.placeholder)
    } else {
      val options = RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .skipMemoryCache(true)


      // Loads with RGB_565 decoding and no memory cache, keeping only transformed resources on
      // disk.
      Glide.with(context)
        .load(metaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).parseUri())
        .apply(options)
        .listener(object : RequestListener<Drawable> {
          override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
          ): Boolean {
            return false
          }

          override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
          ): Boolean {
            // Replaces this view's background with a drawable derived from the loaded art. It
            // becomes null when no bitmap can be taken.
            background = resource?.let { createBackgroundDrawable(it, darkenFactor) }
            // Returning false from both callbacks lets Glide continue its default handling, so the
            // image is still set into albumArt.
            return false
          }
        })
        .into(binding.albumArt)
    }

    binding.titleText.text = metaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
    binding.artistText.text = metaData.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
    // Kept for the remaining-time calculation in the progress observer.
    durationMs = metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
    val durationText = binding.durationText
    durationText.text = durationText.context.formatTime(
      metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION), true
    )
    binding.progressBar.max = (
      metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 100
    ).toInt()
  }

  /**
   * Registers forever-observers that are removed only in onHostDestroy. It also starts position
   * polling and the update-command loop, so setMediaData must run first.
   */
  fun connect() {
    with(musicServiceConnection) {
      playbackState.observeForever(playbackStateObserver)
      nowPlaying.observeForever(metadataObserver)
      errorMessage.observeForever(errorObserver)
      connected.observeForever(seekEnabledObserver)
    }
    checkPlaybackPosition()
    loadData(mediaId)
    binding.mediaControls.viewId = id
    binding.mediaControls.eventDispatcher = eventEmitter
  }

  /**
   * Stores the id used by connect, and passes the item list to the module's shared playlist.
   */
  fun setMediaData(fileId: String, items: ReadableArray) {
    this.mediaId = fileId
    ReactNativeAudioPlayerModule.updateFromData(items.toArrayList())
  }

  /**
   * Re-posts the layout callback after reattachment, because it stops re-posting itself while
   * detached.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    layoutFrameCallback?.let {
      Choreographer.getInstance().removeFrameCallback(it)
      Choreographer.getInstance().postFrameCallback(it)
    }
  }

  /**
   * Detaching the view also stops playback through the service.
   */
  override fun onDetachedFromWindow() {
    layoutFrameCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
    super.onDetachedFromWindow()
    musicServiceConnection.transportControls.stop()
  }

  /**
   * Moves the lifecycle to DESTROYED and unregisters every forever-observer added by connect.
   * Clearing isAttached ends the polling loop after its next pass.
   */
  override fun onHostDestroy() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    musicServiceConnection.playbackState.removeObserver(playbackStateObserver)
    musicServiceConnection.nowPlaying.removeObserver(metadataObserver)
    musicServiceConnection.errorMessage.removeObserver(errorObserver)
    musicServiceConnection.connected.removeObserver(seekEnabledObserver)
    isAttached = false
  }

  /**
   * Moving to PAUSED triggers the cancelPendingInputEvents observer set up in initLifecycle.
   */
  override fun onHostPause() { lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE) }

  /**
   * Moving to RESUMED activates the lifecycle-bound observers from inflateBinding and data
   * binding.
   */
  override fun onHostResume() {
    try {
      lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    } catch (e: IllegalStateException) { /*can be safely ignored*/ }
  }
}
