/*
 * Acts as the media session's playback preparer, and only a request by media ID does any work: it
 * waits until the track library is ready, loads the whole list into the player and starts at the
 * requested item. The other prepare callbacks are empty, and custom commands are reported as not
 * handled.
 */
package app.audioplayer.media

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.selrovik.reactnative.audioplayer.models.ErrorProps
import app.media.library.Playable
import sources.MediaSources

class MediaSessionHelper(
    private val context: Context,
    private val musicSource: Playable,
    private val exoPlayer: ExoPlayer
) : MediaSessionConnector.PlaybackPreparer {

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {}
    override fun onPrepare(playWhenReady: Boolean) {}
    override fun getSupportedPrepareActions() =
        PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
        PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH

    /**
     * Looks up the first item whose media ID matches, then seeks into a source built from the full
     * list, so the player can move on to neighbouring items. Example: with three items and a match
     * on the second, indexOf gives 1 and playback starts at window 1.
     */
    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        musicSource.whenReady {
            val targetMetadata = musicSource.find {
                it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
            }
            if (targetMetadata != null) {
                val playlist = musicSource.toList()
                val data = DefaultDataSourceFactory(
                        context, Util.getUserAgent(context, "User-Agent"), null)
                val source =
                    MediaSources.toMediaSource(playlist, data)
                val index = playlist.indexOf(targetMetadata)
                exoPlayer.setMediaSource(source)
                exoPlayer.prepare()
                // Missing extras or a missing position key read as 0, the start of
                // the item.
                val position = extras?.getLong(ErrorProps.POSITION.title) ?: 0L
                exoPlayer.seekTo(index, position)
                exoPlayer.playWhenReady = playWhenReady
            } else {
                // An unknown ID only logs a warning, and the player is left untouched.
                Log.w("MediaSessionHelper", "Content not found: MediaID=$mediaId")
            }
        }
    }

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
    }

    /**
     * Returning false tells the connector that this preparer did not handle the command.
     */
    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?) =
        false
}
