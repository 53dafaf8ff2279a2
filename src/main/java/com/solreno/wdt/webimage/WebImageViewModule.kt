/*
 * React Native module named "WebImageView" that manages image caches. clearDiskCache wipes Glide's
 * disk cache and ImageEtagCache on an IO coroutine, while the ETag cache is loaded from the
 * context on host resume and saved on host pause.
 */
package com.solreno.wdt.webimage

import com.bumptech.glide.Glide
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebImageViewModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  LifecycleEventListener {
  init {
    context.addLifecycleEventListener(this)
  }

  @ReactMethod
  fun clearDiskCache() {
    // Glide requires clearDiskCache to run off the main thread, so the work is launched on
    // Dispatchers.IO.
    CoroutineScope(Dispatchers.IO).launch {
      Glide.get(context).clearDiskCache()
      ImageEtagCache.clear()
    }
  }

  override fun getName(): String {
    return "WebImageView"
  }

  override fun onHostResume() {
    ImageEtagCache.load(reactApplicationContext)
  }

  override fun onHostPause() {
    ImageEtagCache.save(reactApplicationContext)
  }

  override fun onHostDestroy() {
  }
}
