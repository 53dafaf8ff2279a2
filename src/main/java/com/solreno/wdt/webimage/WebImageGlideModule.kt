/*
 * Configures Glide for the app. WebImageModel and LocalImage requests are routed to custom loaders
 * that produce InputStreams, and network loads share an OkHttp connection pool. Glide calls
 * applyOptions to size its caches and registerComponents to add the loaders.
 */
package com.solreno.wdt.webimage

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.solreno.wdt.webimage.model.LocalImage
import http.ConnectionPoolProvider
import java.io.InputStream
import java.util.concurrent.TimeUnit
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import okhttp3.OkHttpClient
import webmodel.WebImageModel

@GlideModule
internal class WebImageGlideModule : AppGlideModule() {
    companion object

    @SuppressLint("CheckResult")
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Connect, read and write each get a 180-second timeout.
        val okHttpClient = OkHttpClient.Builder().apply {
            connectionPool(ConnectionPoolProvider.get())
            readTimeout(180, TimeUnit.SECONDS)
            writeTimeout(180, TimeUnit.SECONDS)
            connectTimeout(180, TimeUnit.SECONDS)
        }.build()
        // prepend puts these loaders ahead of any already registered for the same model and data
        // types, so they are tried first.
        registry.prepend(WebImageModel::class.java, InputStream::class.java, NetworkImageLoader.NetworkImageLoaderFactory(okHttpClient))
        registry.prepend(LocalImage::class.java, InputStream::class.java, LocalImageLoader.LocalImageLoaderFactory())
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val calculator = MemorySizeCalculator.Builder(context).setMemoryCacheScreens(1f).build()
        // The cache gets a third of the size calculated for one screen, so a 12 MB estimate yields
        // a 4 MB cache.
        builder.setMemoryCache(LruResourceCache((calculator.memoryCacheSize / 3).toLong()))
        // 250L * 1024 * 1024 is 262,144,000 bytes for the disk cache in the app's internal cache
        // directory.
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, 250L * 1024 * 1024))
        builder.setLogLevel(Log.ERROR)
    }

    /**
     * With manifest parsing off, Glide modules declared in manifests are not loaded, and only this
     * module's configuration applies.
     */
    override fun isManifestParsingEnabled(): Boolean = false
}
