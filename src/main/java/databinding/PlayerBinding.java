/*
 * Looks up the player layout's views once, in the constructor, under the given root, and keeps
 * them in final fields for the audio player's code.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.selrovik.reactnative.audioplayer.react.MediaControls;

import resources.R;

/** The binding of layout player (res/layout/player.xml): its views by id. */
public class PlayerBinding extends LayoutBinding {
    public final View closeButton;
    public final ImageView albumArt;
    public final TextView titleText;
    public final TextView artistText;
    public final SeekBar progressBar;
    public final TextView position;
    public final TextView durationText;
    /**
     * The MediaControls view, which reports repeat and shuffle changes through RepeatListener and
     * ShuffleListener.
     */
    public final MediaControls mediaControls;

    /**
     * root must already be inflated from the player layout; an id not found under it leaves its
     * field null.
     */
    public PlayerBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        closeButton = root.findViewById(R.id.close_button);
        albumArt = root.findViewById(R.id.album_art);
        titleText = root.findViewById(R.id.title_text);
        artistText = root.findViewById(R.id.artist_text);
        progressBar = root.findViewById(R.id.progress_bar);
        position = root.findViewById(R.id.position);
        durationText = root.findViewById(R.id.duration_text);
        mediaControls = root.findViewById(R.id.media_controls);
    }
}
