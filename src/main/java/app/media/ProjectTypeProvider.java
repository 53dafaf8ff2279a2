/*
 * Reads the PROJECT_TYPE entry from the app's manifest metadata and caches it in a static field
 * shared by every caller. A failed lookup or a null context leaves the cache null, so the next
 * call tries again. isGzaProject compares the value with gza ignoring case and returns false while
 * it is null.
 */
package app.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import kotlin.text.StringsKt;

import logging.Logger;

public final class ProjectTypeProvider {
    private static String projectType;
    public static final ProjectTypeProvider INSTANCE = new ProjectTypeProvider();

    private ProjectTypeProvider() {
    }

    public final String getProjectType(Context context) {
        if (projectType == null && context != null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
                projectType = info.metaData.getString("PROJECT_TYPE");
            } catch (Exception e) {
                String msg = "getProjectType error: " + e.getMessage();
                Logger.error(msg);
            }
        }
        return projectType;
    }

    public final boolean isGzaProject(Context context) {
        if (projectType == null) {
            getProjectType(context);
        }
        boolean result = StringsKt.equals("gza", projectType, true);
        return result;
    }
}
