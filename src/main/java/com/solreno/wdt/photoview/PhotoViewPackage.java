/*
 * Registers the photo view with React Native. createViewManagers builds a new PhotoViewManager
 * from the given context on each call and hands it to j_2.b, while createNativeModules passes no
 * module of this package to j_2.f.
 */
package com.solreno.wdt.photoview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public final class PhotoViewPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return kotlin.collections.j_2.f();
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return kotlin.collections.j_2.b(new PhotoViewManager(reactContext));
    }
}
