/*
 * Subclasses Glide's i_2 so that the requests it creates come back typed as
 * GlideImageRequestBuilder, and so that any options given to B are GlideImageOptions. c builds the
 * builder directly. The other overrides call the superclass and cast its result.
 */
package com.solreno.wdt.webimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

import x2.h_2;
import x2.m_2;

public class GlideImageManager extends com.bumptech.glide.i_2 {
    public GlideImageManager(com.bumptech.glide.c_2 glide, h_2 lifecycle, m_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);

    }

    @Override
    public <ResourceType> GlideImageRequestBuilder<ResourceType> c(Class<ResourceType> resourceType) {
        // Passes the inherited fields a and b together with this manager and the resource class.
        // The builder constructor is package-private, so only this package can create one.
        return new GlideImageRequestBuilder<>(this.a, this, resourceType, this.b);
    }

    // wraps plain options so they always are GlideImageOptions
    @Override
    protected void B(com.bumptech.glide.request.g_2 options) {

        // Options that are already GlideImageOptions pass unchanged. Any others are fed to a on a
        // fresh GlideImageOptions, so super.B always receives this subclass.
        if (!(options instanceof GlideImageOptions)) {
            options = (new GlideImageOptions()).a(options);
        }

        super.B(options);
    }

    @Override
    public GlideImageRequestBuilder<Bitmap> i() {
        // The cast throws ClassCastException if the superclass hands back any other builder class.
        // Only the raw class is checked, since the type argument is erased.
        return (GlideImageRequestBuilder<Bitmap>)super.i();
    }

    @Override
    public GlideImageRequestBuilder<Drawable> l() {
        return (GlideImageRequestBuilder<Drawable>)super.l();
    }

    public GlideImageRequestBuilder<File> asFileRequest() {
        return (GlideImageRequestBuilder<File>)super.q();
    }

    @Override
    public GlideImageRequestBuilder<Drawable> u(Uri url) {
        return (GlideImageRequestBuilder<Drawable>)super.u(url);
    }

    public GlideImageRequestBuilder<Drawable> loadObject(Object imageObject) {
        return (GlideImageRequestBuilder<Drawable>)super.v(imageObject);
    }

    @Override
    public GlideImageRequestBuilder<Drawable> w(String image) {
        return (GlideImageRequestBuilder<Drawable>)super.w(image);
    }
}
