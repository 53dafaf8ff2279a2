package app.media.library

import android.support.v4.media.MediaMetadataCompat
import app.media.track.Track
import com.selrovik.reactnative.audioplayer.react.ReactNativeAudioPlayerModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Source of [MediaMetadataCompat] objects assembled from a list of [Track]s.
 */
class MediaSource2() : StatefulSource() {

    /**
     * Catalog of the source.
     */
    private var catalog: List<MediaMetadataCompat> = emptyList()

    /**
     * Entering state 2 here makes whenReady callers wait until load sets state 3 or 4.
     */
    init {
        // initializing
        setState(2)
    }

    /**
     * Loads catalog of the sound files and extracts their metadata.
     */
    suspend fun load() {
        // do not attempt to load the files if there are none
        var tracks = ReactNativeAudioPlayerModule.getItemsArray()
        // Suspends and checks once per second until getTracks returns a non-empty list; load never
        // returns while it stays empty.
        while (tracks.isEmpty()) {
            // avoid looping wildly
            delay(1000L)

            // check the new amount of files to change the state
            tracks = ReactNativeAudioPlayerModule.getItemsArray()
        }

        // get the new catalog
        tracks.updateCatalog()?.let { updatedCatalog ->
            catalog = updatedCatalog

            // update the state, when all the available media is loaded
            setState(3)
        } ?: run {
            // Waiting callbacks then receive false, and iteration yields nothing.
            catalog = emptyList()
            setState(4)
        }
    }

    /**
     * Converts a list of [Track]s into a list of [MediaMetadataCompat]s.
     */
    private suspend fun List<Track>.updateCatalog(): List<MediaMetadataCompat>? = withContext(Dispatchers.IO) {
        map { track ->
            MediaMetadataCompat.Builder()
                .populateMetadata(track)
                .apply {
                    // These repeat the icon and album-art URIs that populateMetadata already set,
                    // both from track.image.
                    putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                        track.image,
                    )
                    putString(
                        MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                        track.image,
                    )
                }
                .build()
        }
    }

    /**
     * Yields nothing until load stores a catalog; the list is replaced as a whole, never changed
     * in place.
     */
    override fun iterator() =
        catalog.iterator()
}
