/*
 * Each override first strips the token from the source URI through getSanitizedUri, then builds
 * its key. Bitmap keys also carry resize, rotation and decode options, and the postprocessed key
 * adds postprocessor data. The encoded key holds the URI alone. callerContext is ignored by all
 * three.
 */
package app.di;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.cache.BitmapMemoryCacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.Postprocessor;
import com.facebook.imagepipeline.request.ImageRequest;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds image cache keys from the source URI, with the first "access_token" part removed.
 */
public final class CacheKeyFactory extends DefaultCacheKeyFactory {

    /**
     * Drops the first "access_token" up to and including the next "&", so one image fetched with different
     * tokens shares one key. For example "img?x=1&access_token=abc" becomes "img?x=1&".
     */
    private String getSanitizedUri(ImageRequest request) {
        // Only the first match is removed. For example, "img?access_token=abc&x=1" has start 4 and
        // '&' at 20, giving "img?" + "x=1" = "img?x=1". When no '&' follows, everything from the
        // match onward is cut.
        String uri = request.getSourceUri().toString();
        Intrinsics.checkNotNullExpressionValue(uri,"request.sourceUri.toString()");
        if (uri.contains("access_token")) {
            int start = uri.indexOf("access_token");
            int end = uri.indexOf('&', start);
            uri = end == -1 ? uri.substring(0, start) : uri.substring(0, start) + uri.substring(end + 1);
            Intrinsics.checkNotNullExpressionValue(uri, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        }
        return uri;
    }

    // Key without postprocessor data.
    @Override
    public CacheKey getBitmapCacheKey(ImageRequest request, Object callerContext) {
        Intrinsics.checkNotNullParameter(request, "request");

        String uri = getSanitizedUri(request);
        // Resize, rotation and decode options stay part of the key, so one URI requested at two
        // sizes gets two memory entries.
        ResizeOptions resizeOptions = request.getResizeOptions();
        RotationOptions rotationOptions = request.getRotationOptions();
        Intrinsics.checkNotNullExpressionValue(rotationOptions, "request.rotationOptions");
        ImageDecodeOptions decodeOptions = request.getImageDecodeOptions();
        Intrinsics.checkNotNullExpressionValue(decodeOptions, "request.imageDecodeOptions");

        return new BitmapMemoryCacheKey(uri, resizeOptions, rotationOptions, decodeOptions, null, null);
    }

    /**
     * Key that also carries the postprocessor's cache key and class name.
     */
    @Override
    public CacheKey getPostprocessedBitmapCacheKey(ImageRequest request, Object callerContext) {
        Intrinsics.checkNotNullParameter(request, "request");

        String postprocessorName = null;
        CacheKey postprocessorCacheKey = null;

        Postprocessor postprocessor = request.getPostprocessor();
        // Without a postprocessor both values stay null, and the key is built exactly like
        // getBitmapCacheKey's.
        if (postprocessor != null) {
            postprocessorCacheKey = postprocessor.getPostprocessorCacheKey();
            postprocessorName = postprocessor.getClass().getName();
        }

        String uri = getSanitizedUri(request);
        ResizeOptions resizeOptions = request.getResizeOptions();
        RotationOptions rotationOptions = request.getRotationOptions();
        Intrinsics.checkNotNullExpressionValue(rotationOptions, "request.rotationOptions");
        ImageDecodeOptions decodeOptions = request.getImageDecodeOptions();
        Intrinsics.checkNotNullExpressionValue(decodeOptions, "request.imageDecodeOptions");

        return new BitmapMemoryCacheKey(uri, resizeOptions, rotationOptions, decodeOptions, postprocessorCacheKey, postprocessorName);
    }

    /**
     * Key made from the sanitized URI alone.
     */
    @Override
    public CacheKey getEncodedCacheKey(ImageRequest request, Object callerContext) {
        Intrinsics.checkNotNullParameter(request, "request");

        // Resize, rotation and decode options are left out, so every request for one sanitized URI
        // shares one encoded entry.
        return new SimpleCacheKey(getSanitizedUri(request));
    }

}
