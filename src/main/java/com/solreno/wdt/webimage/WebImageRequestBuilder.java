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

/**
 * Narrows each builder method's return type so that chains keep WebImageRequestBuilder. Every
 * override only casts the superclass result, which holds because the builder returns this instance
 * or a clone of it.
 */
public class WebImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private. WebImageRequestManager.as creates every instance.
     */
    WebImageRequestBuilder(Glide glide, RequestManager requestManager,
                                     Class<TranscodeType> transcodeClass, Context context){
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> p0(RequestListener<TranscodeType> requestListener){
        return (WebImageRequestBuilder<TranscodeType>)super.p0(requestListener);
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
        return (WebImageRequestBuilder<TranscodeType>)super.decode(resourceClass);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy){
        return (WebImageRequestBuilder<TranscodeType>)super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * A new name over super.g(), not an override.
     */
    public WebImageRequestBuilder<TranscodeType> withPresetOption() {
        return (WebImageRequestBuilder<TranscodeType>)super.g();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> h() {
        return (WebImageRequestBuilder<TranscodeType>)super.h();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy){
        return (WebImageRequestBuilder<TranscodeType>)super.downsample(strategy);
    }

    /**
     * A new name over super.v0(otherRequest). The other builder must share the transcode type.
     */
    public WebImageRequestBuilder<TranscodeType> chainRequest(RequestBuilder<TranscodeType> otherRequest) {
        return (WebImageRequestBuilder<TranscodeType>)super.v0(otherRequest);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> k(int resourceId){
        return (WebImageRequestBuilder<TranscodeType>)super.k(resourceId);
    }

    /**
     * LocalImageViewManager attaches its error listener through this method.
     */
    @Override
    public WebImageRequestBuilder<TranscodeType> E0(RequestListener<TranscodeType> requestListener){
        return (WebImageRequestBuilder<TranscodeType>)super.E0(requestListener);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> load(Uri uri){
        return (WebImageRequestBuilder<TranscodeType>)super.load(uri);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> G0(Object model){
        return (WebImageRequestBuilder<TranscodeType>)super.G0(model);
    }

    /**
     * Both load overloads return this builder type, so apply and E0 can follow them without casts.
     */
    @Override
    public WebImageRequestBuilder<TranscodeType> load(String string){
        return (WebImageRequestBuilder<TranscodeType>)super.load(string);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> T(boolean encode){
        return (WebImageRequestBuilder<TranscodeType>)super.T(encode);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> U() {
        return (WebImageRequestBuilder<TranscodeType>)super.U();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> V() {
        return (WebImageRequestBuilder<TranscodeType>)super.V();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> W(){
        return (WebImageRequestBuilder<TranscodeType>)super.W();
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> override(int width, int height){
        return (WebImageRequestBuilder<TranscodeType>)super.override(width, height);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> priority(Priority priority){
        return (WebImageRequestBuilder<TranscodeType>)super.priority(priority);
    }

    @Override
    public <Y> WebImageRequestBuilder<TranscodeType> set(r2.d_2<Y> option, Y value){
        return (WebImageRequestBuilder<TranscodeType>)super.set(option, value);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> h0(r2.c_2 signature){
        return (WebImageRequestBuilder<TranscodeType>)super.h0(signature);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier){
        return (WebImageRequestBuilder<TranscodeType>)super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> j0(boolean skip) {
        return (WebImageRequestBuilder<TranscodeType>)super.j0(skip);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> m0(r2.h_2<Bitmap> transformation) {
        return (WebImageRequestBuilder<TranscodeType>)super.m0(transformation);
    }

    @Override
    public WebImageRequestBuilder<TranscodeType> o0(boolean isRequired) {
        return (WebImageRequestBuilder<TranscodeType>)super.o0(isRequired);
    }
}
