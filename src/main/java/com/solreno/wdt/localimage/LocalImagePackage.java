/*
 * Registers the local image feature with React Native: each call builds one fresh
 * LocalImageViewModule bound to the given context, or one fresh LocalImageViewManager, and returns
 * it as the single entry of an immutable list.
 */
package com.solreno.wdt.localimage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.ReactPackage;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * A package that lets us add a custom view to our react app.
 */
public class LocalImagePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new LocalImageViewModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new LocalImageViewManager());
    }
}
