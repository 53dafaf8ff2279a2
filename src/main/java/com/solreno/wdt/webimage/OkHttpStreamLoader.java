/*
 * Turns a WebImageModel into a stream load over OkHttp. The b method builds request headers from
 * the model and the shared ETag cache, then pairs the model with an OkHttpStreamFetcher that uses
 * the same call factory and cache key. The nested factory hands out a new loader on each call, all
 * sharing one Call.Factory.
 */
package com.solreno.wdt.webimage;

import httpfetcher.OkHttpStreamFetcher;
import imagemodel.WebImageModel;
import app.camera.StorageUtils2;

import java.io.InputStream;
import java.util.Objects;

import okhttp3.Call;

import x2.j_2;
import x2.n_2;
import x2.o_2;
import x2.r_2;

class OkHttpStreamLoader implements n_2<WebImageModel, InputStream> {
    private final Call.Factory callFactory;

    public OkHttpStreamLoader(Call.Factory client) {
        this.callFactory = client;
    }

    private x2.g_2 buildGlideUrl(WebImageModel glideUrlWithSeed) {
        j_2.a_2 requestHeaders = new j_2.a_2().a("Accept", "*/*");
        // The requireNonNull call makes a model without a context fail here, before any request is
        // made.
        requestHeaders = requestHeaders.a("X-Correlation-ID", StorageUtils2.getCorrelationId(Objects.requireNonNull(glideUrlWithSeed.getContext())));

        // Check for a cached ETag that we can use
        String key = glideUrlWithSeed.getCacheKey();
        // The cache key used for this lookup is the same one b gives to the fetcher.
        String etag = ImageEtagCache.getInstance().getEtag(key);

        // Send the cached ETag unless the model ignores it
        if(etag != null && !etag.isEmpty() && !glideUrlWithSeed.isEtagIgnored()) {
            requestHeaders.a("If-None-Match", etag);
        }

        // Add an access token if required in the Authorization header, bearer token scheme as specified by OAuth 2.0
        String accessToken = glideUrlWithSeed.getAccessToken();
        // An empty token adds no Authorization header at all.
        if(accessToken != null && !accessToken.isEmpty())
            requestHeaders.a("Authorization", "Bearer " + accessToken);

        return new x2.g_2(glideUrlWithSeed.getUrl(), requestHeaders.c());
    }

    @Override
    public n_2.a_2<InputStream> b(WebImageModel glideUrlWithSeed, int width, int height, r2.e_2 options) {
        x2.g_2 glideUrl = buildGlideUrl(glideUrlWithSeed);
        return new n_2.a_2<>(glideUrlWithSeed, new OkHttpStreamFetcher(callFactory, glideUrl, glideUrlWithSeed.getCacheKey()));
    }

    @Override
    public boolean a(WebImageModel model) {
        // Returns true for any model, with no check on its fields.
        return true;
    }

    public static class OkHttpStreamLoaderFactory implements o_2<WebImageModel, InputStream> {
        private final Call.Factory callFactory;

        public OkHttpStreamLoaderFactory(Call.Factory client) {
            this.callFactory = client;
        }

        @Override
        public void a() {
        }

        @Override
        public n_2<WebImageModel, InputStream> b(r_2 multiFactory) {
            return new com.solreno.wdt.webimage.OkHttpStreamLoader(callFactory);
        }
    }
}
