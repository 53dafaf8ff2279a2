package com.solreno.wdt.webimage;

import android.content.Context;

import com.selrovik.keystone.android.upload.model.CorIdType;

import java.io.InputStream;
import java.util.Objects;

import o2.g_2;
import o2.j_2;
import o2.n_2;
import o2.o_2;
import o2.r_2;

import okhttp3.Call;

import app.media.Util;
import webfetch.WebImageFetcher;
import webmodel.WebImageModel;

public final class NetworkImageLoader implements n_2<WebImageModel, InputStream> {

    private final Call.Factory client;

    public NetworkImageLoader(Call.Factory client) {
        this.client = client;
    }

    private final g_2 buildGlideUrl(WebImageModel url) {
        j_2.a_2 headerBuilder = new j_2.a_2().a("Accept", "*/*");

        // add correlation header
        Context context = url.getContext();
        // A context is required for the correlation id. A null context throws before any request
        // is built.
        Objects.requireNonNull(context);
        headerBuilder.a("X-Correlation-ID", Util.INSTANCE.buildCorrelationId(context, CorIdType.CONTENT));

        // send the cached etag as If-None-Match
        String uri = url.getKey();
        // The cache is keyed by getKey(), not getUrl(). WebImageFetcher gets the same key.
        String etag = ImageEtagCache.INSTANCE.getEtag(uri);

        // A forced reload leaves out If-None-Match, so the server cannot answer 304 and must send
        // the full body.
        if(etag != null && etag.length() > 0 && !url.isForceReload()) {
            headerBuilder.a("If-None-Match", etag);
        }

        String authToken = url.getAuthToken();
        if(authToken != null && authToken.length() > 0) {
            // Sent only when a non-empty token exists, with the Bearer prefix.
            headerBuilder.a("Authorization", "Bearer " + authToken);
        }

        return new g_2(url.getUrl(), headerBuilder.c());
    }

    @Override
    public n_2.a_2<InputStream> b(
        WebImageModel image,
        int i,
        int j,
        i2.e_2 options) {
            g_2 glideUrl = buildGlideUrl(image);
            return new n_2.a_2<>(image, new WebImageFetcher(this.client, glideUrl, image.getKey()));
    }

    @Override
    public boolean a(WebImageModel url) {
        // Handles every WebImageModel.
        return true;
    }

    public static final class NetworkImageLoaderFactory implements o_2<WebImageModel, InputStream> {

        private final Call.Factory client;


        @Override
        public n_2<WebImageModel, InputStream> b(r_2 multiFactory) {
            // Every loader shares the single client passed to this factory.
            return new NetworkImageLoader(this.client);
        }

        public NetworkImageLoaderFactory(Call.Factory client) {
            this.client = client;
        }

        @Override
        public void a() {
        }
    }

}
