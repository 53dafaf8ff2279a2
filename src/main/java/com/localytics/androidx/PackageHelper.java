package com.localytics.androidx;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

/**
 * Static lookups against the package manager for this app's own package. Lookup failures are
 * logged and come back as an empty name, null or false rather than an exception.
 */
class PackageHelper {
    static CharSequence getApplicationName(Context context, Logger logger) {
        // Stays "" if the lookup throws, so callers always get a non-null name.
        CharSequence applicationName = "";
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            applicationName = context.getPackageManager().getApplicationLabel(applicationInfo);
        } catch (Throwable ex) {
            logger.logException(Logger.LogLevel.WARN, "Failed to get application name", ex);
        }

        return applicationName;
    }

    /**
     * type is a set of PackageManager flag bits. Returns null on any failure, so every caller must
     * null-check the result.
     */
    private static PackageInfo getPackageInfo2(final Context context, final int type, final Logger logger) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), type);
        } catch (Throwable ex) {
            logger.logException(Logger.LogLevel.WARN, "Failed to retrieve package info.", ex);
        }

        return packageInfo;
    }

    static boolean hasActivity(final Context context, final String activityName, final Logger logger) {
        // GET_DISABLED_COMPONENTS makes components disabled in the manifest appear in the list.
        // isComponentEnabled then settles whether each one counts.
        final PackageInfo info = getPackageInfo2(context, PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return info != null && matchComponent(context, info.activities, activityName, logger);
    }

    /**
     * Matches the fully qualified class name case-insensitively. The first match alone decides the
     * result, and a null array gives false.
     */
    private static boolean matchComponent(final Context context, final ComponentInfo[] components, final String name, final Logger logger) {
        if (components != null) {
            for (ComponentInfo info : components) {
                if (name.equalsIgnoreCase(info.name)) {
                    return isComponentEnabled(context, info);
                }
            }
        }
        return false;
    }

    /**
     * Checks if there is a component (activity,service or receiver) that extended the given class in the project's manifest file
     *
     * @param context       The context to be used during the verification
     * @param components    An array of components to iterate over
     * @param componentName The name of the parent class that the component should extend
     * @param logger        A logger instance to log any errors
     * @return true if an extension exists, false otherwise
     */
    private static boolean matchAssignableComponent(final Context context, final ComponentInfo[] components, final String componentName, final Logger logger) {
        try {
            // If the parent class cannot be loaded, no component can extend it, so the answer is
            // false.
            final Class<?> componentClass = Class.forName(componentName);
            if (components != null) {
                for (ComponentInfo info : components) {
                    try {
                        final Class<?> subComponentClass = Class.forName(info.name);
                        // The parent class itself does not count if it is listed. Only the first
                        // subclass found is checked for its enabled state.
                        if (componentClass.isAssignableFrom(subComponentClass) && !info.name.equals(componentName)) {
                            return isComponentEnabled(context, info);
                        }
                    } catch (ClassNotFoundException | NoClassDefFoundError e) {
                        // probably from external library, continue to next item
                    }
                }
            }
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }

        return false;
    }

    /**
     * A runtime setting of ENABLED or DISABLED overrides the manifest. Every other state,
     * including unknown future ones, falls back to the manifest's enabled flag.
     */
    private static boolean isComponentEnabled(final Context context, final ComponentInfo info) {
        ComponentName componentName = new ComponentName(context, info.name);
        int componentEnabled = context.getPackageManager().getComponentEnabledSetting(componentName);
        switch (componentEnabled) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                return info.isEnabled();
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                return info.isEnabled();
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                return info.isEnabled();
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            default:
                return info.isEnabled();
        }
    }

    /**
     * True if the permission is either declared by this app or requested in its manifest. Neither
     * says whether it has been granted.
     */
    static boolean hasPermission(final Context context, final String permission, final Logger logger) {
        final PackageInfo info = getPackageInfo2(context, PackageManager.GET_PERMISSIONS, logger);

        if (info != null) {
            if (info.permissions != null) {
                for (PermissionInfo perm : info.permissions) {
                    if (permission.equalsIgnoreCase(perm.name)) {
                        return true;
                    }
                }
            }

            if (info.requestedPermissions != null) {
                for (String perm : info.requestedPermissions) {
                    if (permission.equalsIgnoreCase(perm)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    static boolean hasReceiver(final Context context, final String receiverClassName, final Logger logger) {
        final PackageInfo info = getPackageInfo2(context, PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return info != null && matchComponent(context, info.receivers, receiverClassName, logger);
    }

    /**
     * Check if an application subclasses a broadcast receiver from our SDK
     *
     * @param context           The context to be used during the verification
     * @param superReceiverName Our receiver class that will be extended
     * @return true, if a class extends the given super class, false otherwise
     */
    static boolean hasSubclassReceiver(final Context context, final String superReceiverName, final Logger logger) {
        final PackageInfo info = getPackageInfo2(context, PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return info != null && matchAssignableComponent(context, info.receivers, superReceiverName, logger);
    }

    /**
     * Checks only the manifest request, compared case-insensitively. A runtime grant is not
     * checked.
     */
    static boolean hasRequestedPermission(final Context context, final String permission, final Logger logger) {
        final PackageInfo info = getPackageInfo2(context, PackageManager.GET_PERMISSIONS, logger);

        if (info != null) {
            if (info.requestedPermissions != null) {
                for (String perm : info.requestedPermissions) {
                    if (permission.equalsIgnoreCase(perm)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    static boolean hasService(final Context context, final String serviceClassName, final Logger logger) {
        final PackageInfo info = getPackageInfo2(context, PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return info != null && matchComponent(context, info.services, serviceClassName, logger);
    }

    /**
     * Check if an application subclasses a service from our SDK
     *
     * @param context          The context to be used during the verification
     * @param superServiceName The service class that will be extended
     * @return true, if a class extends the given super class, false otherwise
     */
    static boolean hasSubclassService(final Context context, final String superServiceName, final Logger logger) {
        final PackageInfo info = getPackageInfo2(context, PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return info != null && matchAssignableComponent(context, info.services, superServiceName, logger);
    }

    /**
     * Looks up another package by name. Any failure, including a missing package, is reported as
     * not installed.
     */
    static boolean isPackageInstalled(Context context, String targetPackage) {
        try {
            context.getPackageManager().getPackageInfo(targetPackage, 0);
        } catch (Throwable ex) {
            return false;
        }

        return true;
    }
}
