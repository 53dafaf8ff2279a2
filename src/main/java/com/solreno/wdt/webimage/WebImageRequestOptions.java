package com.solreno.wdt.webimage;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import r2.h_2;

/**
 * Narrows each chainable option's return type so that chains keep WebImageRequestOptions. Every
 * override only casts the superclass result, which holds because these options return this
 * instance or a copy of it.
 */
public final class WebImageRequestOptions extends RequestOptions {
    @Override
    public WebImageRequestOptions downsample(DownsampleStrategy strategy){
        return (WebImageRequestOptions)super.downsample(strategy);
    }

    @Override
    public WebImageRequestOptions k(int resourceId){
        return (WebImageRequestOptions)super.k(resourceId);
    }

    @Override
    public WebImageRequestOptions l() {
        return (WebImageRequestOptions)super.l();
    }

    @Override
    public WebImageRequestOptions format(DecodeFormat format){
        return (WebImageRequestOptions)super.format(format);
    }

    @Override
    public WebImageRequestOptions S() {
        return (WebImageRequestOptions)super.S();
    }

    @Override
    public WebImageRequestOptions T(boolean encode){
        return (WebImageRequestOptions)super.T(encode);
    }

    @Override
    public WebImageRequestOptions U() {
        return (WebImageRequestOptions)super.U();
    }

    @Override
    public WebImageRequestOptions V() {
        return (WebImageRequestOptions)super.V();
    }

    @Override
    public WebImageRequestOptions W(){
        return (WebImageRequestOptions)super.W();
    }

    @Override
    public WebImageRequestOptions Z(int value){
        return (WebImageRequestOptions)super.Z(value);
    }

    @Override
    public WebImageRequestOptions override(int width, int height){
        return (WebImageRequestOptions)super.override(width, height);
    }

    @Override
    public WebImageRequestOptions priority(Priority priority){
        return (WebImageRequestOptions)super.priority(priority);
    }

    @Override
    public <Y> WebImageRequestOptions set(r2.d_2<Y> option, Y value){
        return (WebImageRequestOptions)super.set(option, value);
    }

    @Override
    public WebImageRequestOptions h0(r2.c_2 key){
        return (WebImageRequestOptions)super.h0(key);
    }

    @Override
    public WebImageRequestOptions sizeMultiplier(float sizeMultiplier){
        return (WebImageRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public WebImageRequestOptions j0(boolean skip) {
        return (WebImageRequestOptions)super.j0(skip);
    }

    @Override
    public WebImageRequestOptions m0(h_2<Bitmap> transformation) {
        return (WebImageRequestOptions)super.m0(transformation);
    }

    @Override
    public WebImageRequestOptions o0(boolean isRequired) {
        return (WebImageRequestOptions)super.o0(isRequired);
    }

    /**
     * Merges other into this instance. The result keeps this subclass whatever the type of other.
     */
    @Override
    @SuppressWarnings("unchecked")
    public WebImageRequestOptions apply(BaseRequestOptions<?> other){
        return (WebImageRequestOptions)super.apply(other);
    }

    @Override
    public WebImageRequestOptions b() {
        return (WebImageRequestOptions)super.b();
    }

    @Override
    public WebImageRequestOptions c() {
        return (WebImageRequestOptions)super.c();
    }

    /**
     * Object cloning keeps the runtime class, so the cast holds.
     */
    @Override
    @SuppressWarnings({"unchecked", "CheckResult"})
    public WebImageRequestOptions clone() {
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
    public WebImageRequestOptions g() {
        return (WebImageRequestOptions)super.g();
    }

    @Override
    public WebImageRequestOptions h() {
        return (WebImageRequestOptions)super.h();
    }
}
