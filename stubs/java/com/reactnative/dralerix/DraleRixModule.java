// Stand-in for the Cast React Native library's module (npm only, not served). Google Play
// services' Cast runtime cannot run here, so initializeCast only loads the app's Cast options
// from the provider its manifest names, as the Cast framework would at start.
package com.reactnative.dralerix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

public class DraleRixModule {

    private static final String OPTIONS_PROVIDER =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastOptions castOptions;

    public static void initializeCast(Activity activity) {
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            OptionsProvider provider = (OptionsProvider) Class.forName(
                    metaData.getString(OPTIONS_PROVIDER)).getDeclaredConstructor().newInstance();
            castOptions = provider.getCastOptions(activity.getApplicationContext());
        } catch (Exception e) {
            Log.e("DraleRixModule", "Unable to init Cast: " + e.getMessage());
        }
    }
}
