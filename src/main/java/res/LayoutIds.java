/*
 * Each field is an R.layout id under the name the player's code uses; for example, mediaControls
 * is R.layout.media_controls.
 */
package res;

import resources.R;

/** The audio player's layouts, as its code names them. */
public final class LayoutIds {
    public static final int mediaControls = R.layout.media_controls;
    public static final int player = R.layout.player;
    public static final int playlist = R.layout.playlist;
}
