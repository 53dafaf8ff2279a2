/*
 * Glide request manager that keeps every builder and every stored option set in this package's
 * subclasses. Because as is the single place builders are made, the other as and load methods,
 * which Glide routes through as, can narrow their results by casting.
 */
package com.solreno.wdt.webimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

public class WebImageRequestManager extends RequestManager {
    // Makes sure the stored options are always WebImageRequestOptions
    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Example: a plain RequestOptions with override(100, 100) is copied onto a new
        // WebImageRequestOptions through apply, so its settings survive the wrapping.
        if (toSet instanceof WebImageRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new WebImageRequestOptions().apply(toSet));
        }
    }

    public WebImageRequestManager(Glide glide, Lifecycle lifecycle,
                                RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public <ResourceType> WebImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every builder this manager creates is a WebImageRequestBuilder, which is what makes the
        // casts in asBitmap, asDrawable, asFile and the load methods hold.
        return new WebImageRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public WebImageRequestBuilder<Bitmap> asBitmap() {
        return (WebImageRequestBuilder<Bitmap>)super.asBitmap();
    }

    @Override
    public WebImageRequestBuilder<Drawable> asDrawable() {
        return (WebImageRequestBuilder<Drawable>)super.asDrawable();
    }

    /**
     * loadObject is a new name over load(Object), not an override.
     */
    public WebImageRequestBuilder<File> asFile() {
        // Built through as with File as the resource class, so the result is a
        // WebImageRequestBuilder.
        return (WebImageRequestBuilder<File>)super.asFile();
    }

    @Override
    public WebImageRequestBuilder<Drawable> load(Uri uri) {
        return (WebImageRequestBuilder<Drawable>)super.load(uri);
    }

    public WebImageRequestBuilder<Drawable> loadObject(Object object) {
        // Glide sends load(Object) through asDrawable, so the result is always a Drawable builder.
        return (WebImageRequestBuilder<Drawable>)super.load(object);
    }

    @Override
    public WebImageRequestBuilder<Drawable> load(String string) {
        // The string goes to asDrawable().load; LocalImageViewManager takes this path with its
        // uri.
        return (WebImageRequestBuilder<Drawable>)super.load(string);
    }
}
