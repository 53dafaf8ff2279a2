/*
 * Looks up the six media-control views of the media_controls layout once, in the constructor, so
 * callers use the fields instead of calling findViewById again. A field is null if the layout has
 * no view with that id.
 */
package audioplayer.bridge.databinding;

import android.view.View;
import android.widget.ImageButton;

import androidx.databinding.DataBindingComponent;

import audioplayer.bridge.R;
import databinding.LayoutBinding;

/** The binding of layout media_controls (res/layout/media_controls.xml): its views by id. */
public class MediaControlsBinding extends LayoutBinding {
    public final ImageButton shuffleButton;
    public final ImageButton previousButton;
    public final ImageButton playButton;
    public final ImageButton nextButton;
    public final ImageButton repeatButton;
    /**
     * Typed as View rather than ImageButton, so any view in the layout can serve as the playlist
     * control.
     */
    public final View playlistButton;

    public MediaControlsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        shuffleButton = root.findViewById(R.id.shuffle_button);
        previousButton = root.findViewById(R.id.previous_button);
        playButton = root.findViewById(R.id.play_button);
        nextButton = root.findViewById(R.id.next_button);
        repeatButton = root.findViewById(R.id.repeat_button);
        playlistButton = root.findViewById(R.id.playlist_button);
    }
}
