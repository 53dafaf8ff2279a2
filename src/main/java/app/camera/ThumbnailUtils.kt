/*
 * Builds JPEG thumbnails for an upload item that is an image or a video. createThumbnails gets one
 * bitmap first. For video this is the embedded picture or a sync frame near the middle of the
 * clip. For an image it is a sampled RGB_565 decode rotated by its EXIF orientation. toJpegBytes
 * then crops or scales that bitmap once per chosen ImageThumbnail size, and the results go into an
 * insertion-ordered map while analytics events are reported. readExifDate is a separate helper
 * that reads the EXIF capture time.
 */
package app.camera

import analytics.AnalyticsReporter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size
import com.selrovik.keystone.android.upload.analytics.UploadEvent
import com.selrovik.keystone.android.upload.model.ImageThumbnail
import com.selrovik.keystone.android.upload.model.UploadItem
import logging.Logger
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.max
import androidx.exifinterface.media.ExifInterface

/**
 * Utility class designed to create thumbnails from image and video files
 */
object ThumbnailUtils {
    /**
     * Returns the largest power of two that still leaves half of each dimension, divided by it, at
     * or above the request, or 1 when the image is not larger than requested. Example: 4000×3000
     * with a request of 1440×1080 gives halves of 2000×1500. Factor 1 passes, so it doubles to 2;
     * 750 < 1080 stops the loop. The result is 2, which decodes to 2000×1500.
     */
    private fun calculateInSampleSize(
        width: Int,
        height: Int,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val inSampleSizeFinal: Int
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight
                && halfWidth / inSampleSize >= reqWidth
            ) {
                inSampleSize = inSampleSize shl 1
            }
            inSampleSizeFinal = inSampleSize
        } else {
            inSampleSizeFinal = inSampleSize
        }
        return inSampleSizeFinal
    }

    /**
     * Scales by the larger target/source ratio so the image covers the whole target, then centers
     * it; the canvas clips the overflow on one axis. Example: 1600×900 into 200×200 gives scale
     * 0.222 and a scaled size of 355.6×200, drawn from x = −77.8. Note the parameter order is
     * height, then width.
     */
    private fun centerCrop(
        bitmap: Bitmap,
        srcWidth: Int,
        srcHeight: Int,
        targetHeight: Int,
        targetWidth: Int
    ): Bitmap {
        val scale: Double = max(
            targetWidth.toDouble() / srcWidth.toDouble(),
            targetHeight.toDouble() / srcHeight.toDouble()
        )
        val scaledSrcWidth: Double = srcWidth * scale
        val scaledSrcHeight: Double = srcHeight * scale

        val dstRect = RectF(
            ((targetWidth - scaledSrcWidth) / 2.0).toFloat(),
            ((targetHeight - scaledSrcHeight) / 2.0).toFloat(),
            ((targetWidth - scaledSrcWidth) / 2.0 + scaledSrcWidth).toFloat(),
            ((targetHeight - scaledSrcHeight) / 2.0 + scaledSrcHeight).toFloat()
        )
        // The output reuses the source's pixel config; `!!` throws when config is null, and
        // createThumbnails catches that.
        val resizedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, bitmap.config!!)
        val canvas = Canvas(resizedBitmap)
        canvas.drawBitmap(bitmap, null, dstRect, null)
        return resizedBitmap
    }

    /**
     * Square thumbnails become size×size center crops; the others are scaled to height size with
     * the aspect ratio kept. The result is encoded as JPEG at quality 85 and the intermediate
     * bitmap is recycled after encoding.
     */
    private fun toJpegBytes(
        bitmap: Bitmap,
        thumbnail: ImageThumbnail
    ): ByteArray {
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        val normalizedSize = thumbnail.size()
        val scaledBitmap = if (thumbnail.isSquare) {
            centerCrop(bitmap, bitmapWidth, bitmapHeight, normalizedSize, normalizedSize)
        } else {
            scaleToMaxHeight(bitmap, bitmapWidth, bitmapHeight, normalizedSize)
        }
        val targetByteArrayStream = ByteArrayOutputStream()
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, targetByteArrayStream)
        scaledBitmap.recycle()
        return targetByteArrayStream.toByteArray()
    }

    /**
     * Returns null for files over 25 MiB (26,214,400 bytes) or when decoding fails. Otherwise it
     * converts the decode to RGB_565 and applies the EXIF orientation.
     */
    private fun Context.loadOrientedBitmap(fileUri: String, params: UploadItem): Bitmap? {
        if (params.fileSize > 25 * 1024 * 1024) {
            return null
        }
        val sourceBitmap = decodeSampledBitmap(fileUri)?.run {
            // RGB_565 is only a preferred config for the decoder, so a differing result is copied
            // into it.
            if (config != Bitmap.Config.RGB_565) {
                copy(Bitmap.Config.RGB_565, false)!!
            } else {
                this
            }
        } ?: return null

        val orientation = readExifOrientation(fileUri)
        return rotateBitmap(sourceBitmap, orientation)
    }

    /**
     * Prefers the embedded picture. On P and later it is decoded with the software allocator;
     * below P it is a mutable BitmapFactory decode. Failing that, it grabs the sync frame nearest
     * the midpoint. Any failure, including missing metadata hitting `!!`, returns null, and the
     * retriever is released in every case.
     */
    private fun Context.readVideoFrame(
        fileUri: String, thumbnailSize: Size
    ): Bitmap? {
        val metadataRetriever = MediaMetadataRetriever()
        return try {
            metadataRetriever.setDataSource(this, Uri.parse(fileUri))
            val embeddedPicture = metadataRetriever.embeddedPicture
            if (embeddedPicture != null) {
                embeddedPicture.run {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val source = ImageDecoder.createSource(
                            ByteBuffer.wrap(this)
                        )
                        ImageDecoder.decodeBitmap(source) { decoder, _, _ -> decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE }
                    } else {
                        BitmapFactory.decodeByteArray(
                            this, 0, size,
                            BitmapFactory.Options().apply {
                                inMutable = true
                            }
                        )
                    }
                }
            } else {
                val width =
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
                        .toInt()
                val height =
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
                        .toInt()
                // Duration metadata is in milliseconds and frame times are in microseconds, hence
                // ×1000. Example: 10,000 ms becomes 10,000,000 µs, and the frame is taken near
                // 5,000,000 µs.
                val duration =
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
                        .toLong() * 1000
                // When the requested box is larger than the video on both axes the full frame is
                // used. Otherwise O_MR1 and later scale the frame to fit the box with its aspect
                // ratio kept, and older versions take the full frame.
                if (thumbnailSize.width > width && thumbnailSize.height > height) {
                    metadataRetriever.getFrameAtTime(duration / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        metadataRetriever.getScaledFrameAtTime(
                            duration / 2,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            thumbnailSize.width,
                            thumbnailSize.height
                        )
                    } else {
                        metadataRetriever.getFrameAtTime(duration / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    }
                }
            }
        } catch (e: RuntimeException) {
            null
        } catch (e: Throwable) {
            null
        } finally {
            metadataRetriever.release()
        }
    }

    /**
     * Decodes in two passes. A bounds-only pass reads the dimensions, then a fresh stream is
     * opened for the real decode, because the first stream has already been consumed. A null
     * stream throws through `!!` up to createThumbnails.
     */
    private fun Context.decodeSampledBitmap(fileUri: String): Bitmap? {
        val uri = Uri.parse(fileUri)

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        val input = contentResolver.openInputStream(uri)!!
        BitmapFactory.decodeStream(input, null, options)
        input.close()

        // Calculate inSampleSize
        val originalWidth = options.outWidth
        val originalHeight = options.outHeight
        // This is the width that keeps the aspect ratio at height H = SIZE_1080_H.size(), so
        // sampling never drops either side below that box. Example: 4000×3000 targets a width of
        // 1.333·H.
        val normalizedImageWidth = ImageThumbnail.SIZE_1080_H.size() * 1.0 * originalWidth / originalHeight
        options.inSampleSize = calculateInSampleSize(
            originalWidth, originalHeight, normalizedImageWidth.toInt(), ImageThumbnail.SIZE_1080_H.size()
        )

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.RGB_565
        val input1 = contentResolver.openInputStream(uri)!!
        val bitmap = BitmapFactory.decodeStream(input1, null, options)
        input1.close()
        return bitmap
    }

    /**
     * The width follows the aspect ratio and is truncated. Example: 1920×1080 at maxHeight 200
     * gives 1.777×200 = 355.5, which becomes 355. A maxHeight above the bitmap height scales the
     * image up.
     */
    private fun scaleToMaxHeight(bitmap: Bitmap, width: Int, height: Int, maxHeight: Int): Bitmap {
        val aspectRatio = width.toFloat().toDouble() / height
        val scaledWidth = (aspectRatio * maxHeight).toInt()
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, maxHeight, true)
    }

    /**
     * Returns 0 for an unreadable stream or a missing tag, and rotateBitmap leaves the bitmap
     * unchanged for 0. A non-numeric tag throws NumberFormatException, which createThumbnails
     * catches.
     */
    private fun Context.readExifOrientation(fileUri: String): Int {
        val input = contentResolver.openInputStream(Uri.parse(fileUri))
        if (input == null) {
            Logger.e("Util.readExifOrientation failed: Unable to read EXIF data from $fileUri")
            return 0
        }
        // The stream is closed only after ExifInterface has parsed it.
        val exifReader = ExifInterface(input)
        input.close()
        return exifReader.getAttribute("Orientation")?.toInt() ?: 0
    }

    private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {
        val bmp: Bitmap?
        val matrix = Matrix()
        // Maps EXIF orientation values 2 to 8 to mirror and rotation matrices. Any other value
        // returns the input bitmap unchanged.
        when (orientation) {
            2 -> matrix.setScale(-1f, 1f)
            3 -> matrix.setRotate(180f)
            4 -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            5 -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            6 -> matrix.setRotate(90f)
            7 -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            8 -> matrix.setRotate(-90f)
            else -> return bitmap
        }

        // On success the source is recycled and the transformed copy is returned. On
        // OutOfMemoryError it returns null and the source is not recycled.
        try {
            bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            bitmap.recycle()
        } catch (e: OutOfMemoryError) {
            Logger.e("rotateBitmap error: ", e.message)
            return null
        }
        return bmp
    }

    fun createThumbnails(
        context: Context,
        params: UploadItem,
    ): Map<ImageThumbnail, ByteArray>? {
        val time = System.currentTimeMillis()
        val mimeType = params.mimeType
        // Returns null, without reporting anything, when the MIME type is missing or is neither
        // video nor image.
        if (mimeType == null || !(mimeType.startsWith("video/") || mimeType.startsWith("image/"))) {
            return null
        }
        val result = LinkedHashMap<ImageThumbnail, ByteArray>()

        try {
            val fileUri = params.fileUri
            val outputFrame: Bitmap? = if (mimeType!!.startsWith("video/")) {
                context.readVideoFrame(fileUri, ImageThumbnail.SIZE_1080_H.run {
                    Size(size(), size())
                })
            } else {
                context.loadOrientedBitmap(fileUri, params)
            }
            // This early return also skips the PREPARED report at the end.
            if (outputFrame == null) {
                return null
            }

            // A frame shorter than SIZE_200_C still gets that one thumbnail, scaled up.
            if (outputFrame.height < ImageThumbnail.SIZE_200_C.size()) {
                result[ImageThumbnail.SIZE_200_C] = toJpegBytes(outputFrame, ImageThumbnail.SIZE_200_C)
            } else {
                // Goes through the enum in declaration order and stops at the first size taller
                // than the frame. Entries after that one are skipped even if they are smaller.
                for (thumbnail in ImageThumbnail.values()) {
                    if (outputFrame.height < thumbnail.size()) {
                        break
                    }
                    result[thumbnail] = toJpegBytes(outputFrame, thumbnail)
                }
            }
            outputFrame.recycle()
        } catch (e: Exception) {
            // The exception text goes into the message only when there is no device id.
            val message = if (AnalyticsReporter.hasDeviceId(context)) "Unable create thumbnails." else "Unable create thumbnails. " +
                    "Error: ${e.message}"
            Logger.e(message)
            AnalyticsReporter.reportUploadEvent(
                context,
                params,
                UploadEvent(time, UploadEvent.EventType.PREPARED_ERROR, message)
            )
        }
        // Reached after success and after a caught exception alike. An error therefore reports
        // both PREPARED_ERROR and PREPARED, and the returned map may be partial or empty.
        AnalyticsReporter.reportUploadResult(context, params, UploadEvent(time, UploadEvent.EventType.PREPARED, ""))
        return result
    }

    /**
     * Try to read EXIF date time tag from the file
     */
    fun readExifDate(fileUri: String): Long {
        // Opens the string as a file path. It returns the parsed time in milliseconds, or 0 when
        // the tag is absent or empty, when parsing yields null, or when anything throws.
        return try {
            val exifReader = ExifInterface(fileUri)
            val exifDateTime = exifReader.getAttribute("DateTime")
            if (exifDateTime.isNullOrEmpty()) {
                0
            } else {
                StorageUtils2.parseDate(exifDateTime)?.time ?: 0
            }
        } catch (e: Exception) {
            Logger.e("Util.readExifDate failed: Unable to read EXIF data from $fileUri")
            0
        }
    }
}
