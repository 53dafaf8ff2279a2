/*
 * Each field is an R.string id under a name the player's code uses. The label fields name the
 * playback controls, the notification fields give the channel the now_playing string and its
 * description, and the error_ fields keep their resource names unchanged.
 */
package res;

import resources.R;

/** The audio player's strings, as its code names them. */
public final class ResString {
    public static final int labelPlay = R.string.play;
    public static final int labelPause = R.string.pause;
    public static final int labelSkipNext = R.string.skip_next;
    public static final int labelSkipPrevious = R.string.skip_previous;
    public static final int notificationChannelName = R.string.now_playing;
    public static final int notificationChannelDescription = R.string.now_playing_description;
    public static final int error_decoder_init_failed = R.string.error_decoder_init_failed;
    public static final int error_querying_decoders = R.string.error_querying_decoders;
    public static final int error_no_secure_decoder = R.string.error_no_secure_decoder;
    public static final int error_no_decoder = R.string.error_no_decoder;
    public static final int error_unrecognized_input_format = R.string.error_unrecognized_input_format;
    public static final int error_source_common = R.string.error_source_common;
    public static final int error_playback_common = R.string.error_playback_common;
}
