package com.solreno.wdt.webimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import g3.h_2;
import g3.m_2;

import java.io.File;

public class WebImageRequestManager extends RequestManager {
    // Makes sure the stored options are always WebImageRequestOptions
    @Override
    protected void y(RequestOptions toSet) {
        if (toSet instanceof WebImageRequestOptions) {
            super.y(toSet);
        } else {
            super.y(new WebImageRequestOptions().apply(toSet));
        }
    }

    public WebImageRequestManager(Glide glide, h_2 lifecycle,
                                m_2 requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public <ResourceType> WebImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every builder this manager creates is a WebImageRequestBuilder, which is what makes the
        // casts in h, i, asFile and the load methods hold.
        return new WebImageRequestBuilder<>(i, this, resourceClass, j);
    }

    @Override
    public WebImageRequestBuilder<Bitmap> h() {
        return (WebImageRequestBuilder<Bitmap>)super.h();
    }

    @Override
    public WebImageRequestBuilder<Drawable> i() {
        return (WebImageRequestBuilder<Drawable>)super.i();
    }

    /**
     * asFile and loadObject are new names over n and load(Object), not overrides.
     */
    public WebImageRequestBuilder<File> asFile() {
        return (WebImageRequestBuilder<File>)super.n();
    }

    @Override
    public WebImageRequestBuilder<Drawable> load(Uri uri) {
        return (WebImageRequestBuilder<Drawable>)super.load(uri);
    }

    public WebImageRequestBuilder<Drawable> loadObject(Object object) {
        return (WebImageRequestBuilder<Drawable>)super.load(object);
    }

    @Override
    public WebImageRequestBuilder<Drawable> load(String string) {
        return (WebImageRequestBuilder<Drawable>)super.load(string);
    }
}
