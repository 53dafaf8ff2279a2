package com.solreno.wdt.localytics;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.k0_2;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supplies only RNLocalyticsModule, in a new list per call; the view manager list is always the
 * immutable empty list.
 */
public class RNLocalyticsPackage implements k0_2 {
    @Override
    public List<NativeModule> f(ReactApplicationContext reactApplicationContext) {
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new RNLocalyticsModule(reactApplicationContext));

        return modules;
    }

    @Override
    public List<ViewManager> c(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }
}
