/*
 * Keeps the factory's flex byte array pool and its buffer pool, wrapped in BufferPool, as a
 * MemoryCallback.
 */
package app.pool

import memory.MemoryCallback
import pools.PoolFactory

class PoolHolder(poolFactory: PoolFactory) : MemoryCallback {

    private val bufferPool = BufferPool(poolFactory.bufferPool)
    private val flexByteArrayPool = poolFactory.flexByteArrayPool

    companion object
}
