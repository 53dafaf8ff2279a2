/*
 * RequestOptions subclass whose chainable methods are overridden only to return
 * WebImageRequestOptions, so option chains keep the subtype.
 * WebImageRequestManager.setRequestOptions builds one of these and applies any other options onto
 * it. Each cast holds because Glide's option methods return the same object, or a clone of the
 * same runtime class when autoClone is on.
 */
package com.solreno.wdt.webimage;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;


public final class WebImageRequestOptions extends RequestOptions {
    @Override
    public WebImageRequestOptions downsample(DownsampleStrategy strategy){
        return (WebImageRequestOptions)super.downsample(strategy);
    }

    @Override
    public WebImageRequestOptions error(int resourceId){
        return (WebImageRequestOptions)super.error(resourceId);
    }

    @Override
    public WebImageRequestOptions fitCenter() {
        return (WebImageRequestOptions)super.fitCenter();
    }

    @Override
    public WebImageRequestOptions format(DecodeFormat format){
        return (WebImageRequestOptions)super.format(format);
    }

    @Override
    public WebImageRequestOptions lock() {
        // After lock, Glide refuses further changes with an IllegalStateException unless autoClone
        // was called, in which case each change goes to a copy.
        return (WebImageRequestOptions)super.lock();
    }

    @Override
    public WebImageRequestOptions onlyRetrieveFromCache(boolean encode){
        return (WebImageRequestOptions)super.onlyRetrieveFromCache(encode);
    }

    @Override
    public WebImageRequestOptions optionalCenterCrop() {
        return (WebImageRequestOptions)super.optionalCenterCrop();
    }

    @Override
    public WebImageRequestOptions optionalCenterInside() {
        return (WebImageRequestOptions)super.optionalCenterInside();
    }

    @Override
    public WebImageRequestOptions optionalCircleCrop(){
        return (WebImageRequestOptions)super.optionalCircleCrop();
    }

    @Override
    public WebImageRequestOptions override(int value){
        // Sets width and height both to value, so override(200) equals override(200, 200).
        return (WebImageRequestOptions)super.override(value);
    }

    @Override
    public WebImageRequestOptions override(int width, int height){
        // Sizes are in pixels and replace the size Glide would otherwise measure from the target.
        return (WebImageRequestOptions)super.override(width, height);
    }

    @Override
    public WebImageRequestOptions priority(Priority priority){
        // Only orders this load relative to other pending loads.
        return (WebImageRequestOptions)super.priority(priority);
    }

    @Override
    public <Y> WebImageRequestOptions set(com.bumptech.glide.load.Option<Y> option, Y value){
        return (WebImageRequestOptions)super.set(option, value);
    }

    @Override
    public WebImageRequestOptions signature(com.bumptech.glide.load.Key key){
        return (WebImageRequestOptions)super.signature(key);
    }

    @Override
    public WebImageRequestOptions sizeMultiplier(float sizeMultiplier){
        // Glide rejects values outside 0 to 1.
        return (WebImageRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public WebImageRequestOptions skipMemoryCache(boolean skip) {
        // True bypasses only the memory cache; disk caching still applies.
        return (WebImageRequestOptions)super.skipMemoryCache(skip);
    }

    @Override
    public WebImageRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (WebImageRequestOptions)super.transform(transformation);
    }

    @Override
    public WebImageRequestOptions useAnimationPool(boolean isRequired) {
        return (WebImageRequestOptions)super.useAnimationPool(isRequired);
    }

    @Override
    @SuppressWarnings("unchecked")
    public WebImageRequestOptions apply(BaseRequestOptions<?> other){
        // Copies each option set on other onto this object; options that other leaves unset keep
        // their current values here.
        return (WebImageRequestOptions)super.apply(other);
    }

    @Override
    public WebImageRequestOptions autoClone() {
        // Combined with lock, later changes go to a copy and leave the locked original as it was.
        return (WebImageRequestOptions)super.autoClone();
    }

    @Override
    public WebImageRequestOptions centerCrop() {
        return (WebImageRequestOptions)super.centerCrop();
    }

    @Override
    @SuppressWarnings({"unchecked", "CheckResult"})
    public WebImageRequestOptions clone() {
        // Returns a new object of this class carrying the same options, which can be changed
        // without affecting this one.
        return (WebImageRequestOptions)super.clone();
    }

    @Override
    public WebImageRequestOptions decode(Class<?> decodeClass){
        return (WebImageRequestOptions)super.decode(decodeClass);
    }

    @Override
    public WebImageRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy){
        return (WebImageRequestOptions)super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public WebImageRequestOptions dontAnimate() {
        // Disables the transition animation when the image is shown.
        return (WebImageRequestOptions)super.dontAnimate();
    }

    @Override
    public WebImageRequestOptions dontTransform() {
        return (WebImageRequestOptions)super.dontTransform();
    }
}
