/*
 * Holds one sound track's fields as a Serializable data class and shares a single DiffUtil
 * callback instance, returned by getDiffCallback, that recognizes items by their id.
 */
package app.media.track

import androidx.recyclerview.widget.DiffUtil
import java.io.Serializable

/**
 * Represents a sound track.
 */
data class Track(
    val id: String,
    val source: String,
    val image: String,
    val duration: Long,
    val title: String,
    val album: String,
    val artist: String,
    val genre: String,
    val year: Int,
    val trackNum: Long,
    val totalTracks: Long,
) : Serializable {
    companion object {
        /**
         * Compares tracks by their id.
         */
        private val DIFF_CALLBACK =
            object : DiffUtil.ItemCallback<Track>() {
                override fun areItemsTheSame(oldItem: Track, newItem: Track) =
                    oldItem.id == newItem.id

                // Compares ids only, so a track whose title or other fields change under the same
                // id counts as unchanged.
                override fun areContentsTheSame(oldItem: Track, newItem: Track) =
                    oldItem.id == newItem.id
            }

        /**
         * Diff callback for the tracks.
         */
        fun getDiffCallback() = DIFF_CALLBACK

    }
}
