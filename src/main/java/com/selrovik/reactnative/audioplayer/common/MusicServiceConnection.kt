/*
 * Connects to MusicService through a MediaBrowserCompat as soon as an instance is built. Once
 * connected, it creates a MediaControllerCompat whose callbacks copy the session's metadata,
 * playback state, repeat and shuffle modes and errors into LiveData fields. getOrCreate keeps one
 * shared instance until clearInstance drops it. Anything using transportControls needs onConnected
 * to have run first, since the controller is set only there. sendCommand checks the connection
 * itself, while playMedia must be called only after connecting.
 */
package com.selrovik.reactnative.audioplayer.common

import android.content.ComponentName
import android.content.Context
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.selrovik.reactnative.audioplayer.media.MusicService
import com.selrovik.reactnative.audioplayer.models.ErrorProps
import media.defaults.MediaDefaults

class MusicServiceConnection(private val context: Context, serviceComponent: ComponentName = ComponentName(context, MusicService::class.java)) {
    /**
     * Each LiveData starts with a default, so observers see empty metadata, an empty state, no
     * error, mode 0 and not connected until the session reports.
     */
    val nowPlaying: MutableLiveData<MediaMetadataCompat> = MutableLiveData<MediaMetadataCompat>().apply { value = MediaDefaults.emptyMetadata }
    val playbackState: MutableLiveData<PlaybackStateCompat> = MutableLiveData<PlaybackStateCompat>().apply { value = MediaDefaults.emptyPlaybackState }
    val errorMessage: MutableLiveData<String> = MutableLiveData<String>().apply { value = "" }
    val repeatMode: MutableLiveData<Int> = MutableLiveData<Int>().apply { value = 0 }
    val shuffleMode: MutableLiveData<Int> = MutableLiveData<Int>().apply { value = 0 }
    val connected: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply { value = false }

    /**
     * Assigned only in onConnected; reading it earlier, including through transportControls,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaController: MediaControllerCompat

    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    /**
     * Declared before mediaBrowser because properties initialize in order and the browser needs
     * this callback; connect starts during construction.
     */
    private val connectionCallback: ConnectionCallback = ConnectionCallback(context)
    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(
        context,
        serviceComponent,
        connectionCallback,
        null
    ).apply{connect()}
    companion object {
        @Volatile
        private var instance: MusicServiceConnection? = null
            private set

        /**
         * Only drops the reference, so the next getOrCreate builds a new instance and a new
         * connection.
         */
        fun clearInstance() = synchronized(this) {
            instance = null
        }

        /**
         * The context is used only when an instance is created; later calls return the existing
         * one and ignore it.
         */
        fun getOrCreate(context: Context): MusicServiceConnection =
            instance ?: synchronized(this) {
                instance ?: MusicServiceConnection(context)
                    .also { instance = it }
            }
    }

    /**
     * Unless force is true, playback starts only when the current state is NONE or ERROR, so a
     * call while playing or paused does nothing.
     */
    fun playMedia(mediaId: String, force: Boolean = false) {
        if (force || (playbackState.value?.playbackState as PlaybackState).state in arrayOf(
                PlaybackState.STATE_NONE,
                PlaybackState.STATE_ERROR
            )
        ) {
            togglePlayback(mediaId)
        }
    }

    /**
     * Toggles when mediaId is the loaded item and the state is buffering, playing or paused;
     * otherwise it starts mediaId. With item a playing, togglePlayback(a) pauses and
     * togglePlayback(b) calls playFromMediaId(b).
     */
    private fun togglePlayback(mediaId: String) {
        if (playbackState.value?.state in arrayOf(
                PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_PAUSED
            ) && mediaId == nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        ) {
            playbackState.value?.run {
                if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
                    transportControls.pause()
                } else {
                    when {
                        // Reached only in the paused state, so play is sent if the session allows
                        // ACTION_PLAY or ACTION_PLAY_PAUSE; with neither bit, nothing happens.
                        actions and PlaybackStateCompat.ACTION_PLAY != 0L -> transportControls.play()
                        actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L && state == PlaybackStateCompat.STATE_PAUSED -> transportControls.play()
                    }
                }
            }
        } else {
            transportControls.playFromMediaId(mediaId, null)
        }
    }

    /**
     * Returns true once the command is sent, with the result delivered on the main looper. Returns
     * false without calling resultCallback when the browser is not connected.
     */
    fun sendCommand(command: String, params: Bundle?, resultCallback: (Int, Bundle?) -> Unit) =
        if (mediaBrowser.isConnected) {
            mediaController.sendCommand(command, params, object : ResultReceiver(Handler(context.mainLooper)) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    resultCallback(resultCode, resultData)
                }
            })
            true
        } else {
            false
        }

    private inner class ConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The local val shadows the field. The field is set inside apply, so the controller is
            // stored before connected turns true.
            val mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken)
                .apply {
                    // Register for controller callbacks
                    registerCallback(ControllerCallback())
                    this@MusicServiceConnection.mediaController = this
                }
            this@MusicServiceConnection.repeatMode.value = mediaController.repeatMode
            this@MusicServiceConnection.shuffleMode.value = mediaController.shuffleMode
            connected.value = true
        }

        override fun onConnectionSuspended() {
        }

        override fun onConnectionFailed() {
        }
    }

    private inner class ControllerCallback() : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(it: MediaMetadataCompat?) {
            nowPlaying.value = it ?: MediaDefaults.emptyMetadata
        }

        /**
         * Repeat and shuffle are refreshed on every state change. A STATE_NONE update clears any
         * error and sets connected to true.
         */
        override fun onPlaybackStateChanged(it: PlaybackStateCompat?) {
            playbackState.value = it ?: MediaDefaults.emptyPlaybackState
            repeatMode.value = mediaController.repeatMode
            shuffleMode.value = mediaController.shuffleMode

            if(it != null && it.state == PlaybackStateCompat.STATE_NONE){
                errorMessage.value = ""
                connected.value = true
            }
        }

        override fun onQueueChanged(queue: List<MediaSessionCompat.QueueItem>?) {
        }

        override fun onSessionDestroyed() {
            connectionCallback.onConnectionFailed()
        }

        /**
         * A recoverable error of type 0 restarts the current item from its reported position. A
         * non-recoverable one only publishes the message.
         */
        override fun onSessionEvent(event: String?, extras: Bundle?) {
            super.onSessionEvent(event, extras)
            when (event) {
                "com.selrovik.reactnative.audioplayer.session.PLAYBACK_ERROR" -> {
                    if (extras?.getBoolean(ErrorProps.IS_RECOVERABLE.title)!!) {
                        if (extras.getInt(ErrorProps.TYPE.title) == 0) {
                            val position = extras.getLong(ErrorProps.POSITION.title)
                            Bundle().apply {
                                // Only a positive position is passed: 0 restarts with an empty
                                // bundle, while 12000 is passed as POSITION 12000.
                                if (position > 0) { putLong(ErrorProps.POSITION.title, position)}
                            }.also { extras ->
                                if (nowPlaying.value != null) {
                                    transportControls
                                        .playFromMediaId(nowPlaying.value!!.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), extras)
                                } else {
                                    Log.e("MusicServiceConnection", "onSessionEvent: wrong nowPlaying state")
                                }
                            }
                        }
                    } else {
                        errorMessage.value = extras.getString(ErrorProps.MESSAGE.title)
                    }
                }
                "com.selrovik.reactnative.audioplayer.session.PLAYER_SEEKABLE" -> {
                    // connected takes the IS_SEEKABLE flag from extras, and becomes null when
                    // extras is null.
                    connected.value = extras?.getBoolean("IS_SEEKABLE")
                }
            }
        }
    }
}
