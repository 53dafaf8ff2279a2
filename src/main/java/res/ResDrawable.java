/*
 * Each field is an R.drawable id under a name the player's code uses, and some names share one
 * drawable: playIcon and iconPlay are both play, pauseIcon and iconPause both pause, and
 * defaultAlbumArt and defaultArtwork both placeholder.
 */
package res;

import resources.R;

/** The audio player's drawables, as its code names them. */
public final class ResDrawable {
    public static final int divider = R.drawable.divider;
    public static final int playIcon = R.drawable.play;
    public static final int pauseIcon = R.drawable.pause;
    public static final int defaultAlbumArt = R.drawable.placeholder;
    public static final int defaultArtwork = R.drawable.placeholder;
    public static final int iconPlay = R.drawable.play;
    public static final int iconPause = R.drawable.pause;
    public static final int iconSkipNext = R.drawable.skip_next;
    public static final int iconSkipPrevious = R.drawable.skip_previous;
    public static final int notificationIcon = R.drawable.ic_notification;
}
