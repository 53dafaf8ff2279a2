package app.camera

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import logging.Logger

/**
 * Helper class designed to read the PROJECT_TYPE meta-data tag from the Android Manifest
 */
object ProjectTypeHelper {
    private var projectType: String? = null

    /**
     * Get project type from context, if available.
     */
    fun getProjectType(context: Context?): String? {
        // A null result is not cached, so the lookup retries on the next call with a context.
        if (projectType == null && context != null) {
            projectType = try {
                val ai: ApplicationInfo = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                // Missing meta-data makes metaData null, and the catch turns that into null.
                ai.metaData.getString("PROJECT_TYPE")
            } catch (e: Exception) {
                Logger.e("getProjectType error: ${e.message}")
                null
            }
        }
        return projectType
    }

    /**
     * Check if the project type is gza, ignoring case
     */
    fun isGzaProject(context: Context?): Boolean {
        if (projectType == null) {
            getProjectType(context)
        }
        // Returns false when the tag is absent.
        return "gza".equals(projectType, ignoreCase = true)
    }
}
