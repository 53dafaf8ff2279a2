/*
 * Builds one ExoPlayer source for a whole track list: each track becomes a ProgressiveMediaSource
 * from the same factory, and the concatenation keeps list order, so track i plays as window i.
 */
package sources

import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

object MediaSources {
    /**
     * One playlist of the tracks' media URIs, in order. Each item carries its track's description
     * as its tag, which the session's queue navigator shows.
     */
    fun toMediaSource(tracks: List<MediaMetadataCompat>, dataSourceFactory: DataSource.Factory): MediaSource {
        // One factory serves all tracks, so each reads through the same DataSource.Factory.
        val factory = ProgressiveMediaSource.Factory(dataSourceFactory)
        val sources = tracks.map { track ->
            factory.createMediaSource(
                MediaItem.Builder()
                    .setMediaId(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    .setUri(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
                    .setTag(track.description)
                    .build()
            )
        }
        // An empty list gives a concatenation with no windows.
        return ConcatenatingMediaSource(*sources.toTypedArray())
    }
}
