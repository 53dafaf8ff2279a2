/*
 * Looks up the playlist layout's views once, in the constructor, under the given root. The field
 * names follow the layout's ids, so they differ from PlayerBinding's, for example title against
 * titleText.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovik.reactnative.audioplayer.react.MediaControls;

import resources.R;

/** The binding of layout playlist (res/layout/playlist.xml): its views by id. */
public class PlaylistBinding extends LayoutBinding {
    public final View closeButton;
    public final ImageView albumArt;
    public final TextView title;
    public final TextView artist;
    public final MediaControls mediaControls;
    /**
     * No adapter or layout manager is set on the track list here.
     */
    public final RecyclerView trackList;

    /**
     * root must already hold the playlist layout; an id not found under it leaves its field null.
     */
    public PlaylistBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        closeButton = root.findViewById(R.id.close_button);
        albumArt = root.findViewById(R.id.album_art);
        title = root.findViewById(R.id.title);
        artist = root.findViewById(R.id.artist);
        mediaControls = root.findViewById(R.id.media_controls);
        trackList = root.findViewById(R.id.track_list);
    }
}
