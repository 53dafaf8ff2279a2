/*
 * Holds the views of one track row and reports the bound track when the row is clicked.
 */
package app.audioplayer.media

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import audioplayer.R
import app.media.track.Track

class SongViewHolder(
    view: View,
    itemClickedListener: (Track) -> Unit
) : RecyclerView.ViewHolder(view) {

    val title: TextView = view.findViewById(R.id.title)!!
    val subtitle: TextView = view.findViewById(R.id.subtitle)!!
    var song: Track? = null

    init {
        // The track is read at click time, so a recycled row reports its current track, and a row
        // that was never bound ignores clicks.
        view.setOnClickListener {
            song?.run(itemClickedListener)
        }
    }
}
