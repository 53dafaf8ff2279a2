/*
 * Creates a streaming AudioTrack for 16-bit PCM on the music stream, taking the sample rate and
 * channel mask from the given MediaFormat, or 48000 Hz and a stereo mask when the format lacks
 * them.
 */
package ly.img.android.pesdk.backend.encoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat

import ly.img.android.pesdk.kotlin_extension.get

class SoundComposition(format: MediaFormat) {

    val audioTrack: AudioTrack
    /**
     * Property initializers run before init, so this minimum size is ready when the track is
     * created with it.
     */
    private val bufferSize =
        AudioTrack.getMinBufferSize(
            format[MediaFormat.KEY_SAMPLE_RATE, 48000],
            format[MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO],
            AudioFormat.ENCODING_PCM_16BIT
        )

    init {
        audioTrack = AudioTrack(
            AudioManager.STREAM_MUSIC,
            format[MediaFormat.KEY_SAMPLE_RATE, 48000],
            format[MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO],
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize,
            AudioTrack.MODE_STREAM
        )
    }
}
