/*
 * Shows tracks in a RecyclerView list, diffs updates with the track diff callback and passes a
 * tapped row's track to the given listener.
 */
package app.audioplayer.media

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import audioplayer.R
import app.media.track.Track

class SongAdapter(private val itemClickedListener: (Track) -> Unit) :
        ListAdapter<Track, SongViewHolder>(Track.getDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        return SongViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.souce_bound_data, parent, false),
                itemClickedListener
        )
    }

    /**
     * Payloads are ignored, so every bind, partial or full, rewrites the whole row. Storing the
     * track on the holder is what lets its click handler report it.
     */
    override fun onBindViewHolder(holder: SongViewHolder, position: Int, payloads: MutableList<Any>) {
        val song = getItem(position)
        holder.song = song
        holder.title.text = song.title
        holder.subtitle.text = song.artist
    }

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        onBindViewHolder(holder, position, ArrayList())
    }
}
