package app.di;

import app.cachekey.ImageCacheKey;
import app.cachekey.StringCacheKey;
import app.imaging.DecodeSettings;
import app.imaging.ResizeSettings;
import app.imaging.RotationSettings;
import app.processing.ImageProcessor;

import com.facebook.imagepipeline.cache.p_2;
import com.facebook.imagepipeline.request.ImageRequest;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds image cache keys from the source URI, cut off before any "access_token" part.
 */
public final class CacheKeyFactory extends p_2 {

    /**
     * Drops everything from the first "access_token" onward, so one image fetched with different
     * tokens shares one key. For example "img?x=1&access_token=abc" becomes "img?x=1&".
     */
    private String getSanitizedUri(ImageRequest request) {
        String uri = request.t().toString();
        Intrinsics.checkNotNullExpressionValue(uri,"request.sourceUri.toString()");
        // A URI that does not contain the text is returned whole.
        if (kotlin.text.g_2.J(uri, "access_token", false, 2, null)) {
            uri = uri.substring(0, kotlin.text.g_2.U(uri, "access_token", 0, false, 6, null));
            Intrinsics.checkNotNullExpressionValue(uri, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        }
        return uri;
    }

    // Key without postprocessor data.
    @Override
    public ImageCacheKey a(ImageRequest request, Object callerContext) {
        Intrinsics.checkNotNullParameter(request, "request");

        String uri = getSanitizedUri(request);
        ResizeSettings resizeOptions = request.p();
        RotationSettings rotationOptions = request.r();
        Intrinsics.checkNotNullExpressionValue(rotationOptions, "request.rotationOptions");
        DecodeSettings decodeOptions = request.f();
        Intrinsics.checkNotNullExpressionValue(decodeOptions, "request.imageDecodeOptions");

        return new com.facebook.imagepipeline.cache.b_2(uri, resizeOptions, rotationOptions, decodeOptions, null, null);
    }

    /**
     * Key that also carries the postprocessor's cache key and class name.
     */
    @Override
    public ImageCacheKey c(ImageRequest request, Object callerContext) {
        Intrinsics.checkNotNullParameter(request, "request");

        String postprocessorName = null;
        ImageCacheKey postprocessorCacheKey = null;

        // With no postprocessor both fields stay null, which gives the same key as a().
        ImageProcessor postprocessor = request.j();
        if (postprocessor != null) {
            postprocessorCacheKey = postprocessor.cacheKey();
            // The class name goes into the key alongside the postprocessor's own cache key.
            postprocessorName = postprocessor.getClass().getName();
        }

        String uri = getSanitizedUri(request);
        ResizeSettings resizeOptions = request.p();
        RotationSettings rotationOptions = request.r();
        Intrinsics.checkNotNullExpressionValue(rotationOptions, "request.rotationOptions");
        DecodeSettings decodeOptions = request.f();
        Intrinsics.checkNotNullExpressionValue(decodeOptions, "request.imageDecodeOptions");

        return new com.facebook.imagepipeline.cache.b_2(uri, resizeOptions, rotationOptions, decodeOptions, postprocessorCacheKey, postprocessorName);
    }

    /**
     * Key made from the sanitized URI alone.
     */
    @Override
    public ImageCacheKey d(ImageRequest request, Object callerContext) {
        Intrinsics.checkNotNullParameter(request, "request");

        // Resize, rotation and decode options are left out here, so every variant of one URI gets
        // this same key.
        return new StringCacheKey(getSanitizedUri(request));
    }

}
