/*
 * Builds the media-style notification for the current playback session. Each call reads metadata
 * and playback state through a controller made from the session token, so the buttons match what
 * the session allows at that moment. On Android O and later it first registers the low-importance
 * channel if it is missing. Artwork is fetched with Glide on the IO dispatcher and scaled down,
 * which is why the build must run inside a coroutine.
 */
package app.audioplayer.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import audioplayer.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationBuilder(private val context: Context) {

    private val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Each button sends a media button intent carrying its playback action to the media button
     * receiver, so a tap reaches the session.
     */
    private val skipToPreviousAction = NotificationCompat.Action(
        R.drawable.skip_previous,
        context.getString(R.string.skip_previous),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
    )
    private val playAction = NotificationCompat.Action(
            R.drawable.play,
            context.getString(R.string.play),
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
    )
    private val pauseAction = NotificationCompat.Action(
            R.drawable.pause,
            context.getString(R.string.pause),
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
    )
    private val skipToNextAction = NotificationCompat.Action(
            R.drawable.skip_next,
            context.getString(R.string.skip_next),
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
    )
    /**
     * Both the style's cancel button and a swiped-away notification send this intent, so either
     * one asks the session to stop.
     */
    private val deleteIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
            context,
            PlaybackStateCompat.ACTION_STOP
    )

    suspend fun buildNotification(token: MediaSessionCompat.Token): Notification {
        if (shouldCreateChannel()) {
            createNotificationChannel()
        }

        val mediaController = MediaControllerCompat(context, token)
        val mediaDescription = mediaController.metadata.description
        val playbackState = mediaController.playbackState
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        // The compact view shows only play/pause, when it is added. Its index becomes 1 when a
        // previous button is added ahead of it.
        var playPauseIndex = 0
        var compactActions = intArrayOf()

        // Buttons are added in the order previous, then play or pause, then next, and compact-view
        // indexes refer to that order.
        if (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
            playPauseIndex = 1
            builder.addAction(skipToPreviousAction)
        }
        // Buffering counts as playing, so the user can still pause while data loads.
        if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            builder.addAction(pauseAction)
            compactActions = intArrayOf(playPauseIndex)
        } else if (playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L ||
                playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L &&
                playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
            builder.addAction(playAction)
            compactActions = intArrayOf(playPauseIndex)
        }
        if (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
            builder.addAction(skipToNextAction)
        }

        val mediaStyle = MediaStyle()
                .setCancelButtonIntent(deleteIntent)
                .setMediaSession(token)
                .setShowActionsInCompactView(*compactActions)
                .setShowCancelButton(true)

        // Load the artwork, if there is one, as the large icon
        val icon: Bitmap? = mediaDescription.iconUri?.let {
            resolveUriAsBitmap(it)
        }

        // setOnlyAlertOnce stops later posts of the same notification from alerting again, and
        // public visibility shows the full content on the lock screen.
        return builder
                .setContentIntent(mediaController.sessionActivity)
                .setContentText(mediaDescription.subtitle)
                .setContentTitle(mediaDescription.title)
                .setDeleteIntent(deleteIntent)
                .setLargeIcon(icon)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setStyle(mediaStyle)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()
    }

    /**
     * Low importance posts the notification without sound.
     */
    private fun createNotificationChannel() {
        val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.now_playing),
                NotificationManager.IMPORTANCE_LOW
        )

        notificationChannel.description = context.getString(R.string.now_playing_description)

        notificationManager.createNotificationChannel(notificationChannel)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun hasNotificationChannel(
    ) = notificationManager.getNotificationChannel(CHANNEL_ID) != null

    /**
     * Returns null if the load or the scaling throws, and the notification is then built without a
     * large icon.
     */
    private suspend fun resolveUriAsBitmap(uri: Uri) = withContext(Dispatchers.IO) {
        try {
            val requestOptions = RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.d)
                    .skipMemoryCache(true)

            val futureTarget =
                    Glide.with(context)
                            .asBitmap()
                            .load(uri)
                            .apply(requestOptions)
                            .error(R.drawable.default_art)
                            .submit()

            val bitmap = futureTarget.get()
            // The image is scaled to a height of 256 pixels and keeps its aspect ratio: a 1000 by
            // 500 image gives a ratio of 2.0 and a width of 512.
            val deviceHeight = 256
            val aspectRatio = bitmap.width.toFloat() / bitmap.height.toDouble()
            val bitmapWidth = (deviceHeight * aspectRatio).toInt()
            val resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, deviceHeight, true)

            // Releases the Glide request once the scaled copy exists.
            Glide.with(context).clear(futureTarget)

            return@withContext resizedBitmap
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The SDK level is checked before hasNotificationChannel is called, because that method needs
     * API O. The annotation lets lint treat a true result as proof of that level when
     * createNotificationChannel runs.
     */
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.O)
    private fun shouldCreateChannel() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasNotificationChannel()
}

/**
 * Channel creation and the builder share this ID, so notifications post to the channel that was
 * registered.
 */
private const val CHANNEL_ID = "com.solreno.wdt.NOW_PLAYING"
