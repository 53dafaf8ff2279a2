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
import androidx.lifecycle.q_2
import com.selrovik.reactnative.audioplayer.media.MusicService
import com.selrovik.reactnative.audioplayer.models.ErrorProps
import defaults.MediaDefaults

class MusicServiceConnection(private val context: Context, serviceComponent: ComponentName = ComponentName(context, MusicService::class.java)) {
    private val nowPlaying: q_2<MediaMetadataCompat> = q_2<MediaMetadataCompat>().apply { m(MediaDefaults.defaultMetadata()) }
    private val playbackState: q_2<PlaybackStateCompat> = q_2<PlaybackStateCompat>().apply { m(MediaDefaults.defaultPlaybackState()) }
    private val errorMessage: q_2<String> = q_2<String>().apply { m("") }
    private val repeatMode: q_2<Int> = q_2<Int>().apply { m(0) }
    private val shuffleMode: q_2<Int> = q_2<Int>().apply { m(0) }
    private val connected: q_2<Boolean> = q_2<Boolean>().apply {m(true)}

    /**
     * Assigned only in ConnectionCallback; getTransportControls throws
     * UninitializedPropertyAccessException before then.
     */
    private lateinit var mediaController: MediaControllerCompat

    fun getNowPlaying(): q_2<MediaMetadataCompat> {
        return nowPlaying
    }

    fun getPlaybackState(): q_2<PlaybackStateCompat> {
        return playbackState
    }

    fun getErrorMessage(): q_2<String> {
        return errorMessage
    }

    fun getRepeatMode(): q_2<Int> {
        return repeatMode
    }

    fun getShuffleMode(): q_2<Int> {
        return shuffleMode
    }

    fun getTransportControls(): MediaControllerCompat.TransportControls {
        return mediaController.h()
    }

    fun getConnected(): q_2<Boolean> {
        return connected
    }

    /**
     * Must be declared before mediaBrowser: initializers run in order, and the browser is built
     * with this callback.
     */
    private val connectionCallback: ConnectionCallback = ConnectionCallback(context)
    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(
        context,
        serviceComponent,
        connectionCallback,
        null
    ).apply{a()}
    companion object {
        @Volatile
        private var instance: MusicServiceConnection? = null
            private set

        /**
         * The next getOrCreate builds a new connection.
         */
        fun clearInstance() = synchronized(this) {
            instance = null
        }

        fun getOrCreate(context: Context): MusicServiceConnection =
            instance ?: synchronized(this) {
                instance ?: MusicServiceConnection(context)
                    .also { instance = it }
            }
    }

    fun playMedia(mediaId: String, force: Boolean = false) {
        // Without force, playback is only started from STATE_NONE or STATE_ERROR.
        if (force || (playbackState.f()?.f() as PlaybackState).state in arrayOf(
                PlaybackState.STATE_NONE,
                PlaybackState.STATE_ERROR
            )
        ) {
            togglePlayback(mediaId)
        }
    }

    private fun togglePlayback(mediaId: String) {
        // If mediaId is already the current item and the state is buffering, playing or paused,
        // the existing session is acted on; any other case hands mediaId to the transport controls
        // with no extras.
        if (playbackState.f()?.h() in arrayOf(
                PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_PAUSED
            ) && mediaId == nowPlaying.f()?.h(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        ) {
            playbackState.f()?.run {
                if (h() == PlaybackStateCompat.STATE_PLAYING || h() == PlaybackStateCompat.STATE_BUFFERING) {
                    getTransportControls().a()
                } else {
                    when {
                        // Actions are bit flags, so masking tests one capability; if neither bit
                        // matches, nothing is sent.
                        b() and PlaybackStateCompat.ACTION_PLAY != 0L -> getTransportControls().b()
                        b() and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L && h() == PlaybackStateCompat.STATE_PAUSED -> getTransportControls().b()
                    }
                }
            }
        } else {
            getTransportControls().c(mediaId, null)
        }
    }

    /**
     * Returns true only when the command was dispatched; resultCallback then runs on the main
     * looper.
     */
    fun sendCommand(command: String, params: Bundle?, resultCallback: (Int, Bundle?) -> Unit) =
        if (mediaBrowser.d()) {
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
        override fun a() {
            val mediaController = MediaControllerCompat(context, mediaBrowser.c())
                .apply {
                    // Register for controller callbacks
                    i(ControllerCallback())
                    this@MusicServiceConnection.mediaController = this
                }
            // Repeat and shuffle are read once here and refreshed on every playback-state change.
            this@MusicServiceConnection.repeatMode.m(mediaController.e())
            this@MusicServiceConnection.shuffleMode.m(mediaController.g())
            connected.m(true)
        }

        override fun b() {
        }

        override fun c() {
        }
    }

    private inner class ControllerCallback() : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(it: MediaMetadataCompat?) {
            nowPlaying.m(it ?: MediaDefaults.defaultMetadata())
        }

        override fun onPlaybackStateChanged(it: PlaybackStateCompat?) {
            playbackState.m(it ?: MediaDefaults.defaultPlaybackState())
            repeatMode.m(mediaController.e())
            shuffleMode.m(mediaController.g())

            // A STATE_NONE state clears any stored error and sets connected back to true.
            if(it != null && it.h() == PlaybackStateCompat.STATE_NONE){
                errorMessage.m("")
                connected.m(true)
            }
        }

        override fun onQueueChanged(queue: List<MediaSessionCompat.QueueItem>?) {
        }

        override fun i() {
            connectionCallback.c()
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            super.onSessionEvent(event, extras)
            when (event) {
                "com.selrovik.reactnative.audioplayer.session.PLAYBACK_ERROR" -> {
                    if (extras?.getBoolean(ErrorProps.IS_RECOVERABLE.title)!!) {
                        // Recoverable errors of type 0 replay the current item; the position goes
                        // into extras only when above zero, so zero sends empty extras.
                        if (extras.getInt(ErrorProps.TYPE.title) == 0) {
                            val position = extras.getLong(ErrorProps.POSITION.title)
                            Bundle().apply {
                                if (position > 0) { putLong(ErrorProps.POSITION.title, position)}
                            }.also { extras ->
                                if (nowPlaying.f() != null) {
                                    getTransportControls()
                                        .c(nowPlaying.f()!!.h(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), extras)
                                } else {
                                    Log.e("MusicServiceConnection", "onSessionEvent: wrong nowPlaying state")
                                }
                            }
                        }
                    } else {
                        // Non-recoverable errors only store the message.
                        errorMessage.m(extras.getString(ErrorProps.MESSAGE.title))
                    }
                }
                "com.selrovik.reactnative.audioplayer.session.PLAYER_SEEKABLE" -> {
                    // connected takes the IS_SEEKABLE flag; null extras pass null.
                    connected.m(extras?.getBoolean("IS_SEEKABLE"))
                }
            }
        }
    }
}
