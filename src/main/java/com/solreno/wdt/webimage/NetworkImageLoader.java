/*
 * Glide model loader that turns a WebImageModel into a GlideUrl with request headers. It streams
 * that URL through OkHttpStreamFetcher over the Call.Factory it was built with. buildGlideUrl adds
 * Accept, a correlation id, an optional If-None-Match from the cached ETag, and an optional Bearer
 * token, in that order.
 */
package com.solreno.wdt.webimage;

import android.content.Context;

import com.selrovik.keystone.android.upload.model.CorIdType;

import java.io.InputStream;
import java.util.Objects;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import okhttp3.Call;

import app.media.Util;
import fetch.OkHttpStreamFetcher;
import webmodel.WebImageModel;

public final class NetworkImageLoader implements ModelLoader<WebImageModel, InputStream> {

    private final Call.Factory client;

    public NetworkImageLoader(Call.Factory client) {
        this.client = client;
    }

    private final GlideUrl buildGlideUrl(WebImageModel url) {
        LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder().addHeader("Accept", "*/*");

        // add correlation header
        Context context = url.getContext();
        // Throws NullPointerException when the model has no context, before any header beyond
        // Accept is added.
        Objects.requireNonNull(context);
        headerBuilder.addHeader("X-Correlation-ID", Util.INSTANCE.buildCorrelationId(context, null, CorIdType.CONTENT));

        // send the cached etag as If-None-Match
        String uri = url.getKey();
        // The cache is keyed by getKey(), not getUrl(). OkHttpStreamFetcher gets the same key.
        String etag = ImageEtagCache.INSTANCE.getEtag(uri);

        // forceReload drops the conditional header, so the server is asked for the full body
        // rather than a possible 304. A null or empty ETag also sends no conditional header.
        if(etag != null && etag.length() > 0 && !url.isForceReload()) {
            headerBuilder.addHeader("If-None-Match", etag);
        }

        String authToken = url.getAuthToken();
        if(authToken != null && authToken.length() > 0) {
            headerBuilder.addHeader("Authorization", "Bearer " + authToken);
        }

        return new GlideUrl(url.getUrl(), headerBuilder.build());
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(
        WebImageModel image,
        int i,
        int j,
        Options options) {
            GlideUrl glideUrl = buildGlideUrl(image);
            // Width, height and options are ignored. The model itself is the cache key, and the
            // ETag lookup key is passed on to the fetcher.
            return new ModelLoader.LoadData<>(image, new OkHttpStreamFetcher(this.client, glideUrl, image.getKey()));
    }

    @Override
    public boolean handles(WebImageModel url) {
        return true;
    }

    public static final class NetworkImageLoaderFactory implements ModelLoaderFactory<WebImageModel, InputStream> {

        private final Call.Factory client;


        @Override
        public ModelLoader<WebImageModel, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Each loader built here shares the one Call.Factory given to the factory.
            return new NetworkImageLoader(this.client);
        }

        public NetworkImageLoaderFactory(Call.Factory client) {
            this.client = client;
        }

        @Override
        public void teardown() {
        }
    }

}
