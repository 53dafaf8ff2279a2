/*
 * Runs audio playback as a media browser service. An ExoPlayer is bridged to a MediaSessionCompat
 * through MediaSessionConnector, and a MediaControllerCompat on that same session listens for
 * state and metadata changes. Those callbacks build the notification, promote the service to the
 * foreground while buffering or playing, and stop it once the state becomes none, which
 * onTaskRemoved triggers by stopping the player. Player listeners report errors and seekability to
 * session clients as custom session events, and a custom command reloads the media source on a
 * main-thread coroutine scope. onCreate must run before anything else, since it sets every
 * lateinit field.
 */
package com.selrovik.reactnative.audioplayer.media

import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.MediaBrowserServiceCompat.BrowserRoot

import app.audioplayer.media.MediaSessionHelper
import app.media.library.MediaSource2
import app.notification.NotificationBuilder
import logging.Logger.logException

import com.selrovik.reactnative.audioplayer.common.MusicServiceConnection
import com.selrovik.reactnative.audioplayer.models.ErrorProps

import java.io.EOFException

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException
import com.google.android.exoplayer2.upstream.HttpDataSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import res.ResString

open class MusicService : MediaBrowserServiceCompat() {
    /**
     * SupervisorJob lets one coroutine fail without cancelling its siblings; onDestroy cancels it,
     * which cancels every coroutine still running in scope.
     */
    private val job = SupervisorJob()
    /**
     * Coroutines launched here run on the main thread, so notification updates and media source
     * loads start there.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    private lateinit var notificationManager: NotificationManagerCompat

    protected lateinit var mediaSession: MediaSessionCompat

    protected lateinit var mediaController: MediaControllerCompat

    private val playerListener = PlayerEventListener()
    private lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * True only after startForeground has succeeded. It keeps updateNotification from promoting
     * the service twice, and it decides whether a non-playing state may touch the notification or
     * stop the service.
     */
    private var isForeground = false
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver

    private lateinit var notificationBuilder: NotificationBuilder


    private lateinit var mediaSource: MediaSource2

    private val audioAttributes =
        AudioAttributes.Builder().setContentType(2).setUsage(1)
            .build()

    /**
     * Built on first access, which happens in onCreate when it is handed to the session connector;
     * the second argument of setAudioAttributes lets the player handle audio focus itself.
     */
    private val player: ExoPlayer by lazy {
        ExoPlayer
            .Builder(this)
            .build()
            .also {
                it.setAudioAttributes(audioAttributes, true)
            }
    }

    /**
     * Handles the update command by starting an asynchronous media source load and returning true
     * at once, so the command counts as handled before loading finishes. The result receiver, if
     * any, gets code -1 with an empty bundle only after load returns. The command extras are
     * ignored.
     */
    private val commandHandler: (Bundle, ResultReceiver?) -> Boolean = CommandHandler@{ _, result ->
        scope.launch {
            mediaSource.load()
            result?.send(-1, Bundle.EMPTY)
        }
        return@CommandHandler true
    }


    /**
     * Registered on the service's own controller, so every session change the connector publishes
     * lands here and drives the notification and the foreground state.
     */
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Metadata changes carry no state, so the controller's current playback state is
            // reused; if there is no state yet, nothing is updated.
            mediaController.playbackState?.let { updatedState ->
                scope.launch {
                    updateNotification(updatedState)
                }
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.let { updatedState ->
                scope.launch {
                    updateNotification(updatedState)
                }
            }
        }

        /**
         * Builds a notification only when metadata exists and the state is not none, then
         * branches. Buffering or playing registers the noisy receiver, posts the notification and
         * promotes the service to the foreground once. Any other state unregisters the receiver
         * and, only while in the foreground, either tears the service down on none or refreshes
         * the notification. For example, a pause after playing keeps the service in the foreground
         * with an updated notification, while a pause before playback ever started posts nothing.
         */
        private suspend fun updateNotification(state: PlaybackStateCompat) {
            var updatedState = state.state
            // Skip building a notification when state is "none".
            val notification = if (mediaController.metadata != null && updatedState != PlaybackStateCompat.STATE_NONE) {
                val token = mediaSession.sessionToken
                notificationBuilder.buildNotification(token)
            } else {
                null
            }
            when (updatedState) {
                PlaybackStateCompat.STATE_BUFFERING,
                PlaybackStateCompat.STATE_PLAYING -> {
                    becomingNoisyReceiver.registerReceiver()
                    if (notification != null) {
                        // The notification is posted before startForeground, so it is shown even
                        // when the system refuses promotion to the foreground.
                        notificationManager.notify(NOTIFICATION_ID, notification)
                        if (!isForeground) {
                            try {
                                // The service starts itself with startForegroundService so it
                                // keeps running apart from client bindings; startForeground must
                                // then follow with a notification.
                                ContextCompat.startForegroundService(
                                    applicationContext,
                                    Intent(applicationContext, this@MusicService.javaClass)
                                )
                                // From Android Q the media playback foreground type is passed
                                // explicitly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    startForeground(
                                        NOTIFICATION_ID,
                                        notification,
                                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                    )
                                } else {
                                    startForeground(NOTIFICATION_ID, notification)
                                }

                                isForeground = true;
                            } catch (e: ForegroundServiceStartNotAllowedException) {
                                // When the system refuses a foreground start, isForeground stays
                                // false, so the next buffering or playing state tries again.
                                logException(e)
                            }
                        }
                    }
                }

                else -> {
                    becomingNoisyReceiver.unregisterReceiver()
                    if (isForeground) {
                        // On none the notification is null. stopForeground removes the
                        // notification and stopSelf ends the service, and the notify below is then
                        // skipped.
                        if (updatedState == PlaybackStateCompat.STATE_NONE) {
                            stopForeground(true)
                            isForeground = false;
                            stopSelf()
                        }
                        if (notification != null) {
                            notificationManager.notify(NOTIFICATION_ID, notification)
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns player events into custom session events that session clients receive as error and
     * seekable payloads.
     */
    private inner class PlayerEventListener: Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when(playbackState) {
                // player is ready
                3 -> sendSeekableState()
            }
        }

        /**
         * Maps the error to a message and a recoverable flag, then sends type, flag and message
         * under ErrorProps keys as one PLAYBACK_ERROR event. The cast assumes every reported error
         * is an ExoPlaybackException. Only HTTP data source errors are marked recoverable.
         */
        override fun onPlayerError(error: PlaybackException) {
            var msg: String
            val playerError =  Bundle()
            var isRecoverable = false

            when ((error as ExoPlaybackException).type) {
                // renderer error
                1 -> {
                    val cause = error.cause
                    if (cause !is MediaCodecRenderer.DecoderInitializationException) {
                        // The message stays empty when the renderer cause is not a decoder
                        // initialization failure.
                        msg = ""
                    } else if (cause.codecInfo?.name != null) {
                        // The codec name takes precedence; the query, secure-decoder and
                        // no-decoder messages apply only when no codec info name is known.
                        msg = resources.getString(ResString.error_decoder_init_failed, cause.codecInfo?.name)
                    } else if (cause.cause is MediaCodecUtil.DecoderQueryException) {
                        msg = resources.getString(ResString.error_querying_decoders)
                    } else if (cause.secureDecoderRequired) {
                        msg = resources.getString(ResString.error_no_secure_decoder, cause.mimeType)
                    } else {
                        msg = resources.getString(ResString.error_no_decoder, cause.mimeType)
                    }
                }
                // source error
                0 -> {
                    val cause = error.cause
                    // EOF and HTTP errors pass the exception message through untranslated. Calling
                    // toString on a null message yields the text "null". All other branches use
                    // string resources.
                    if (cause is EOFException) {
                        msg = cause.message.toString()
                    } else if (cause is HttpDataSource.HttpDataSourceException) {
                        // Every HTTP data source error is flagged recoverable, but only those that
                        // are not an invalid response code carry the current player position
                        // under POSITION.
                        val isInvalidResponse = cause is HttpDataSource.InvalidResponseCodeException
                        msg = cause.message.toString()

                        if (!isInvalidResponse) {
                            playerError.putLong(ErrorProps.POSITION.title, player.currentPosition)
                        }
                        isRecoverable = true
                    } else if (cause is UnrecognizedInputFormatException) {
                        msg = resources.getString(ResString.error_unrecognized_input_format)
                    } else {
                        msg = resources.getString(ResString.error_source_common)
                    }
                }
                else -> msg = resources.getString(ResString.error_playback_common)
            }

            // The type is written even when the message is empty, so clients can still tell the
            // error category.
            playerError.putInt(ErrorProps.TYPE.title, error.type)
            playerError.putBoolean(ErrorProps.IS_RECOVERABLE.title, isRecoverable)
            playerError.putString(ErrorProps.MESSAGE.title, msg)

            mediaSession.sendSessionEvent("com.selrovik.reactnative.audioplayer.session.PLAYBACK_ERROR", playerError)
        }
        override fun onTracksChanged(tracks: Tracks) {
            sendSeekableState()
        }

    }

    /**
     * Called when the player becomes ready and whenever tracks change, so clients learn whether
     * the current item can be sought.
     */
    private fun sendSeekableState() {
        val bundle = Bundle()
        bundle.putBoolean("IS_SEEKABLE", player.isCurrentMediaItemSeekable)
        mediaSession.sendSessionEvent("com.selrovik.reactnative.audioplayer.session.PLAYER_SEEKABLE", bundle)
    }


    /**
     * Every caller gets the same root regardless of package or uid, with search reported as
     * unsupported and content style hints set; the hint values are passed through as given.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        val extras = Bundle()
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", false)
        extras.putBoolean(
            "android.media.browse.CONTENT_STYLE_SUPPORTED",
            true
        )
        extras.putInt(
            "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
            2
        )
        extras.putInt(
            "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
            1
        )

        return BrowserRoot("/", extras)
    }

    /**
     * Any parent id, including the root "/", gets an empty list at once, so browsing clients see
     * no items.
     */
    override fun onLoadChildren(
        parentMediaId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        result.sendResult(
            mutableListOf()
        )
    }

    /**
     * Sets things up in dependency order. The session comes first, then its token for browser
     * clients, then the controller and noisy receiver built on that token. Last comes the
     * connector, which creates the lazy player and wires in the preparer, the queue navigator and
     * the command receiver.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onCreate() {
        super.onCreate()
        notificationManager = NotificationManagerCompat.from(this)
        notificationBuilder = NotificationBuilder(this)
        val intentOption = packageManager
            ?.getLaunchIntentForPackage(packageName)

        // With no launch activity the session gets no activity to open. From Android S a
        // mutability flag is required, and FLAG_MUTABLE is used.
        val sessionIntent = if (intentOption == null) {
            null
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, intentOption, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, intentOption, 0)
        }

        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setSessionActivity(sessionIntent)
            isActive = true
        }


        // Publishing the token lets MediaBrowserServiceCompat hand the session to connecting
        // browsers.
        sessionToken = mediaSession.sessionToken

        mediaController = MediaControllerCompat(this, mediaSession)
            .apply {
                registerCallback(MediaControllerCallback())
            }

        becomingNoisyReceiver = BecomingNoisyReceiver(this, mediaSession.sessionToken)
        mediaSource = MediaSource2()
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.apply {
            setPlayer(player)
            setPlaybackPreparer(
               MediaSessionHelper(this@MusicService, mediaSource, player)
            )
            setQueueNavigator(QueueDescriptionAdapter(mediaSession))
            registerCustomCommandReceiver(CustomCommandReceiver())
        }

        // The listener is added last, after mediaSession is set, because its handlers send events
        // through that session.
        player.addListener(playerListener)
    }

    /**
     * Detaches the player from the connector before releasing it, then deactivates and releases
     * the session. Cancelling the job stops any pending loads or notification updates from running
     * against released objects.
     */
    override fun onDestroy() {
        mediaSessionConnector.setPlayer(null)
        player.removeListener(playerListener)
        player.release()
        mediaSession.apply {
            isActive = false
            release()
        }
        job.cancel()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // By stopping playback, the player will transition to STATE_IDLE. This will cause a state
        // change in the MediaSession, and (most importantly) call MediaControllerCallback.onPlaybackStateChanged.
        player.stop()
        // Clears the shared connection instance when the task is removed; the service itself stays
        // alive until the none state arrives.
        MusicServiceConnection.clearInstance()
        // The service will later be stopped by MediaControllerCallback when it receives state STATE_NONE.
    }

    /**
     * Pauses playback when audio output is about to become noisy. The pause goes through its own
     * controller, so the request travels through the session and connector to the player like any
     * other transport command.
     */
    private class BecomingNoisyReceiver(
        private val context: Context,
        sessionToken: MediaSessionCompat.Token
    ) : BroadcastReceiver() {

        private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        private val mediaController = MediaControllerCompat(context, sessionToken)
        /**
         * Guards both calls so that repeated playing or paused states do not register or
         * unregister again; unregistering a receiver that is not registered throws
         * IllegalArgumentException.
         */
        private var isRegistered = false

        fun registerReceiver() {
            if (!isRegistered) {
                context.registerReceiver(this, intentFilter)
                isRegistered = true
            }
        }

        fun unregisterReceiver() {
            if (isRegistered) {
                context.unregisterReceiver(this)
                isRegistered = false
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                mediaController.transportControls.pause()
            }
        }
    }

    /**
     * Only the UPDATE command is handled, and a missing extras bundle is replaced by an empty one.
     * Any other command returns false and is left unhandled here.
     */
    private inner class CustomCommandReceiver : MediaSessionConnector.CommandReceiver {
        override fun onCommand(
            player: Player,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?
        ): Boolean {
            return when (command) {
                "com.selrovik.reactnative.audioplayer.COMMAND.UPDATE" -> {
                    return commandHandler(extras ?: Bundle.EMPTY , cb)
                }

                else -> {
                    false
                }
            }
        }
    }
    /**
     * Supplies queue item descriptions to the session by reading each timeline window's tag; one
     * Window instance is reused across calls.
     */
    private class QueueDescriptionAdapter(mediaSession: MediaSessionCompat) : TimelineQueueNavigator(mediaSession) {
        private val window = Timeline.Window()
        override fun getMediaDescription(player: Player, i: Int): MediaDescriptionCompat {
            // Each queue item must hold a MediaDescriptionCompat in its tag, or this cast throws
            // ClassCastException.
            return player.currentTimeline.getWindow(i, window).tag as MediaDescriptionCompat
        }
    }

    companion object {
        /**
         * Shared by notify and startForeground, so both calls act on one notification.
         */
        private const val NOTIFICATION_ID = 45881
    }
}
