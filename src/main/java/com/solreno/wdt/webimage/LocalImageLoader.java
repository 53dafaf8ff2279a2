package com.solreno.wdt.webimage;

import com.solreno.wdt.webimage.model.LocalImage;

import java.io.InputStream;

import localfetch.LocalImageFetcher;

import o2.n_2;
import o2.o_2;
import o2.r_2;

public final class LocalImageLoader implements n_2<LocalImage,InputStream> {



    @Override
    public n_2.a_2<InputStream> b(
        LocalImage localImage,
        int i,
        int j,
        i2.e_2 options) {
        // Width, height and options are not used. Each request gets a new LocalImageFetcher for
        // the given image.
        return new n_2.a_2<>(localImage, new LocalImageFetcher(localImage));
    }

    @Override
    public boolean a(LocalImage localImage) {
        // Accepts every LocalImage.
        return true;
    }


    /**
     * Builds a new loader on each call. a() is empty because the factory holds nothing to release.
     */
    public static final class LocalImageLoaderFactory implements o_2<LocalImage, InputStream> {

        @Override
        public n_2<LocalImage, InputStream> b(r_2 multiFactory) {
            return new LocalImageLoader();
        }

        @Override
        public void a() {
        }
    }

}
