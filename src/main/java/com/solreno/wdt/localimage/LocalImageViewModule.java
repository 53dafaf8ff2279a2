/*
 * Native module registered under the same name as the view manager's REACT_CLASS; it exposes no
 * methods beyond its name.
 */
package com.solreno.wdt.localimage;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

class LocalImageViewModule extends ReactContextBaseJavaModule {
    LocalImageViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return LocalImageViewManager.REACT_CLASS;
    }
}
