/*
 * Keeps one AppData in a static field and, on initialize, hands parts of it and an analytics
 * tracker to other singletons. initialize must run before getAppData, which otherwise throws
 * instead of returning null.
 */
package app.data;

import android.content.Context;

import analytics.AnalyticsReporter;
import app.analytics.UploadAnalytics;
import app.tracking.AnalyticsTracker;

import kotlin.jvm.internal.Intrinsics;

import com.selrovik.keystone.android.upload.model.AppData;
import com.selrovik.keystone.android.upload.model.AutoSettingsStore;

public final class AppDataHolder {

    // Set by initialize(); getAppData() throws while it is unset.
    public static AppData appData;
    /**
     * The state lives in the static appData field, not in this instance, so every reference sees
     * the same value.
     */
    public static final AppDataHolder instance = new AppDataHolder();

    private AppDataHolder() {}

    public final AppData getAppData() {
        AppData appDataOrNull = appData;
        if (appDataOrNull != null) {
            return appDataOrNull;
        } else {
            // This call throws, so the null return below is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("appData");
            return null;
        }
    }

    public final void initialize(Context context, AppData appData, AnalyticsTracker analytics) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appData, "appData");
        Intrinsics.checkNotNullParameter(analytics, "analytics");
        // Stores appData before anything else. The pip hash is then saved with the context, and
        // the same tracker goes to both analytics singletons.
        setAppData(appData);
        AutoSettingsStore.INSTANCE.setPipHash(appData.getPipHash(), context);
        UploadAnalytics.INSTANCE.setAnalytics(analytics);
        AnalyticsReporter.INSTANCE.setDelegate(analytics);
    }

    public final void setAppData(AppData instances) {
        Intrinsics.checkNotNullParameter(instances, "<set-?>");
        appData = instances;
    }
}
