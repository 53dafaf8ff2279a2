/*
 * Creates the animated image factory by loading its implementation class reflectively, and caches
 * it in this singleton. Until one construction succeeds, every call tries again. After that, the
 * cached factory is returned and the arguments of later calls are ignored. Any failure during
 * class lookup or construction is swallowed, so callers must handle a null result.
 */
package animated

import com.facebook.cache.common.CacheKey
import com.facebook.common.executors.SerialExecutorService
import com.facebook.imagepipeline.animated.factory.AnimatedFactory
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory
import com.facebook.imagepipeline.cache.CountingMemoryCache
import com.facebook.imagepipeline.core.ExecutorSupplier
import com.facebook.imagepipeline.image.CloseableImage
import java.util.concurrent.ExecutorService

/**
 * Provides the appropriate factory
 */
object AnimatedFactoryProvider {
  /**
   * Holds the factory only after a successful reflective construction; otherwise it stays null.
   */
  private var mFactory: AnimatedFactory? = null
  /**
   * Set only together with a non-null factory, so a failed attempt leaves this false and the next
   * call retries.
   */
  private var mInitialized = false
  @JvmStatic
  fun createAnimatedFactory(bitmapProvider: PlatformBitmapFactory?, pipelineExecutors: ExecutorSupplier?, memoryCache: CountingMemoryCache<CacheKey?, CloseableImage>?, forceKeepAllFramesInMemory: Boolean, useAlternateMode: Boolean, numberOfFramesToPrepare: Int, mExecutorSupplier: ExecutorService?): AnimatedFactory? {
    if (!mInitialized) {
      var factoryImpl: Class<*>
      val params: Array<Class<*>>
      try {
        factoryImpl = Class.forName("com.facebook.fresco.animation.factory.AnimatedFactoryV2Impl")
        // These must match the constructor signature exactly, including primitive types. At
        // runtime mExecutorSupplier must be a SerialExecutorService, or newInstance fails and
        // the result stays null.
        params = arrayOf(PlatformBitmapFactory::class.java, ExecutorSupplier::class.java, CountingMemoryCache::class.java, Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!, SerialExecutorService::class.java)
        mFactory = factoryImpl.getConstructor(*params)
                .newInstance(bitmapProvider,
                        pipelineExecutors,
                        memoryCache,
                        forceKeepAllFramesInMemory,
                        useAlternateMode,
                        numberOfFramesToPrepare,
                        mExecutorSupplier) as AnimatedFactory
      } catch (t: Throwable) {
        // the factory stays unset when the implementation can't be created
      }
      // A failure leaves both fields unchanged, so initialization can be attempted again on the
      // next call.
      if (mFactory != null) {
        mInitialized = true
      }
    }
    return mFactory
  }
}
