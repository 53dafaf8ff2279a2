/*
 * Subclasses Glide's request builder h_2 so that every chained call returns
 * GlideImageRequestBuilder rather than the base type. This lets callers of GlideImageManager keep
 * the narrowed type through a whole chain. Each override forwards to its superclass method with
 * the same arguments and casts the result. Two extra methods, noTransition and withTransition,
 * expose h and t0 under those names. No state is added, so instances behave like the base builder
 * apart from the static return types.
 */
package com.solreno.wdt.webimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.h_2;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public class GlideImageRequestBuilder<TranscodeType>  extends h_2<TranscodeType>
{
    /**
     * Package-private, so only classes in this package build instances. GlideImageManager.c calls
     * it with its own fields a and b, itself and the requested resource class.
     */
    GlideImageRequestBuilder(com.bumptech.glide.c_2 glide, com.bumptech.glide.i_2 requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Exposes the inherited h under a public name. h is not overridden here, so the base version
     * runs.
     */
    public GlideImageRequestBuilder<TranscodeType> noTransition() {
        return (GlideImageRequestBuilder<TranscodeType>)super.h();
    }

    /**
     * Forwards the given builder to t0. The argument is typed as the base h_2, so a plain base
     * builder is accepted as well as this subclass.
     */
    public GlideImageRequestBuilder<TranscodeType> withTransition(h_2<TranscodeType> builder) {
        return (GlideImageRequestBuilder<TranscodeType>) super.t0(builder);
    }

    /**
     * The listener's type parameter must match TranscodeType, so a listener for Bitmap cannot be
     * attached to a Drawable request. B0 below takes the same listener type.
     */
    @Override
    public GlideImageRequestBuilder<TranscodeType> n0(com.bumptech.glide.request.f_2<TranscodeType> glideImageRequestListener) {
        return (GlideImageRequestBuilder<TranscodeType>)super.n0(glideImageRequestListener);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> a(com.bumptech.glide.request.a_2<?> options){
        return (GlideImageRequestBuilder<TranscodeType>)super.a(options);
    }

    /**
     * These casts are unchecked for TranscodeType because of erasure. At run time only the class
     * GlideImageRequestBuilder is checked, and a mismatched type argument only shows up later,
     * where a value is used.
     */
    @Override
    public GlideImageRequestBuilder<TranscodeType> clone(){
        return (GlideImageRequestBuilder<TranscodeType>)super.clone();
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> e(Class<?> clazz){
        return (GlideImageRequestBuilder<TranscodeType>)super.e(clazz);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> g(com.bumptech.glide.load.engine.i_2 strategy){
        return (GlideImageRequestBuilder<TranscodeType>)super.g(strategy);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> i(){
        return (GlideImageRequestBuilder<TranscodeType>)super.i();
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> j(DownsampleStrategy strategy){
        return  (GlideImageRequestBuilder<TranscodeType>)super.j(strategy);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> k(int v) {
        return  (GlideImageRequestBuilder<TranscodeType>)super.k(v);
    }


    @Override
    public GlideImageRequestBuilder<TranscodeType> B0(com.bumptech.glide.request.f_2<TranscodeType> glideImageRequestListener){
        return  (GlideImageRequestBuilder<TranscodeType>)super.B0(glideImageRequestListener);
    }

    /**
     * C0, D0 and E0 take the model as a Uri, an arbitrary Object or a String, and all three return
     * the same narrowed builder type.
     */
    @Override
    public GlideImageRequestBuilder<TranscodeType> C0(Uri uri){
        return  (GlideImageRequestBuilder<TranscodeType>)super.C0(uri);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> D0(Object o) {
        return  (GlideImageRequestBuilder<TranscodeType>)super.D0(o);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> E0(String s) {
        return  (GlideImageRequestBuilder<TranscodeType>)super.E0(s);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> R(boolean skipMemoryCache){
        return  (GlideImageRequestBuilder<TranscodeType>)super.R(skipMemoryCache);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> S(){
        return  (GlideImageRequestBuilder<TranscodeType>)super.S();
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> T(){
        return  (GlideImageRequestBuilder<TranscodeType>)super.T();
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> U(){
        return  (GlideImageRequestBuilder<TranscodeType>)super.U();
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> Y(int i, int j){
        return  (GlideImageRequestBuilder<TranscodeType>)super.Y(i, j);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> Z(Priority priority){
        return  (GlideImageRequestBuilder<TranscodeType>)super.Z(priority);
    }

    @Override
    public <Y> GlideImageRequestBuilder<TranscodeType> e0(i2.d_2<Y> option, Y value) {
        return  (GlideImageRequestBuilder<TranscodeType>)super.e0(option, value);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> f0(i2.c_2 key) {
        return  (GlideImageRequestBuilder<TranscodeType>)super.f0(key);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> g0(float sizeMultiplier) {
        return  (GlideImageRequestBuilder<TranscodeType>)super.g0(sizeMultiplier);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> h0(boolean value) {
        return  (GlideImageRequestBuilder<TranscodeType>)super.h0(value);
    }

    /**
     * Takes a transformation typed h_2<Bitmap> from package i2, not the com.bumptech.glide.h_2
     * imported above. The fully qualified name keeps the two apart.
     */
    @Override
    public GlideImageRequestBuilder<TranscodeType>  j0(i2.h_2<Bitmap> transformation){
        return  (GlideImageRequestBuilder<TranscodeType>)super.j0(transformation);
    }

    @Override
    public GlideImageRequestBuilder<TranscodeType> m0(boolean b){
        return  (GlideImageRequestBuilder<TranscodeType>)super.m0(b);
    }
}
