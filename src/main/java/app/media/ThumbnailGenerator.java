/*
 * Builds JPEG thumbnails for image and video uploads and reads EXIF capture dates.
 * generateThumbnails starts from one bitmap. For a video this is the embedded picture or a middle
 * frame. For an image it is a sampled decode converted to RGB_565 and rotated to its EXIF
 * orientation. One thumbnail is then compressed for each ImageThumbnail size that fits the
 * bitmap's height. rotateByExif recycles its input once it has made a rotated copy, so callers
 * must not reuse that input. Both success and failure are reported to UploadAnalytics.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import com.selrovik.keystone.android.upload.analytics.UploadEvent;
import com.selrovik.keystone.android.upload.model.ImageThumbnail;
import com.selrovik.keystone.android.upload.model.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.text.StringsKt;

import logging.Logger;

import androidx.exifinterface.media.ExifInterface;

import app.analytics.UploadAnalytics;

public final class ThumbnailGenerator {
    public static final ThumbnailGenerator INSTANCE = new ThumbnailGenerator();

    private ThumbnailGenerator() {
    }

    /**
     * Doubles the sample size while both half dimensions divided by it still reach the request, so
     * the decoded size never drops below it. Example: 4000x3000 against 1440x1080 gives halves
     * 2000x1500; at 2, 1500/2 = 750 is below 1080, so the result is 2.
     */
    private final int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Scales by the larger of the two ratios so the image covers the whole target, centres it, and
     * lets the canvas clip the overflow. Example: 400x300 into 200x200 gives a ratio of 0.667, a
     * 267x200 draw rectangle and left = -33, trimming about 33 pixels per side. The output takes
     * the source's config.
     */
    private final Bitmap centerCropBitmap(Bitmap image, int startingWidth, int startingHeight, int newHeight, int newWidth) {
        double widthRatio = (double) newWidth / startingWidth;
        double heightRatio = (double) newHeight / startingHeight;
        double maxRatio = Math.max(widthRatio, heightRatio);
        double scaledWidth = startingWidth * maxRatio;
        double scaledHeight = startingHeight * maxRatio;
        double left = (newWidth - scaledWidth) / 2;
        double top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF((float) left, (float) top, (float) (left + scaledWidth), (float) (top + scaledHeight));
        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, image.getConfig());
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(image, null, targetRect, null);
        return output;
    }

    private final byte[] compressThumbnail(Bitmap sourceImage, ImageThumbnail imageThumbnail) {
        Bitmap thumbnailBitmap;
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        // Square entries are centre-cropped to size by size; the others keep the aspect ratio at a
        // height of size.
        int size = imageThumbnail.size();
        if (imageThumbnail.isSquare()) {
            thumbnailBitmap = centerCropBitmap(sourceImage, width, height, size, size);
        } else {
            thumbnailBitmap = scaleToHeight(sourceImage, width, height, size);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
        // Only the derived thumbnail is recycled here; the caller owns sourceImage.
        thumbnailBitmap.recycle();
        byte[] byteArray = outputStream.toByteArray();
        return byteArray;
    }

    private final Bitmap decodeImage(Context context, String fileUri, UploadTask params) throws IOException {
        // Images above 25 MiB are skipped
        if (params.getFileSize() > 26214400L) {
            return null;
        }
        Bitmap decodedImage = decodeSampledBitmap(context, fileUri);
        if (decodedImage == null) {
            return null;
        }
        // RGB_565 keeps no alpha and uses two bytes per pixel, and a bitmap already in that config
        // skips the copy.
        Bitmap.Config config1 = decodedImage.getConfig();
        Bitmap bitmap = decodedImage;
        if (config1 != Bitmap.Config.RGB_565) {
            bitmap = decodedImage.copy(Bitmap.Config.RGB_565, false);
        }
        // Orientation 0, returned when no EXIF tag exists, passes through rotateByExif unchanged.
        return rotateByExif(bitmap, readExifOrientation(context, fileUri));
    }

    private final Bitmap extractVideoFrame(Context context, String fileUri, Size thumbSize) throws IOException {
        Bitmap bitmap;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(context, Uri.parse(fileUri));
            // An embedded picture, such as cover art, is preferred over decoding a frame.
            byte[] picture = metadataRetriever.getEmbeddedPicture();
            if (picture != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(picture));
                    // Software allocation produces an ordinary bitmap rather than a hardware one,
                    // which Canvas drawing and later copies need.
                    bitmap = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE));
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
                }
            } else {
                // Keys 18, 19 and 9 are MediaMetadataRetriever's video width, video height and
                // duration in milliseconds. A missing value makes the unboxing throw, and the
                // catch turns that into a null result.
                String widthText = metadataRetriever.extractMetadata(18);
                Integer widthValue = widthText != null ? Integer.valueOf(Integer.parseInt(widthText)) : null;
                int frameWidth = widthValue.intValue();
                String heightText = metadataRetriever.extractMetadata(19);
                Integer heightValue = heightText != null ? Integer.valueOf(Integer.parseInt(heightText)) : null;
                int frameHeight = heightValue.intValue();
                String durationText = metadataRetriever.extractMetadata(9);
                Long durationValue = durationText != null ? Long.valueOf(Long.parseLong(durationText)) : null;
                // Multiplying by 1000 turns milliseconds into the microseconds that getFrameAtTime
                // takes, and the seek goes to the midpoint with option 2, the closest sync frame.
                // Example: a 10000 ms video gives 10000000 µs and a seek to 5000000 µs.
                long videoDuration = durationValue.longValue() * 1000;
                // The full frame is fetched when the video is smaller than the target in both
                // dimensions, and below API 27, where getScaledFrameAtTime does not exist;
                // otherwise the frame is scaled while it is decoded.
                if (thumbSize.getWidth() > frameWidth && thumbSize.getHeight() > frameHeight) {
                    bitmap = metadataRetriever.getFrameAtTime(videoDuration / 2, 2);
                } else if (Build.VERSION.SDK_INT < 27) {
                    bitmap = metadataRetriever.getFrameAtTime(videoDuration / 2, 2);
                } else {
                    bitmap = metadataRetriever.getScaledFrameAtTime(videoDuration / 2, 2, thumbSize.getWidth(), thumbSize.getHeight());
                }
            }
        } catch (RuntimeException e) {
            // Each failure path releases the retriever and returns null.
            metadataRetriever.release();
            return null;
        } catch (Throwable th) {
            metadataRetriever.release();
            return null;
        }
        metadataRetriever.release();
        return bitmap;
    }

    private final Bitmap decodeSampledBitmap(Context context, String fileUri) throws IOException {
        Uri uri = Uri.parse(fileUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions. The stream is opened again for the real decode
        // because the first one has been consumed.
        options.inJustDecodeBounds = true;
        InputStream stream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        ImageThumbnail thumbnail = ImageThumbnail.SIZE_1080_H;
        // The requested width keeps the source aspect ratio at the SIZE_1080_H height; with a size
        // of 1080 and a 4000x3000 source it is 1440.
        int requestedWidth = (int) ((double) thumbnail.size() * outWidth / outHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = calculateSampleSize(outWidth, outHeight, requestedWidth, thumbnail.size());
        InputStream stream2 = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, options);
        stream2.close();
        return bitmap;
    }

    private final int readExifOrientation(Context context, String fileUri) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(Uri.parse(fileUri));
        if (stream == null) {
            Logger.error("Util.readExifOrientation failed: Unable to read EXIF data from " + fileUri);
            return 0;
        }
        ExifInterface exif = new ExifInterface(stream);
        stream.close();
        String orientation = exif.getAttribute("Orientation");
        // A missing tag yields 0, and a non-numeric value makes parseInt throw.
        return orientation == null ? 0 : Integer.parseInt(orientation);
    }

    private final Bitmap scaleToHeight(Bitmap image, int width, int height, int maxHeight) {
        // The width follows the aspect ratio and is truncated: 4000x3000 scaled to height 200
        // gives 266x200.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, (int) ((double) (float) width / height * maxHeight), maxHeight, true);
        return scaledBitmap;
    }

    private final Bitmap rotateByExif(Bitmap image, int orientation) {
        Matrix matrix = new Matrix();
        // Cases follow the EXIF orientation codes: 2 mirrors horizontally, 3 rotates 180 degrees,
        // 4 mirrors vertically, 5 and 7 combine a 90 or -90 degree rotation with a mirror, 6
        // rotates 90 and 8 rotates -90; 1 and unknown values return the input untouched.
        switch (orientation) {
            case 2:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case 3:
                matrix.setRotate(180.0f);
                break;
            case 4:
                matrix.setRotate(180.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 5:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 6:
                matrix.setRotate(90.0f);
                break;
            case 7:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 8:
                matrix.setRotate(-90.0f);
                break;
            default:
                return image;
        }
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            // The input is recycled only after the rotated copy exists. On OutOfMemoryError the
            // error is logged, the input stays alive and null is returned.
            image.recycle();
        } catch (OutOfMemoryError e) {
            Logger.error("rotateBitmap error: ", e.getMessage());
        }
        return result;
    }

    public final Map<ImageThumbnail, byte[]> generateThumbnails(Context context, UploadTask params) {
        long duration = System.currentTimeMillis();
        String mimeType = params.getFileMimeType();
        // Any other or missing MIME type returns null without an analytics event.
        if (mimeType != null && (StringsKt.startsWith(mimeType, "video/", false) || StringsKt.startsWith(mimeType, "image/", false))) {
            // LinkedHashMap keeps the thumbnails in the order they were produced.
            Map thumbnails = new LinkedHashMap();
            try {
                String fileUri = params.getFileUri();
                Bitmap rotatedImage = StringsKt.startsWith(mimeType, "video/", false) ? INSTANCE.extractVideoFrame(context, fileUri, new Size(ImageThumbnail.SIZE_1080_H.size(), ImageThumbnail.SIZE_1080_H.size())) : INSTANCE.decodeImage(context, fileUri, params);
                if (rotatedImage == null) {
                    return null;
                }
                if (rotatedImage.getHeight() >= ImageThumbnail.SIZE_200_C.size()) {
                    // Walks the enum in declaration order and stops at the first size taller than
                    // the bitmap, so later entries are skipped even if they would fit.
                    for (ImageThumbnail it : ImageThumbnail.values()) {
                        if (rotatedImage.getHeight() < it.size()) {
                            break;
                        }
                        thumbnails.put(it, INSTANCE.compressThumbnail(rotatedImage, it));
                    }
                } else {
                    // A bitmap shorter than SIZE_200_C still gets that one thumbnail, drawn up to
                    // its size.
                    ImageThumbnail smallest = ImageThumbnail.SIZE_200_C;
                    thumbnails.put(smallest, INSTANCE.compressThumbnail(rotatedImage, smallest));
                }
                rotatedImage.recycle();
            } catch (Exception e) {
                // An exception keeps whatever thumbnails were already made. The error goes to the
                // log and to analytics, and the prepared event below is still sent.
                String msg = UploadAnalytics.INSTANCE.isDebugEnabled(context) ? "Unable create thumbnails." : "Unable create thumbnails. Error: " + e.getMessage();
                Logger.error(msg);
                UploadAnalytics.INSTANCE.logPreparedError(context, params, new UploadEvent(duration, UploadEvent.EventType.PREPARED_ERROR, msg));
            }
            // duration holds the start timestamp taken on entry, passed as the event's first
            // argument.
            UploadAnalytics.INSTANCE.logPrepared(context, params, new UploadEvent(duration, UploadEvent.EventType.PREPARED, ""));
            return thumbnails;
        }
        return null;
    }

    /**
     * Returns the EXIF DateTime as epoch milliseconds, or 0 when the stream, the tag or the parsed
     * date is missing or any exception is caught.
     */
    public final long readExifDateTime(Context context, String fileUri) {
        long result = 0;
        try {
            InputStream stream = context.getContentResolver().openInputStream(Uri.parse(fileUri));
            if (stream == null) {
                return 0L;
            }
            ExifInterface exif = new ExifInterface(stream);
            String rawDate = exif.getAttribute("DateTime");
            if (rawDate == null || rawDate.length() == 0) {
                return 0L;
            }
            Date parsedDate = Util.INSTANCE.parseDate(rawDate);
            if (parsedDate != null) {
                result = parsedDate.getTime();
            }
        } catch (Exception e) {
            Logger.error("Util.readExifDate failed: Unable to read EXIF data from " + fileUri);
        }
        return result;
    }
}
