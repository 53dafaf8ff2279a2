/*
 * Collects upload-related state into a LogInfo record and hands it to MyCloudAnalytics on a
 * background thread. The two shorter entry points fill in defaults and delegate to the full
 * sendAnalyticsLog. That method checks the Sumo logging setting, then on a new thread reads
 * settings, route type, network type, counts and device data, and calls MyCloudAnalytics.sendLog.
 * Both the route store and the count sources depend on whether the event belongs to an auto or a
 * manual upload.
 */
package com.selrovik.mycloud.backgroundjob.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.selrovik.mycloud.backgroundjob.job.BackgroundJobManager;
import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.upload.NasType;
import com.selrovik.mycloud.backgroundjob.upload.UploadStatusStorage;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.AutoBackupRoutePersist;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.ManualUploadRoutePersist;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.connection.RoutePersist;

import timber.log.Timber;

public class AnalyticsUtil {

    /**
     * Nothing happens when context is null or Sumo logging is off in BackupSettings. Otherwise
     * each call starts its own thread, so the caller never waits on settings reads, connectivity
     * queries or the log buffer. Events from concurrent calls may reach the buffer in any order.
     */
    public static void sendAnalyticsLog(final Context context, final String operation, final String details,
                                        final FileInfo fileInfo, final String corId, final String sessionId,
                                        final int sessionCount, final boolean isAuto, final NasType nasType) {
        if (context != null && BackupSettings.isSumoLogEnabled(context)) {
            Thread analyticsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The route type comes from the auto-backup or the manual-upload route store,
                    // whichever matches isAuto.
                    RoutePersist persistStorage;
                    if(isAuto){
                        persistStorage = AutoBackupRoutePersist.getInstance(context);
                    }else{
                        persistStorage = ManualUploadRoutePersist.getInstance(context);
                    }

                    LogInfo log = new LogInfo()
                            .setUserId(BackupSettings.getUserId(context))
                            .setAutoUploadJob(isAuto)
                            .setOperation(operation)
                            .setDetail(details)
                            .setAuthDetails(!TextUtils.isEmpty(BackupSettings.getRefreshToken(context)))
                            .setRouteType(persistStorage.getRouteType())
                            .setCellularUpload(BackupSettings
                                    .isEnableCellularUpload(context))
                            .setAutoBackup(BackupSettings
                                    .isEnableAutoBackup(context))
                            .setNetworkType(getConnectionType(context))
                            .setFileInfo(fileInfo)
                            .setCorId(corId)
                            .setSessionId(sessionId)
                            .setSessionCount(sessionCount)
                            .setNasType(nasType)
                            .setDeviceInfoObject(getDeviceInfoObject(context));
                    // This must run after the builder chain because it reads the isAutoUploadJob
                    // and sessionCount values set above.
                    setCounts(context, log);
                    MyCloudAnalytics.sendLog(log, context);
                }
            });
            analyticsThread.start();
        }
    }

    /**
     * An empty FileInfo is passed instead of null because buildUniformSumoLog reads the file
     * fields without checking for null.
     */
    public static void sendAnalyticsLog(Context context, String operation, String details, String corId, String sessionId,
                                        int sessionCount, boolean isAuto, final NasType nasType) {
        AnalyticsUtil.sendAnalyticsLog(context, operation, details, new FileInfo(),
                corId, sessionId, sessionCount, isAuto, nasType);
    }

    /**
     * For plain messages, the correlation and session ids are empty, the session count is 0 and
     * there is no NAS type. As a result the JSON omits NASType, and a manual event reports 0
     * tasks.
     */
    public static void sendAnalyticsLogMessage(Context context, String operation, String details, boolean isAuto) {
        AnalyticsUtil.sendAnalyticsLog(context, operation, details, "", "",
                0, isAuto, null);
    }

    /**
     * Each mode takes its counts from different sources. Auto jobs take pending from
     * BackgroundJobManager and total from UploadStatusStorage's auto pending count. Manual uploads
     * take pending from UploadStatusStorage's manual count and total from the caller's
     * sessionCount.
     */
    private static void setCounts(Context context, LogInfo log) {
        if (log.isAutoUploadJob()) {
            log.setUploadPending(BackgroundJobManager.getInstance(context).getPendingJobCount())
                    .setUploadTotal(UploadStatusStorage.getAutoUploadPendingJobs());
        } else {
            log.setUploadPending(UploadStatusStorage.getManualUploadPendingJobs())
                    .setUploadTotal(log.getSessionCount());
        }
    }

    private static DeviceInfoObject getDeviceInfoObject(Context context) {
        DeviceInfoObject deviceInfo = new DeviceInfoObject();
        // Stored device values take precedence once BackupSettings reports them as set. Only the
        // stored branch fills the app build, so records read from the live device carry no build.
        if (!BackupSettings.isDeviceInfoSet(context)) {
            // Read info from the running device
            deviceInfo.setAppVersion(getAppVersion(context));
            // On this path, system version and OS both hold Build.VERSION.RELEASE.
            deviceInfo.setSystemVersion(getAndroidOs());
            deviceInfo.setManufacturer(Build.MANUFACTURER);
            deviceInfo.setOs(getAndroidOs());
            deviceInfo.setId(getAndroidUniqueId(context));
            deviceInfo.setModel(Build.MODEL);
        } else {
            // Get stored info
            deviceInfo.setAppBuild(BackupSettings.getAppBuild(context));
            deviceInfo.setAppVersion(BackupSettings.getAppVersion(context));
            deviceInfo.setSystemVersion(BackupSettings.getSystemVersion(context));
            deviceInfo.setManufacturer(BackupSettings.getManufacturer(context));
            deviceInfo.setOs(BackupSettings.getDeviceOs(context));
            deviceInfo.setId(BackupSettings.getDeviceIdentifier(context));
            deviceInfo.setModel(BackupSettings.getDeviceModel(context));
        }
        return deviceInfo;
    }

    /**
     * Returns the package versionName, or an empty string if the package lookup throws.
     */
    private static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception ex) {
            Timber.w("App version cannot be detected");
        }
        return appVersion;
    }

    /**
     * The result is wifi for a connected or connecting Wi-Fi network and cell for any other
     * connected type. It is an empty string when no network is active, and No Network only when
     * the lookup throws.
     */
    private static String getConnectionType(Context context) {
        String type = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            if (isConnected) {
                type = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cell";
            }
        } catch (Exception ex) {
            Timber.w("Network type cannot be detected");
            type = "No Network";
        }
        return type;
    }

    private static String getAndroidOs() {
        return Build.VERSION.RELEASE;
    }

    private static String getAndroidUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
