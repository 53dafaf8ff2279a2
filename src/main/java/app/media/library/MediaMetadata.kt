/*
 * Copies a Track's fields into a MediaMetadataCompat builder under the standard metadata keys and
 * returns that same builder through apply, so calls can chain before build. The track image is
 * written as both the album art and the display icon URI, and every item is marked as not
 * downloaded.
 */
package app.media.library

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import app.media.track.Track

/**
 * Adds [track] to MediaMetadata builder.
 */
fun MediaMetadataCompat.Builder.populateMetadata(
    track: Track,
) = apply {
    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.id)
    putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
    putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
    putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.album)
    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.duration)
    putString(MediaMetadataCompat.METADATA_KEY_GENRE, track.genre)
    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, track.source)
    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, track.image)
    putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, track.trackNum)
    putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, track.totalTracks)
    // media item flags
    putLong("com.solreno.wdt.METADATA_KEY_FLAGS", 2L)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, track.image)
    // The download status is fixed here and is not read from the track.
    putLong(
        MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
        MediaDescriptionCompat.STATUS_NOT_DOWNLOADED,
    )
}
