/*
 * Wraps a MediaMuxer that writes to an output Uri and starts it only once every registered encoder
 * has added its track. On API 26 and later it writes straight through a file descriptor for the
 * Uri. Earlier versions write to the resolved file path, or, if none can be resolved, to a
 * temporary file that release copies to the Uri and deletes.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import ly.img.android.AppContextHolder
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.exif.IOUtils
import ly.img.android.pesdk.utils.StorageUtils

internal class NativeMediaMuxer @Throws(IOException::class) constructor(private val outputUri: Uri, containerFormat: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) {
    private val muxer: MediaMuxer
    private var trackCount = 0
    private var tempFile: File? = null
    @Volatile
    var muxerStarted = false
        private set
    /**
     * Encoders registered through addEncoder; their count decides when addTrack starts the muxer.
     */
    private val encoders = ArrayList<CodecEncoder>()

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val fileDescriptor = Encoder.getFileDescriptor(outputUri)
            muxer = MediaMuxer(fileDescriptor!!, containerFormat)
        } else {
            val context = AppContextHolder.getAppContext()
            var outputFilePath = StorageUtils.determineFilePath(context, outputUri)

            if (outputFilePath == null) {
                Log.e("MediaMuxer", "No write permission. The copy mode is active now and export needs more time.")
                tempFile = File.createTempFile("video_", null)
                outputFilePath = tempFile!!.path
                muxer = MediaMuxer(outputFilePath, containerFormat)
            } else {
                // Any file already at the path is deleted before the muxer opens it.
                File(outputFilePath).delete()
                muxer = MediaMuxer(outputFilePath, containerFormat)
            }
        }
    }

    /**
     * The muxer starts when the track count reaches the number of registered encoders, so all
     * encoders must be added first; with a video and an audio encoder registered, the first call
     * leaves it stopped and the second starts it.
     */
    fun addTrack(mediaFormat: MediaFormat): Int {
        try {
            val videoTrackIndex = muxer.addTrack(mediaFormat)
            trackCount += 1
            if (trackCount == encoders.size) {
                muxer.start()
                muxerStarted = true
            }
            return videoTrackIndex
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }

    }

    /**
     * Stops and releases the muxer, then copies the temporary file, if one was used, into the
     * Uri's output stream and deletes it; any exception along the way is caught, so release itself
     * does not throw.
     */
    fun release() {
        try {
            muxer.stop()
            muxer.release()
            tempFile?.let {
                val out = Encoder.createOutputStream(outputUri)
                out.use { input ->
                    FileInputStream(it).use { output ->
                        IOUtils.copy(output, input)
                    }
                }
                it.delete()
            }
        } catch (ignore: Exception) {
        }

    }

    /**
     * Failures are logged with their stack trace and rethrown as IllegalStateException.
     */
    fun writeSampleData(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        try {
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo)
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalStateException()
        }

    }

    fun addEncoder(encoder: CodecEncoder) {
        encoders.add(encoder)
    }

    /**
     * Passed straight to MediaMuxer, which accepts it only before start.
     */
    fun setOrientationHint(degrees: Int) {
        muxer.setOrientationHint(degrees)
    }
}
