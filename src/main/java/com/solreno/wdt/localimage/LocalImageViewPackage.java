package com.solreno.wdt.localimage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.k0_2;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

import kotlin.collections.j_2;

/**
 * Registers one view manager and one native module; every call builds fresh instances.
 */
public final class LocalImageViewPackage implements k0_2 {

    @Override
    public List<ViewManager<?, ?>> c(ReactApplicationContext reactContext) {
        return j_2
                .b(new LocalImageViewManager());
    }

    @Override
    public List<NativeModule> f(ReactApplicationContext reactContext) {
        return j_2
                .b(new LocalImageViewModule(reactContext));
    }
}
