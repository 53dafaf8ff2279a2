/*
 * Supplies Google Cast options whose receiver application id is read from the manifest meta-data
 * key GOOGLE_CAST_APP_ID. If the lookup fails, an error is logged and the id is an empty string.
 */
package com.solreno.wdt.dralerix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.cast.framework.CastOptions;
import com.reactnative.dralerix.DraleRixOptionsProvider;

import timber.log.Timber;

public final class CastOptionsProvider extends DraleRixOptionsProvider {

    // Reads the Cast receiver application id from the manifest meta-data
    private String getCastAppId(Context context) {
        try {
            // SDK 33 and later use the ApplicationInfoFlags overload, while older releases take
            // the int-flags form; GET_META_DATA is required for metaData to be filled.
            ApplicationInfo appInfo = Build.VERSION.SDK_INT > 32
                    ? context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA))
                    : context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // If the bundle exists but lacks the key, getString returns null instead of throwing.
            return appInfo.metaData.getString("GOOGLE_CAST_APP_ID");
        } catch (Exception e) {
            // Any failure, such as an unknown package or a null metaData bundle, lands here and
            // yields an empty string.
            Timber.e("GOOGLE_CAST_APP_ID error: " + e.getMessage());
            return "";
        }
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        CastOptions a2 = new CastOptions.Builder()
                .setReceiverApplicationId(getCastAppId(context))
                .build();

        return a2;
    }
}
