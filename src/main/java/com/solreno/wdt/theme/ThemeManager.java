/*
 * Lets JavaScript set the current activity's window background by theme name: "dark" selects the
 * black drawable, while "light" and every other name select the blank one. The change is posted to
 * the UI queue thread, and the activity is looked up when that task runs, so if no activity is
 * attached at that moment nothing changes.
 */
package com.solreno.wdt.theme;

import android.app.Activity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.solreno.wdt.R;

@ReactModule(name = "ThemeManager")
public class ThemeManager extends ReactContextBaseJavaModule {

    public ThemeManager(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "ThemeManager";
    }

    @ReactMethod
    public void switchTheme(String themeName) {
        // A null themeName throws NullPointerException here, since a Java string switch needs a
        // non-null value.
        switch (themeName) {
            case "dark":
                getReactApplicationContext().runOnUiQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getReactApplicationContext().getCurrentActivity();
                        if (activity != null) {
                            activity.getWindow().setBackgroundDrawableResource(R.drawable.black);
                        }
                    }
                });
                break;
            case "light":
            // Unknown names fall through to the light background.
            default:
                getReactApplicationContext().runOnUiQueueThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getReactApplicationContext().getCurrentActivity();
                        if (activity != null) {
                            activity.getWindow().setBackgroundDrawableResource(R.drawable.blank);
                        }
                    }
                });
        }
    }
}
