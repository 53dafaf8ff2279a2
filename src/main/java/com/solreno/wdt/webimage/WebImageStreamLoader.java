/*
 * Glide loader for WebImageStreamModel that hands each model to a new WebImageStreamFetcher; the
 * factory builds a fresh loader on each call.
 */
package com.solreno.wdt.webimage;

import imagefetcher.WebImageStreamFetcher;
import imagemodel.WebImageStreamModel;

import java.io.InputStream;

import x2.n_2;
import x2.o_2;
import x2.r_2;

class WebImageStreamLoader implements n_2<WebImageStreamModel, InputStream> {

    public WebImageStreamLoader() {}

    @Override
    public n_2.a_2<InputStream> b(WebImageStreamModel glideUrlWithSeed, int width, int height, r2.e_2 options) {
        // The width, height and options are ignored; the model alone drives the fetch.
        return new n_2.a_2<>(glideUrlWithSeed, new WebImageStreamFetcher(glideUrlWithSeed));
    }

    @Override
    public boolean a(WebImageStreamModel info) {
        // Returns true for any model without inspecting it.
        return true;
    }

    public static class WebImageStreamLoaderFactory implements o_2<WebImageStreamModel, InputStream> {

        @Override
        public void a() {

        }

        @Override
        public n_2<WebImageStreamModel, InputStream> b(r_2 multiFactory) {
            return new com.solreno.wdt.webimage.WebImageStreamLoader();
        }
    }
}
