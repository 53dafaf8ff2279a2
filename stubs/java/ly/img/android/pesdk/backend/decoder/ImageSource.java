// Stand-in for the editor SDK's ImageSource (the SDK is not served): an image given by a resource
// id or a URI, decoded with BitmapFactory when asked.
package ly.img.android.pesdk.backend.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;
import java.util.Objects;

import ly.img.android.AppContextHolder;
import ly.img.android.pesdk.backend.model.ImageSize;

public class ImageSource implements Parcelable {
    private final int resourceId;
    private final Uri uri;

    private ImageSource(int resourceId, Uri uri) {
        this.resourceId = resourceId;
        this.uri = uri;
    }

    public static ImageSource create(int resourceId) {
        return new ImageSource(resourceId, null);
    }

    public static ImageSource create(Uri uri) {
        return new ImageSource(0, uri);
    }

    private InputStream open() throws Exception {
        Context context = AppContextHolder.context();
        return uri != null ? context.getContentResolver().openInputStream(uri) : context.getResources().openRawResource(resourceId);
    }

    /** The stream decoded with the options; null where it can't be read. */
    private Bitmap decode(BitmapFactory.Options options) {
        try (InputStream in = open()) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        }
    }

    private BitmapFactory.Options bounds() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options);
        return options;
    }

    public ImageSize getSize() {
        BitmapFactory.Options o = bounds();
        return o.outWidth > 0 && o.outHeight > 0 ? new ImageSize(o.outWidth, o.outHeight) : ImageSize.ZERO;
    }

    public ImageFileFormat getImageFormat() {
        String type = bounds().outMimeType;
        if ("image/jpeg".equals(type)) return ImageFileFormat.JPEG;
        if ("image/png".equals(type)) return ImageFileFormat.PNG;
        if ("image/gif".equals(type)) return ImageFileFormat.GIF;
        return ImageFileFormat.UNSUPPORTED;
    }

    /** Decoded at the smallest power-of-two step that still covers width x height. */
    public Bitmap getBitmap(int width, int height, boolean fitInside) {
        ImageSize full = getSize();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (full.getRealWidth() / (options.inSampleSize * 2) >= width && full.getRealHeight() / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        return decode(options);
    }

    /**
     * This stub's body is empty, so it never logs, unlike the SDK, which logs an error when the
     * resource is decoded from a density-scaled drawable folder.
     */
    public void logErrorIfScaledResource() {
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ImageSource && ((ImageSource) other).resourceId == resourceId && Objects.equals(((ImageSource) other).uri, uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceId, uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resourceId);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<ImageSource> CREATOR = new Creator<ImageSource>() {
        @Override
        public ImageSource createFromParcel(Parcel source) {
            return new ImageSource(source.readInt(), source.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public ImageSource[] newArray(int size) {
            return new ImageSource[size];
        }
    };
}
