/*
 * Registers the web image feature with React Native. Each call creates one WebImageViewModule
 * bound to the given context and one WebImageViewManager, and returns each in a single-element
 * list.
 */
package com.solreno.wdt.webimage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public final class WebImagePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext){
        return kotlin.collections.CollectionsKt.listOf(new WebImageViewModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return kotlin.collections.CollectionsKt.listOf(new WebImageViewManager());
    }


}
