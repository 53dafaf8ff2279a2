package app.media.library

import android.support.v4.media.MediaMetadataCompat

/**
 * Represents source of [MediaMetadataCompat] which can become ready.
 */
interface Playable : Iterable<MediaMetadataCompat> {

    /**
     * Registers a callback that will be invoked once the [Playable] is ready or has failed.
     *
     * @return Whether [performAction] was invoked immediately.
     */
    fun whenReady(performAction: (successful: Boolean) -> Unit): Boolean
}
