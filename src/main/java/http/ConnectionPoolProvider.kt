/*
 * Every get() returns the same pool, so OkHttp clients built with it share idle connections.
 */
package http

import okhttp3.ConnectionPool

/**
 * The connection pool the image loader's OkHttp client shares.
 */
object ConnectionPoolProvider {
    private val pool = ConnectionPool()

    fun get(): ConnectionPool = pool
}
