/*
 * Registers one view manager, LocalImageViewManager, and one native module, LocalImageViewModule,
 * bound to the given context. Each call builds new instances in a single-element list.
 */
package com.solreno.wdt.localimage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.ReactPackage;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LocalImageViewPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return CollectionsKt
                .listOf(new LocalImageViewManager());
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return CollectionsKt
                .listOf(new LocalImageViewModule(reactContext));
    }
}
