/*
 * Value holder pairing an activity class with an app name, an icon resource id and a hash string.
 * It has no setters, so the fields never change after construction. equals, hashCode and toString
 * all cover the same four fields, so two instances built from equal values compare equal and hash
 * alike.
 */
package com.selrovik.keystone.android.upload.model;

import kotlin.jvm.internal.Intrinsics;

public final class AppData {

    private Class<?> activityClass;

    private String appName;

    private int appIcon;

    private String pipHash;

    public AppData(Class<?> activityClass, String appName, int appIcon, String pipHash) {
        // All three object arguments must be non-null, which lets hashCode call hashCode on each
        // field without a null check. The icon is a plain int and needs no check.
        Intrinsics.checkNotNullParameter(activityClass, "activity");
        Intrinsics.checkNotNullParameter(appName, "appName");
        Intrinsics.checkNotNullParameter(pipHash, "pipHash");

        this.activityClass = activityClass;
        this.appName = appName;
        this.appIcon = appIcon;
        this.pipHash = pipHash;
    }

    public final Class<?> getActivityClass() {
        return this.activityClass;
    }


    public final int getAppIcon() {
        return this.appIcon;
    }

    public final String getAppName() {
        return this.appName;
    }

    public final String getPipHash() {
        return this.pipHash;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object instanceof AppData) {
            AppData data = (AppData) object;

            // The icon id is compared with ==, and the other three fields with null-tolerant
            // equality.
            if (Intrinsics.areEqual(this.activityClass, data.activityClass)
                && Intrinsics.areEqual(this.appName, data.appName)
                && this.appIcon == data.appIcon
                && Intrinsics.areEqual(this.pipHash, data.pipHash)
            ) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, so the same values in
        // different fields give different results. For example, field hashes 1, 2, 3 and 4 give
        // ((1*31+2)*31+3)*31+4 = 31810.
        return (((this.activityClass.hashCode() * 31 + this.appName.hashCode()) * 31 + Integer.hashCode(this.appIcon)) * 31) + this.pipHash.hashCode();
    }

    @Override
    public String toString() {
        return "AppData(activity=" + this.activityClass + ", appName=" + this.appName + ", appIcon=" + this.appIcon + ", pipHash=" + this.pipHash + ')';
    }
}
