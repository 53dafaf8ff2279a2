/*
 * Each createNativeModules call builds a new WDTransferManagerModule bound to the
 * ReactApplicationContext it is given, which is how JavaScript reaches the module.
 */
package com.selrovik.solreno;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the "WDTransferManager" module (backup and manual upload); it adds no views.
 */
public class WDTransferManagerPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The type witness types the singleton list as List<NativeModule>, matching the return type.
    return Collections.<NativeModule>singletonList(new WDTransferManagerModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
