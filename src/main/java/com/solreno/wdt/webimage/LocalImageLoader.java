/*
 * Glide model loader that accepts every LocalImage and streams it as an InputStream through
 * LocalImageFetcher.
 */
package com.solreno.wdt.webimage;

import com.solreno.wdt.webimage.model.LocalImage;

import java.io.InputStream;

import localfetch.LocalImageFetcher;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public final class LocalImageLoader implements ModelLoader<LocalImage,InputStream> {



    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(
        LocalImage localImage,
        int i,
        int j,
        Options options) {
        // The LocalImage itself serves as the cache key. The requested width, height and options
        // are not used.
        return new ModelLoader.LoadData<>(localImage, new LocalImageFetcher(localImage));
    }

    @Override
    public boolean handles(LocalImage localImage) {
        // Returning true for every model means this loader never declines a LocalImage.
        return true;
    }


    /**
     * Builds a new loader on each call. teardown() is empty because the factory holds nothing to release.
     */
    public static final class LocalImageLoaderFactory implements ModelLoaderFactory<LocalImage, InputStream> {

        @Override
        public ModelLoader<LocalImage, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new LocalImageLoader();
        }

        @Override
        public void teardown() {
        }
    }

}
