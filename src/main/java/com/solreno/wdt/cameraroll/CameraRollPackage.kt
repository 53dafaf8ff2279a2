/*
 * Each createNativeModules call builds a new CameraRollManager on the ReactApplicationContext it
 * is given and returns it as the package's only native module.
 */
package com.solreno.wdt.cameraroll

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers CameraRollManager; it supplies no view managers. */
class CameraRollPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(CameraRollManager(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
