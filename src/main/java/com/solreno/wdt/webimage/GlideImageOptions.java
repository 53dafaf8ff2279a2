/*
 * Subclasses Glide's request option class g_2 so that chained option calls keep the
 * GlideImageOptions type. Every override calls the same superclass method with the same arguments
 * and casts the returned object, adding no behaviour of its own. GlideImageManager.B relies on
 * this type: it turns any other options into a GlideImageOptions before passing them on.
 */
package com.solreno.wdt.webimage;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import i2.h_2;

public final class GlideImageOptions extends com.bumptech.glide.request.g_2 {


    /**
     * Each cast below holds only if the superclass returns this same object or another
     * GlideImageOptions. Any other class makes it throw ClassCastException.
     */
    @Override
    public GlideImageOptions l(){
        return (GlideImageOptions)super.l();
    }

    @Override
    public GlideImageOptions m(DecodeFormat decodeFormat){
        return (GlideImageOptions)super.m(decodeFormat);
    }


    @Override
    public GlideImageOptions Q(){
        return (GlideImageOptions)super.Q();
    }

    @Override
    public GlideImageOptions R(boolean skipMemoryCache){
        return (GlideImageOptions)super.R(skipMemoryCache);
    }

    @Override
    public GlideImageOptions S(){
        return  (GlideImageOptions)super.S();
    }

    @Override
    public GlideImageOptions T(){
        return (GlideImageOptions)super.T();
    }

    @Override
    public GlideImageOptions U(){
        return (GlideImageOptions)super.U();
    }

    @Override
    public GlideImageOptions X(int i){
        return (GlideImageOptions)super.X(i);
    }


    @Override
    public GlideImageOptions Y(int i, int j){
        return (GlideImageOptions)super.Y(i, j);
    }

    @Override
    public GlideImageOptions Z(Priority priority){
        return (GlideImageOptions)super.Z(priority);
    }

    /**
     * The type parameter Y ties the option key to its value, so the compiler rejects a value of
     * the wrong type for that key.
     */
    @Override
    public <Y> GlideImageOptions e0(i2.d_2<Y> option, Y value){
        return (GlideImageOptions)super.e0(option, value);
    }

    @Override
    public GlideImageOptions f0(i2.c_2 key){
        return (GlideImageOptions)super.f0(key);
    }

    @Override
    public GlideImageOptions g0(float sizeMultiplier){
        return (GlideImageOptions)super.g0(sizeMultiplier);
    }

    @Override
    public GlideImageOptions h0(boolean value){
        return (GlideImageOptions)super.h0(value);
    }

    @Override
    public GlideImageOptions j0(h_2<Bitmap> transformation){
        return (GlideImageOptions)super.j0(transformation);
    }

    @Override
    public GlideImageOptions m0(boolean b){
        return (GlideImageOptions)super.m0(b);
    }

    /**
     * GlideImageManager.B calls this on a fresh instance with a plain option object. The argument
     * may therefore be any a_2 subclass, not just GlideImageOptions.
     */
    @Override
    public GlideImageOptions a(com.bumptech.glide.request.a_2<?> options){
        return (GlideImageOptions)super.a(options);
    }

    @Override
    public GlideImageOptions b(){
        return (GlideImageOptions)super.b();
    }

    @Override
    public GlideImageOptions c(){
        return (GlideImageOptions)super.c();
    }

    /**
     * Narrows the Object-returning clone to GlideImageOptions. The result is whatever the
     * superclass clone creates, cast to this class.
     */
    @Override
    public GlideImageOptions clone(){
        return (GlideImageOptions)super.clone();
    }

    @Override
    public GlideImageOptions e(Class<?> clazz){
        return (GlideImageOptions)super.e(clazz);
    }

    @Override
    public GlideImageOptions g(com.bumptech.glide.load.engine.i_2 strategy){
        return (GlideImageOptions)super.g(strategy);
    }

    @Override
    public GlideImageOptions h(){
        return (GlideImageOptions)super.h();
    }

    @Override
    public GlideImageOptions i(){
        return (GlideImageOptions)super.i();
    }

    @Override
    public GlideImageOptions j(DownsampleStrategy strategy){
        return  (GlideImageOptions)super.j(strategy);
    }

    @Override
    public GlideImageOptions k(int v) {
        return (GlideImageOptions) super.k(v);
    }

}
