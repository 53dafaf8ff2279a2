/*
 * Bridges JavaScript calls to the Localytics SDK. Nothing reaches the SDK until setEnabled(true)
 * integrates it and sets mEnabled. Every other method, and the pause and resume callbacks, checks
 * that flag first and otherwise does nothing. The constructor registers the module for host
 * lifecycle events, so pauses and resumes of the current activity are forwarded.
 */
package com.solreno.wdt.localytics;

import android.app.Activity;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.localytics.androidx.Localytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A native Android bridge to the Localytics SDK used in React Native
 */
class RNLocalyticsModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String EVENT_NAME = "eventName";
    private static final String ATTRIBUTES = "attributes";

    /**
     * Becomes true once and stays true for the module's life; opting out goes through the SDK
     * instead.
     */
    private boolean mEnabled = false;

    RNLocalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Without this registration, onHostPause and onHostResume would never be called.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "RNLocalytics";
    }

    @Override
    public void onHostPause() {
        Activity activity = getReactApplicationContext().getCurrentActivity();

        if (activity != null && mEnabled) {
            Localytics.onActivityPaused(activity);
        }
    }

    @Override
    public void onHostResume() {
        Activity activity = getReactApplicationContext().getCurrentActivity();

        if (activity != null && mEnabled) {
            Localytics.onActivityResumed(activity);
        }
    }

    @Override
    public void onHostDestroy() {
        // noop
    }

    @ReactMethod
    public void setCustomDimension(Integer dimension, String value) {
        if (mEnabled) {
            Localytics.setCustomDimension(dimension, value);
        }
    }

    @ReactMethod
    public void setCustomerId(String customerId) {
        if (mEnabled) {
            Localytics.setCustomerId(customerId);
        }
    }

    @ReactMethod
    public void setEnabled(Boolean enabled) {
        // Initialisation happens only on the first true, and a later false never resets mEnabled.
        // After that, each call passes the negated flag to Localytics.setOptedOut.
        if (enabled && !mEnabled) {
            Localytics.integrate(getReactApplicationContext());
            mEnabled = true;
        }

        if (mEnabled) {
            // Traced: calling setEnabled(false) first does nothing. Then true integrates and calls
            // setOptedOut(false), and a later false calls setOptedOut(true).
            Localytics.setOptedOut(!enabled);
        }
    }

    @ReactMethod
    public void tagEvent(ReadableMap eventAndAttributes) {
        if (mEnabled) {
            // Fails with an exception unless attributes holds a map, so callers must always send
            // one, even if it is empty.
            HashMap<String, Object> attributesMap = Objects.requireNonNull(eventAndAttributes.getMap(ATTRIBUTES)).toHashMap();
            Map<String, String> attributes = new HashMap<>();

            for (String key:attributesMap.keySet()) {
                // Every value becomes a string through String.valueOf. A JavaScript number arrives
                // as a Double, so 3 becomes "3.0", and null becomes "null".
                attributes.put(key, String.valueOf(attributesMap.get(key)));
            }

            Localytics.tagEvent(eventAndAttributes.getString(EVENT_NAME), attributes);
        }
    }
}
