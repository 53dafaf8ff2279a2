/*
 * Each createNativeModules call builds a new ThemeManager on the ReactApplicationContext it is
 * given; the return type lets Java infer the singleton list as List<NativeModule>.
 */
package com.solreno.wdt.theme;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Registers ThemeManager; it supplies no view managers. */
public class ThemeManagerPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new ThemeManager(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
