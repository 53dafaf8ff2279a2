package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import res.ResDrawable
import res.ResString

private const val NOW_PLAYING_CHANNEL = "com.solreno.wdt.NOW_PLAYING"
private const val LARGE_ICON_SIZE = 256

/**
 * Creates the notification channel and notification builder. The
 * builder uses the metadata and state of the currently playing song
 * to present the correct information and appropriate actions on the
 * user's detailed notification card.
 */
class NotificationBuilder(private val context: Context) {
    private val previousAction = NotificationCompat.Action(ResDrawable.iconSkipPrevious, context.getString(ResString.labelSkipPrevious),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
    private val nextAction = NotificationCompat.Action(ResDrawable.iconSkipNext, context.getString(ResString.labelSkipNext),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))

    private val playAction = NotificationCompat.Action(ResDrawable.iconPlay, context.getString(ResString.labelPlay),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY))
    private val pauseAction = NotificationCompat.Action(ResDrawable.iconPause, context.getString(ResString.labelPause),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE))

    private val notificationManager = context.getSystemService(
        Context.NOTIFICATION_SERVICE) as NotificationManager
    private val stopIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
        context, PlaybackStateCompat.ACTION_STOP)

    private fun createNotificationChannel() {
        val channelName = context.getString(ResString.notificationChannelName)
        val description = context.getString(ResString.notificationChannelDescription)
        // Low importance posts without sound, so frequent track updates stay silent.
        val importance = NotificationManager.IMPORTANCE_LOW
        val notificationChannel =
            NotificationChannel(NOW_PLAYING_CHANNEL, channelName, importance)
                .apply { setDescription(description) }

        notificationManager.createNotificationChannel(notificationChannel)
    }

    private fun channelExists(): Boolean =
        notificationManager.getNotificationChannel(NOW_PLAYING_CHANNEL) != null

    private suspend fun resolveUriAsBitmap(uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // RGB_565 uses 2 bytes per pixel instead of 4, and skipping the memory cache keeps
            // artwork out of Glide's in-memory cache.
            val options = RequestOptions().format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .skipMemoryCache(true)

            val target: FutureTarget<Bitmap> = Glide.with(context).asBitmap().load(uri).apply(options)
                .error(ResDrawable.defaultArtwork).submit()
            // get() blocks until the load finishes, and any failure lands in the catch. A 512x256
            // image scales to 512x256; a 256x512 image scales to 128x256.
            val bitmap = target.get()
            // Scale to the large icon height, keeping the aspect ratio
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap, (bitmap.width / bitmap.height.toDouble() * LARGE_ICON_SIZE).toInt(), LARGE_ICON_SIZE, true)

            // The target is released only after the scaled bitmap has been made from it.
            Glide.with(context).clear(target)

            scaledBitmap
        } catch (e: Exception) {
            // Any load or scaling error gives a null bitmap, so the notification is built without
            // a large icon.
            null
        }
    }

    /**
     * Returns a fully realised notification from the MediaController.
     * Suspends while the album artwork is being loaded.
     */
    suspend fun buildNotification(sessionToken: MediaSessionCompat.Token): Notification {
        // The channel must exist before posting to NOW_PLAYING_CHANNEL; it is only created when
        // missing.
        if (!channelExists()) {
            createNotificationChannel()
        }

        // Get important fields for the notification from the media controller
        val mediaController = MediaControllerCompat(context, sessionToken)
        val mediaDescription = mediaController.metadata.description
        val playbackState = mediaController.playbackState

        val builder = NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL)

        // Only the actions the session currently supports are added; the
        // play/pause action is the one shown in the compact view
        val actions = playbackState.actions
        // Must equal the position the play/pause button ends up at among the added actions: 0 with
        // no "previous" button, 1 when "previous" is added first. The compact view shows it only
        // when it is added.
        var playPauseIndex = 0
        var compactActions = intArrayOf()

        // If skipping back is enabled, add the "previous" button
        if (actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
            builder.addAction(previousAction)
            playPauseIndex = 1
        }

        // Buffering counts as playing, so the pause button shows while a track loads. The play
        // button needs ACTION_PLAY, or ACTION_PLAY_PAUSE while paused.
        if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
            playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            // If the playback state is playing, add the pause button
            builder.addAction(pauseAction)
            compactActions = intArrayOf(playPauseIndex)
        } else if (actions and PlaybackStateCompat.ACTION_PLAY != 0L ||
            actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L &&
            playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
            // Otherwise add the play button if playback can be started
            builder.addAction(playAction)
            compactActions = intArrayOf(playPauseIndex)
        }

        // If skipping to the next track is enabled, add the "next" button
        if (actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
            builder.addAction(nextAction)
        }

        // The compact view shows only the play/pause action, if any. The cancel button sends the
        // same stop intent as dismissing the notification.
        val mediaStyle = MediaStyle().setCancelButtonIntent(stopIntent).setMediaSession(sessionToken)
            .setShowActionsInCompactView(*compactActions).setShowCancelButton(true)

        // Load the artwork for the large icon, if the track has any
        val largeIcon: Bitmap? = mediaDescription.iconUri?.let { resolveUriAsBitmap(it) }

        // Ongoing keeps the card in place while it is posted, and public visibility shows track
        // details on the lock screen.
        return builder.setContentIntent(mediaController.sessionActivity).setContentText(mediaDescription.subtitle)
            .setContentTitle(mediaDescription.title).setDeleteIntent(stopIntent)
            .setLargeIcon(largeIcon).setAutoCancel(true).setOngoing(true)
            .setSmallIcon(ResDrawable.notificationIcon).setStyle(mediaStyle).setVisibility(
                Notification.VISIBILITY_PUBLIC).build()
    }
}
