/*
 * Fixed empty values for a media session: a playback state of STATE_NONE at position 0 and speed
 * 0, and metadata with an empty media ID and zero duration.
 */
package media.defaults

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

class MediaDefaults {
    companion object {
        val emptyPlaybackState: PlaybackStateCompat = PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE, 0, 0f).build()

        val emptyMetadata: MediaMetadataCompat = MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "").putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0).build()
    }
}
