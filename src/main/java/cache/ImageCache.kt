/*
 * Returns Fresco's pipeline, so Fresco must be initialized before getInstance is called.
 */
package cache

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipeline

/** The app's image caches: Fresco's image pipeline, which the React Native image views load through. */
object ImageCache {

    @JvmStatic
    fun getInstance(): ImagePipeline = Fresco.getImagePipeline()
}
