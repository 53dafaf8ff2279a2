/*
 * Builds the DataSource.Factory the video player reads media through: DefaultDataSource picks a
 * source by URI scheme and sends http(s) URIs to the wrapped DefaultHttpDataSource.Factory.
 */
package com.solreno.wdt.photoview

import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener

/**
 * The video player's data sources: local files and content URIs as they are, http(s) with the
 * given request headers (the access token); the listener, if any, hears each transfer.
 */
object DataSourceFactoryProvider {
    /**
     * Each call builds a fresh factory pair, and the headers become default request properties,
     * sent with every HTTP request the factory opens.
     */
    fun buildDataSourceFactory(context: ReactContext, listener: TransferListener?, headers: Map<String, String>): DataSource.Factory =
        DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers).setTransferListener(listener))
}
