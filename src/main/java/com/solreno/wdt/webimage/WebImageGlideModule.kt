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
import network.NetworkImage
import java.io.InputStream
import java.util.concurrent.TimeUnit
import m2.f_2
import m2.h_2
import m2.j_2
import okhttp3.OkHttpClient

@GlideModule
internal class WebImageGlideModule : AppGlideModule() {
    companion object

    @SuppressLint("CheckResult")
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Uses the shared connection pool, with 180-second read, write and connect timeouts.
        val okHttpClient = OkHttpClient.Builder().apply {
            connectionPool(ConnectionPoolProvider.get())
            readTimeout(180, TimeUnit.SECONDS)
            writeTimeout(180, TimeUnit.SECONDS)
            connectTimeout(180, TimeUnit.SECONDS)
        }.build()
        registry.d(NetworkImage::class.java, InputStream::class.java, NetworkImageLoader.Factory(okHttpClient))
        registry.d(LocalImage::class.java, InputStream::class.java, LocalImageLoader.Factory())
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val calculator = j_2.a_2(context).b(1f).a()
        builder.d(h_2(calculator.d() / 3))
        // 250 * 1024 * 1024 = 262,144,000 bytes.
        builder.b(f_2(context, 250L * 1024 * 1024))
        // Only error-level Glide logging is kept.
        builder.setLogLevel(Log.ERROR)
    }

    /**
     * Glide modules declared in manifests are not loaded; only this annotated module applies.
     */
    override fun isManifestParsingEnabled(): Boolean = false
}
