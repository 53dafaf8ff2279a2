/*
 * Supplies React Native with this package's contributions: one PhotoViewManager built from the
 * application context, and no native modules.
 */
package com.solreno.wdt.photoview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PhotoViewPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return emptyList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // Each call builds a new manager bound to the context it is given.
        return listOf(PhotoViewManager(reactContext))
    }
}
