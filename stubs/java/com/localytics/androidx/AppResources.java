// Stand-in for the Localytics SDK's app resource helper (the SDK is not served): the app's
// version name, as the in-tree requests send it.
package com.localytics.androidx;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppResources {

    private AppResources() {
    }

    static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
