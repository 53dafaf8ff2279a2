/*
 * Glide RequestBuilder whose chainable methods are overridden only to narrow the return type, so a
 * chain started from WebImageRequestManager stays a WebImageRequestBuilder to the end. Each
 * override calls the superclass and casts the result. The casts hold because Glide's builder
 * methods return the same object, and clone returns a copy of the same runtime class.
 * withPresetOption and chainRequest add new names over dontAnimate and error(RequestBuilder).
 */
package com.solreno.wdt.webimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class WebImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private: instances are made by WebImageRequestManager.as, which passes itself as the
     * owning manager.
     */
    WebImageRequestBuilder(Glide glide, RequestManager requestManager,
                                     Class<TranscodeType> transcodeClass, Context context){
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener){
        // Unlike listener, this keeps any listeners already added and appends the new one.
        return (WebImageRequestBuilder<TranscodeType>)super.addListener(requestListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public WebImageRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions){
        return (WebImageRequestBuilder<TranscodeType>)super.apply(requestOptions);
    }

    @Override
    @SuppressWarnings({"unchecked", "CheckResult"})
    public WebImageRequestBuilder<TranscodeType> clone() {
        return (WebImageRequestBuilder<TranscodeType>)super.clone();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> decode(Class<?> resourceClass){
        // Sets the class the resource is decoded to, before any transcoding.
        return (WebImageRequestBuilder<TranscodeType>)super.decode(resourceClass);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy){
        // Chooses whether original data, transformed data, both or neither go to the disk cache.
        return (WebImageRequestBuilder<TranscodeType>)super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * A new name over super.dontAnimate(), not an override.
     */
    public WebImageRequestBuilder<TranscodeType> withPresetOption() {
        // Turns off the transition animation when the resource is shown.
        return (WebImageRequestBuilder<TranscodeType>)super.dontAnimate();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> dontTransform() {
        return (WebImageRequestBuilder<TranscodeType>)super.dontTransform();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy){
        // Chooses how the decoded bitmap is scaled toward the target size.
        return (WebImageRequestBuilder<TranscodeType>)super.downsample(strategy);
    }

    /**
     * A new name over super.error(otherRequest). The other builder must share the transcode type.
     */
    public WebImageRequestBuilder<TranscodeType> chainRequest(RequestBuilder<TranscodeType> otherRequest) {
        // Glide starts otherRequest only when this request fails; it is not run on success.
        return (WebImageRequestBuilder<TranscodeType>)super.error(otherRequest);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> error(int resourceId){
        // The resourceId names a drawable shown when the load fails.
        return (WebImageRequestBuilder<TranscodeType>)super.error(resourceId);
    }

    /**
     * LocalImageViewManager attaches its error listener through this method (listener).
     */
    @Override
    public WebImageRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener){
        // Replaces every listener added before, keeping only requestListener.
        return (WebImageRequestBuilder<TranscodeType>)super.listener(requestListener);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> load(Uri uri){
        return (WebImageRequestBuilder<TranscodeType>)super.load(uri);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> load(Object model){
        // Takes any model, which Glide matches against its registered loaders.
        return (WebImageRequestBuilder<TranscodeType>)super.load(model);
    }

    /**
     * Both load overloads return this builder type, so apply and listener can follow them without casts.
     */
    @Override
    public WebImageRequestBuilder<TranscodeType> load(String string){
        return (WebImageRequestBuilder<TranscodeType>)super.load(string);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean encode){
        // When true, the load fails instead of fetching if the resource is not already cached.
        return (WebImageRequestBuilder<TranscodeType>)super.onlyRetrieveFromCache(encode);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (WebImageRequestBuilder<TranscodeType>)super.optionalCenterCrop();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> optionalCenterInside() {
        return (WebImageRequestBuilder<TranscodeType>)super.optionalCenterInside();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> optionalCircleCrop(){
        return (WebImageRequestBuilder<TranscodeType>)super.optionalCircleCrop();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> override(int width, int height){
        // Fixes the target size in pixels, so Glide does not measure the target.
        return (WebImageRequestBuilder<TranscodeType>)super.override(width, height);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> priority(Priority priority){
        // Priority only orders this load among pending ones; it does not cancel others.
        return (WebImageRequestBuilder<TranscodeType>)super.priority(priority);
    }

    @Override
    public <Y> WebImageRequestBuilder<TranscodeType> set(com.bumptech.glide.load.Option<Y> option, Y value){
        return (WebImageRequestBuilder<TranscodeType>)super.set(option, value);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key signature){
        return (WebImageRequestBuilder<TranscodeType>)super.signature(signature);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier){
        // Glide rejects values outside 0 to 1; a value of 0.5 asks for half the target size in
        // each dimension.
        return (WebImageRequestBuilder<TranscodeType>)super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        // True skips only the memory cache; the disk cache is still used.
        return (WebImageRequestBuilder<TranscodeType>)super.skipMemoryCache(skip);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (WebImageRequestBuilder<TranscodeType>)super.transform(transformation);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> useAnimationPool(boolean isRequired) {
        return (WebImageRequestBuilder<TranscodeType>)super.useAnimationPool(isRequired);
    }
}
