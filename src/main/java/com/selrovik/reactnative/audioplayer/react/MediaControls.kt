/*
 * Hosts the player's control buttons in a layout inflated through data binding. The view acts as
 * its own LifecycleOwner so it can observe the shuffle and repeat LiveData of
 * musicServiceConnection. Attaching to a window starts the lifecycle and wires every click, and
 * detaching destroys it, which drops those observers. Clicks go to the service's transport
 * controls first. They are then reported either to the optional Kotlin listeners or to React as a
 * client-action event through eventDispatcher, tagged with viewId. Set musicServiceConnection,
 * eventDispatcher, viewId and playlistClickListener before the view is attached.
 */
package com.selrovik.reactnative.audioplayer.react

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_ALL
import android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_NONE
import android.support.v4.media.session.PlaybackStateCompat.REPEAT_MODE_ONE
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_ALL
import android.support.v4.media.session.PlaybackStateCompat.SHUFFLE_MODE_NONE
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import audioplayer.bridge.R
import audioplayer.bridge.databinding.MediaControlsBinding
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.PlayerAction
import com.selrovik.reactnative.audioplayer.models.PlayerActionAttributes
import com.selrovik.reactnative.audioplayer.models.PlayerEvent

class MediaControls @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), LifecycleOwner {

    private lateinit var binding: MediaControlsBinding
    /**
     * Starts in INITIALIZED, and only onAttachedToWindow and onDetachedFromWindow move it, so
     * observers registered with this owner are live only while the view is attached.
     */
    private var lifecycleRegistry = LifecycleRegistry(this)

    /**
     * Left uninitialized until assigned from outside, so any click that reaches sendAction before
     * then throws UninitializedPropertyAccessException.
     */
    lateinit var eventDispatcher: RCTEventEmitter
    lateinit var musicServiceConnection: MusicServiceConnection

    /**
     * Target passed to receiveEvent, so it must match the React view that should receive the
     * events.
     */
    var viewId: Int = 0
    var repeatClickListener: RepeatListener? = null
    var shuffleClickListener: ShuffleListener? = null
    var playlistClickListener: OnClickListener? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Moving to STARTED before the observe calls below makes each observer active at once, so
        // LiveData pushes its current value and the icons are correct on first display.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        binding.previousButton.setOnClickListener(::onPreviousClick)
        binding.nextButton.setOnClickListener(::onNextClick)
        binding.playlistButton.setOnClickListener(::onPlaylistClick)
        bindShuffleButton()
        bindRepeatButton()

        // Checked only at attach time, so assigning a listener after attaching leaves the button
        // hidden.
        if (playlistClickListener == null) binding.playlistButton.visibility = View.GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Reaching DESTROYED makes LiveData remove the shuffle and repeat observers bound to this
        // owner, so detached views stop updating.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    init {
        lifecycleRegistry.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                cancelPendingInputEvents()
            }
        })

        // Runs after lifecycleRegistry is initialized, since property initializers declared above
        // execute first, and it sets binding before any window callback reads it.
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        // Passing this with attachToParent true adds the inflated views as children of this
        // layout.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.media_controls,
            this,
            true
        )
    }

    private fun bindShuffleButton() {
        musicServiceConnection.shuffleMode.observe(this) { shuffleMode ->
            updateShuffleIcon(shuffleMode)
        }

        binding.shuffleButton.setOnClickListener(::onShuffleClick)
    }

    private fun updateShuffleIcon(shuffleMode: Int?) {
        // Only SHUFFLE_MODE_ALL shows the on icon; null (no value yet) and every other mode show
        // the off icon.
        val drawableRes = if (shuffleMode == SHUFFLE_MODE_ALL) {
            R.drawable.shuffle_on
        } else {
            R.drawable.shuffle_off
        }

        binding.shuffleButton.setImageResource(drawableRes)
    }

    private fun onShuffleClick(view: View) {
        // Toggles between ALL and NONE; a null or unexpected current value counts as off, so the
        // click turns shuffle on.
        val shuffleMode = if (musicServiceConnection.shuffleMode.value == SHUFFLE_MODE_ALL) {
            SHUFFLE_MODE_NONE
        } else {
            SHUFFLE_MODE_ALL
        }

        musicServiceConnection
            .transportControls
            .setShuffleMode(shuffleMode)

        // Reports the requested mode at once, while the icon changes only when the service updates
        // the LiveData.
        shuffleClickListener?.onShuffleChanged(shuffleMode == SHUFFLE_MODE_ALL)
    }

    private fun bindRepeatButton() {
        musicServiceConnection.repeatMode.observe(this) { repeatMode ->
            updateRepeatIcon(repeatMode)
        }
        binding.repeatButton.setOnClickListener(::onRepeatClick)
    }

    private fun updateRepeatIcon(repeatMode: Int?) {
        // Null, REPEAT_MODE_NONE and any other value all map to the off icon.
        val resourceId = when (repeatMode) {
            REPEAT_MODE_ONE -> R.drawable.repeat_one
            REPEAT_MODE_ALL -> R.drawable.repeat_all
            else -> {
                R.drawable.repeat_off
            }
        }

        binding.repeatButton.setImageResource(resourceId)
    }

    private fun onRepeatClick(view: View) {
        // Cycles none -> all -> one -> none; unknown modes fall back to none
        val repeatMode = when (musicServiceConnection.repeatMode.value) {
            REPEAT_MODE_NONE -> REPEAT_MODE_ALL
            REPEAT_MODE_ALL -> REPEAT_MODE_ONE
            REPEAT_MODE_ONE -> REPEAT_MODE_NONE
            else -> {
                REPEAT_MODE_NONE
            }
        }

        musicServiceConnection
            .transportControls
            .setRepeatMode(repeatMode)

        // Example: current ALL becomes ONE, giving (true, true); current ONE becomes NONE, giving
        // (false, false).
        repeatClickListener?.onRepeatChanged(
            repeatMode != REPEAT_MODE_NONE,
            repeatMode == REPEAT_MODE_ONE
        )
    }

    private fun onPreviousClick(view: View) {
        musicServiceConnection.transportControls.skipToPrevious()

        // Produces attributes {NEXT.title: false}; sendAction wraps it with the SKIP code.
        val payload = Arguments.createMap()
        payload.putBoolean(PlayerActionAttributes.NEXT.title, false)
        sendAction(PlayerAction.SKIP, payload)
    }

    private fun onNextClick(view: View) {
        musicServiceConnection.transportControls.skipToNext()

        val payload = Arguments.createMap()
        payload.putBoolean(PlayerActionAttributes.NEXT.title, true)
        sendAction(PlayerAction.SKIP, payload)
    }

    private fun onPlaylistClick(view: View) {
        playlistClickListener?.onClick(this)
    }

    /**
     * No click listener is set on this button here, so callers attach their own play handling.
     */
    val playButton: ImageButton
        get() = binding.playButton

    /**
     * Builds {code: action.title, attributes: payload} and delivers it to the React view viewId
     * under the ON_CLIENT_ACTION event name.
     */
    fun sendAction(action: PlayerAction, payload: WritableMap) {
        val event = Arguments.createMap()
        event.putString("code", action.title)
        event.putMap("attributes", payload)

        eventDispatcher.receiveEvent(
            viewId,
            PlayerEvent.ON_CLIENT_ACTION.title,
            event
        )
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry
}
