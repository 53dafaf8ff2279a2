/*
 * Collects app, phone, network, queue and count details into JSON envelopes for upload analytics.
 * Event senders check the context and the sumo-log setting, fill a ReportEvent and pass it to
 * SumoLogs.log, which chooses the fields. Transfer error and statistic senders instead get pending
 * data from UploadStatsReporter and post a complete envelope through Analytics. A boolean picks
 * either the auto-backup side (AutoBackupService2, "ANDROID_A: ") or the manual side
 * (ManualUploadManager2, "ANDROID_M: ") for queue counts, route and id prefix. Identifiers written
 * directly into envelopes here go through SumoLogs.hashWithPipHash.
 */
package app.upload.analytics;

import analytics.Analytics;
import app.autobackup.AutoBackupService2;
import app.autobackup.ManualUploadManager2;
import app.autobackup.UploadQueue;
import app.camera.Pair2;
import app.camera.ProjectTypeHelper;
import app.camera.StorageUtils2;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import auth.token.TokenStore;

import com.selrovik.keystone.android.upload.analytics.SumoLogicMessage;
import com.selrovik.keystone.android.upload.analytics.UploadEvent;
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs;
import com.selrovik.keystone.android.upload.model.UploadItem;
import com.selrovik.keystone.android.upload.upload.connection.ConnectionPreferences;
import com.selrovik.keystone.android.upload.upload.connection.RouteType;
import com.selrovik.keystone.android.upload.upload.enums.BatteryLevel;
import com.selrovik.keystone.android.upload.upload.enums.DeviceType;
import com.selrovik.keystone.android.upload.upload.enums.NetworkRate;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import upload2.UploadRouteManager;

/**
 * Builds the JSON analytics payloads and hands them to SumoLogs, or sends them through the app's
 * Sumo client (Analytics, started with the app) when they are ready. Message ids start with
 * "ANDROID_A: " on the auto-backup/trashed side and "ANDROID_M: " otherwise. SumoLogs.log selects
 * fields by the full id string.
 */
public class SumoMessages {

    /**
     * Always reports for the auto-backup side. Unlike the other public senders, it checks neither
     * for a null context nor the sumo-log setting. The retry count of 0 has no effect, because the
     * auto-backup branch of getPendingAndTaskCounts ignores it.
     */
    public static void sendAutoBackupPrepared(Context context, JSONObject fileUploadInfo, String sessionId, String deviceId) {
        JSONObject message = new JSONObject();
        Pair2<Integer, Integer> pending = getPendingAndTaskCounts(context, true, 0);
        String msgId = "ANDROID_A: " + SumoLogicMessage.AUTOBACKUP_PREPARING_COMPLETED;
        ConnectionPreferences cloudConnection = UploadRouteManager.Companion.getInstance(context).connectionFor(true);
        RouteType routeType = cloudConnection.getRouteType();
        try {
            message.put("timestamp", SumoLogs.formatTimestamp(System.currentTimeMillis()))
                .put("msgid", msgId)
                .put("userId", SumoLogs.hashWithPipHash(context, AutoSettingsPrefs.INSTANCE.getUserId(context)))
                .put("session", sessionId)
                .put("phone", buildPhoneInfo(context, collectSystemInfo(context)))
                .put("app", buildAppInfo(collectSystemInfo(context), context))
                .put("network", buildNetworkInfo(routeType, getNetworkType(context)))
                .put("uploadManager", buildUploadManagerInfo(true, context))
                .put("counts", buildCounts(pending.getFirst(), pending.getSecond()))
                .put("device", buildDeviceInfo(context, deviceId))
                .put("message", fileUploadInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put fails, the later keys are missing, but the partial envelope is still sent.
        Analytics.INSTANCE.sendLogDirectly(context, message.toString());
    }

    /**
     * Copies queue counts into the event. Pending uploads become fileCount, and the second value
     * becomes totalFileSize, which buildCountsFromLog later reports as tasks. On the manual side
     * that second value is the event's retryCount.
     */
    private static void fillCounts(Context context, ReportEvent uploadJob) {
        Pair2<Integer, Integer> pending = getPendingAndTaskCounts(context, uploadJob.isPhotoUpload(), uploadJob.getRetryCount());
        uploadJob.setFileCount(pending.getFirst());
        uploadJob.setTotalFileSize(pending.getSecond());
    }

    /**
     * Records the event with UploadStatsReporter and sends only when that call returns a details
     * array; null means nothing is ready to flush yet.
     */
    public static void sendTransferErrors(Context context, UploadItem params, UploadEvent event) {
        if (context == null || !AutoSettingsPrefs.INSTANCE.getSumologEnabled(context)) {
            return;
        }
        JSONArray details = UploadStatsReporter.recordEventAndFlushDetails(context, params, event);
        if (details != null) {
            Analytics.INSTANCE.sendLogDirectly(context, buildTransferErrorsMessage(context, params, details));
        }
    }

    /**
     * Same flow as sendTransferErrors, except the reporter returns a summary object and the
     * envelope carries the TRANSFER_STATISTIC id.
     */
    public static void sendTransferStatistic(Context context, UploadItem params, UploadEvent event) {
        if (context == null || !AutoSettingsPrefs.INSTANCE.getSumologEnabled(context)) {
            return;
        }
        JSONObject summary = UploadStatsReporter.recordEventAndBuildReport(context, params, event);
        if (summary != null) {
            Analytics.INSTANCE.sendLogDirectly(context, buildTransferStatisticMessage(context, params, summary));
        }
    }

    /**
     * isTrashed selects the auto-backup side for the id prefix, route and counts. On the manual
     * side the tasks count is getMaxRetries: for example, 7 pending and maxRetries 3 give counts
     * with pending 7 and tasks 3.
     */
    private static String buildTransferErrorsMessage(Context context, UploadItem params, JSONArray details) {
        JSONObject envelope = new JSONObject();
        Pair2<Integer, Integer> counts = getPendingAndTaskCounts(context, params.isTrashed(), params.getMaxRetries());
        ConnectionPreferences cloudConnection = UploadRouteManager.Companion
            .getInstance(context).connectionFor(params.isTrashed());
        RouteType routeType = cloudConnection.getRouteType();
        String prefix = params.isTrashed() ? "ANDROID_A: " : "ANDROID_M: ";
        String msgId = prefix + SumoLogicMessage.TRANSFER_ERRORS;
        try {
            envelope.put("timestamp", SumoLogs.formatTimestamp(System.currentTimeMillis()))
                .put("msgid", msgId)
                .put("userId", SumoLogs.hashWithPipHash(context, AutoSettingsPrefs.INSTANCE.getUserId(context)))
                .put("session", params.getSessionId())
                .put("phone", buildPhoneInfo(context, collectSystemInfo(context)))
                .put("app", buildAppInfo(collectSystemInfo(context), context))
                .put("network", buildNetworkInfo(routeType, getNetworkType(context)))
                .put("uploadManager", buildUploadManagerInfo(params.isTrashed(), context))
                .put("counts", buildCounts(counts.getFirst(), counts.getSecond()))
                .put("device", buildDeviceInfo(context, params.getDeviceId()))
                .put("message", details);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return envelope.toString();
    }

    /**
     * Same envelope layout as buildTransferErrorsMessage; only the id suffix and the message value
     * differ.
     */
    private static String buildTransferStatisticMessage(Context context, UploadItem params, JSONObject summary) {
        JSONObject envelope = new JSONObject();
        Pair2<Integer, Integer> counts = getPendingAndTaskCounts(context, params.isTrashed(), params.getMaxRetries());
        ConnectionPreferences cloudConnection = UploadRouteManager.Companion
            .getInstance(context).connectionFor(params.isTrashed());
        RouteType routeType = cloudConnection.getRouteType();
        String prefix = params.isTrashed() ? "ANDROID_A: " : "ANDROID_M: ";
        String msgId = prefix + SumoLogicMessage.TRANSFER_STATISTIC;
        try {
            envelope.put("timestamp", SumoLogs.formatTimestamp(System.currentTimeMillis()))
                .put("msgid", msgId)
                .put("userId", SumoLogs.hashWithPipHash(context, AutoSettingsPrefs.INSTANCE.getUserId(context)))
                .put("session", params.getSessionId())
                .put("phone", buildPhoneInfo(context, collectSystemInfo(context)))
                .put("app", buildAppInfo(collectSystemInfo(context), context))
                .put("network", buildNetworkInfo(routeType, getNetworkType(context)))
                .put("uploadManager", buildUploadManagerInfo(params.isTrashed(), context))
                .put("counts", buildCounts(counts.getFirst(), counts.getSecond()))
                .put("device", buildDeviceInfo(context, params.getDeviceId()))
                .put("message", summary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return envelope.toString();
    }

    /**
     * Flushes both stores for one side: trashed items read the video summary and details, other
     * items the image ones. The statistic goes out first, then the errors, each only when its
     * flush returned something.
     */
    public static void sendUploadSummary(Context context, UploadItem params) {
        if (context == null || !AutoSettingsPrefs.INSTANCE.getSumologEnabled(context)) {
            return;
        }
        JSONObject summary = params.isTrashed()
            ? UploadStatsReporter.flushVideoSummary(context)
            : UploadStatsReporter.flushImageSummary(context);
        if (summary != null) {
            Analytics.INSTANCE.sendLogDirectly(context, buildTransferStatisticMessage(context, params, summary));
        }
        JSONArray details = params.isTrashed()
            ? UploadStatsReporter.flushVideoDetails(context)
            : UploadStatsReporter.flushImageDetails(context);
        if (details != null) {
            Analytics.INSTANCE.sendLogDirectly(context, buildTransferErrorsMessage(context, params, details));
        }
    }

    /**
     * Key names differ from the event getters. authDetailsSet carries isOnWifi, which the senders
     * below fill with whether a refresh token is stored. cellularDataEnabled carries isRetry,
     * filled from the cellular setting. autoBackupEnabled carries isNasEnabled, filled from the
     * backup setting.
     */
    static JSONObject buildAppStatus(ReportEvent uploadJob) {
        JSONObject appStatus = new JSONObject();
        try {
            appStatus.put("authDetailsSet", uploadJob.isOnWifi());
            appStatus.put("cellularDataEnabled", uploadJob.isRetry());
            appStatus.put("autoBackupEnabled", uploadJob.isNasEnabled());
        } catch (Exception ex) {
            Logger.error("Cannot create App Status sumo object");
        }
        return appStatus;
    }

    /**
     * Version and build come from the snapshot, while type is looked up live on each call.
     */
    static JSONObject buildAppInfo(SystemInfo systemInfo, Context context) {
        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put("version", systemInfo.getAppVersion());
            appInfo.put("build", systemInfo.getAppBuild());
            appInfo.put("type", ProjectTypeHelper.INSTANCE.getProjectType(context));
        } catch (Exception ex) {
            Logger.error("Cannot create App Info sumo object");
        }
        return appInfo;
    }

    private static JSONObject buildCounts(int pending, int taskCount) {
        JSONObject counts = new JSONObject();
        try {
            counts.put("pending", pending);
            counts.put("tasks", taskCount);
        } catch (Exception ex) {
            Logger.error("Cannot create Counts sumo object");
        }
        return counts;
    }

    /**
     * The device id is hashed before it is stored; with no salt it goes in as given.
     */
    static JSONObject buildDeviceInfo(Context context, String deviceId) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("id", SumoLogs.hashWithPipHash(context, deviceId));
        } catch (Exception ex) {
            Logger.error("Cannot create DeviceInfo sumo object");
        }
        return deviceInfo;
    }

    /**
     * Fills keys from the ConnectionInfo that sendEvent loads from the upload item. retries comes
     * from priority, folder from the target folder id, name from the hashed file URI, type from
     * the MIME type and size from the file size. A positive retries value drops by one, so
     * priority 3 gives 2 while 0 stays 0. A null ConnectionInfo leaves the object empty.
     */
    static JSONObject buildFileInfo(Context context, ReportEvent uploadJob) {
        JSONObject file = new JSONObject();
        try {
            ConnectionInfo connectionInfo = uploadJob.getConnectionInfo();
            if (connectionInfo != null) {
                file.put("retries", connectionInfo.getSignalLevel() > 0 ? connectionInfo.getSignalLevel() - 1 : connectionInfo.getSignalLevel());
                file.put("folder", connectionInfo.getCarrier());
                file.put("name", SumoLogs.hashWithPipHash(context, connectionInfo.getSsid()));
                file.put("type", connectionInfo.getIpAddress());
                file.put("size", connectionInfo.getBytes());
            }
        } catch (Exception ex) {
            Logger.error("Cannot create File sumo object");
        }
        return file;
    }

    /**
     * connRoute is left out entirely for NO_ROUTE. connType is written whenever the try block gets
     * that far, possibly as an empty string.
     */
    private static JSONObject buildNetworkInfo(RouteType routeType, String connType) {
        JSONObject networkInfo = new JSONObject();
        try {
            if (routeType != RouteType.NO_ROUTE) {
                networkInfo.put("connRoute", routeType.getTitle());
            }
            networkInfo.put("connType", connType);
        } catch (Exception ex) {
            Logger.error("Cannot create Network sumo object");
        }
        return networkInfo;
    }

    /**
     * Both name and id are salted hashes when a salt exists. Memory and battery are the
     * preformatted strings from collectSystemInfo.
     */
    static JSONObject buildPhoneInfo(Context context, SystemInfo systemInfo) {
        JSONObject phone = new JSONObject();
        try {
            phone.put("os", systemInfo.getOs());
            phone.put("model", systemInfo.getModel());
            phone.put("manufacturer", systemInfo.getManufacturer());
            phone.put("name", getDeviceName(context));
            phone.put("id", SumoLogs.hashWithPipHash(context, systemInfo.getDeviceId()));
            phone.put("systemVersion", systemInfo.getSystemVersion());
            phone.put("memory", systemInfo.getMemory());
            phone.put("battery", systemInfo.getBattery());
        } catch (Exception ex) {
            Logger.error("Cannot create Phone sumo object");
        }
        return phone;
    }

    /**
     * isPhotoUpload picks the auto-backup or manual queue for the rate and chunk size. The battery
     * percent becomes a fraction, so 45 gives 0.45. isNotLowPowerMode is false when the percent is
     * at or below BatteryLevel.CRITICAL. If the queue lookup throws, none of the keys are written.
     */
    static JSONObject buildUploadManagerInfo(boolean isPhotoUpload, Context context) {
        JSONObject upload = new JSONObject();
        try {
            UploadQueue service = (UploadQueue) (isPhotoUpload
                ? AutoBackupService2.Companion
                : ManualUploadManager2.Companion).getInstance(context);

            NetworkRate networkRate = service.getTracker().getRate();
            Pair2<Boolean, Integer> bs = StorageUtils2.getBatteryStatus(context);

            upload.put("aNetworkRate", networkRate.getNetworkRate());
            upload.put("aChunkSize", networkRate.getChunkSize());
            upload.put("isNotLowPowerMode", bs.getSecond() > BatteryLevel.CRITICAL.getLevel());
            upload.put("batteryLevel", (double)bs.getSecond() / 100.0);
            upload.put("isPowerPlugged", bs.getFirst());
        } catch (Exception ex) {
            Logger.error("Cannot create Upload Manager sumo object");
        }
        return upload;
    }

    /**
     * Reports only the active network. WIFI wins when both transports are present, then Cellular.
     * No manager, no active network, another transport or a missing permission all give an empty
     * string.
     */
    private static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "";
        }

        Network network = cm.getActiveNetwork();
        if (network == null) {
            return "";
        }

        try {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "WIFI";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "Cellular";
                }
            }
        } catch (SecurityException e) {
            // no permission to read the network state; report an unknown type
        }

        return "";
    }

    /**
     * Returns pending uploads first and a second value after it. The manual side counts uploads
     * for the manual-upload device id and echoes retryCount as the second value. The auto-backup
     * side counts uploads for the auto-backup device id and uses getImagesTotal, ignoring
     * retryCount.
     */
    private static Pair2<Integer, Integer> getPendingAndTaskCounts(Context context, boolean isPhotoUpload, int retryCount) {
        if (!isPhotoUpload) {
            ManualUploadManager2 service = ManualUploadManager2.Companion.getInstance(context);
            String deviceId = AutoSettingsPrefs.INSTANCE.getManualUploadDeviceId(context);
            int pendingJobsCount = service.getUploadCount(deviceId);
            return new Pair2<>(pendingJobsCount, retryCount);
        } else {
            AutoBackupService2 service = AutoBackupService2.Companion.getInstance(context);
            String deviceId = AutoSettingsPrefs.INSTANCE.getAutobackupDeviceId(context);
            int pendingJobsCount = service.getUploadCount(deviceId);
            int taskCount = service.getImagesTotal();
            return new Pair2<>(pendingJobsCount, taskCount);
        }
    }

    /**
     * Builds a fresh snapshot on each call, so envelopes that call it twice read settings, memory
     * and battery twice.
     */
    private static SystemInfo collectSystemInfo(Context context) {
        return new SystemInfo()
            .setAppBuild(AutoSettingsPrefs.INSTANCE.getAppBuildNumber(context))
            .setAppVersion(AutoSettingsPrefs.INSTANCE.getAppVersionNumber(context))
            .setSystemVersion(AutoSettingsPrefs.INSTANCE.getSystemVersion(context))
            .setManufacturer(AutoSettingsPrefs.INSTANCE.getManufacturer(context))
            .setOs(AutoSettingsPrefs.INSTANCE.getDeviceOs(context))
            .setDeviceId(AutoSettingsPrefs.INSTANCE.getDeviceIdentifier(context))
            .setModel(AutoSettingsPrefs.INSTANCE.getDeviceModel(context))
            .setMemory(getMemoryText(context))
            .setBattery(formatBatteryStatus(StorageUtils2.getBatteryStatus(context)));
    }

    /**
     * Sizes are whole MB, and the percent is rounded but kept as a float. For example, 4096 MB
     * total with 1024 MB available gives "free 1024MB(25.0%) of 4096MB". Without an
     * ActivityManager the text is empty.
     */
    private static String getMemoryText(Context context) {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return "";
        }
        activityManager.getMemoryInfo(memInfo);
        float pr = Math.round(memInfo.availMem * 100.0 / memInfo.totalMem);
        long total = (long) memInfo.totalMem / (1024 * 1024);
        long free = (long) memInfo.availMem / (1024 * 1024);
        return "free " + free + "MB(" + pr + "%) of " + total + "MB";
    }

    /**
     * Hashes the user-set device name. Only when that name is empty or missing does the result
     * fall back to manufacturer and model, which are sent unhashed.
     */
    private static String getDeviceName(Context context) {
        String deviceName = SumoLogs.hashWithPipHash(context, Settings.Secure.getString(context.getContentResolver(), "device_name"));
        return TextUtils.isEmpty(deviceName) ? Build.MANUFACTURER + " " + Build.MODEL : deviceName;
    }

    /**
     * No event is sent without a user id. File details are attached only when getFileSize is
     * non-zero; otherwise the file object is sent empty.
     */
    public static void sendEvent(Context context, String msgId, String message, UploadItem uploadParams) {
        if (context == null || !AutoSettingsPrefs.INSTANCE.getSumologEnabled(context)) {
            return;
        }

        // The check uses the hashed value, but hashing keeps empty input empty, so this stops
        // exactly when the stored user id is null or empty. The event itself stores the raw id.
        String userId = SumoLogs.hashWithPipHash(context, AutoSettingsPrefs.INSTANCE.getUserId(context));
        if (userId == null || userId.isEmpty()) {
            return;
        }

        // uploadParams must be non-null. isTrashed picks the route side and is also stored as the
        // photo-upload flag.
        ConnectionPreferences cloudConnection = UploadRouteManager.Companion.getInstance(context)
            .connectionFor(uploadParams.isTrashed());

        ConnectionInfo connectionInfo = null;
        if (uploadParams.getFileSize() != 0) {
            connectionInfo = new ConnectionInfo()
                .setSsid(uploadParams.getFileUri())
                .setBytes(uploadParams.getFileSize())
                .setCarrier(uploadParams.getTargetFolderId())
                .setSignalLevel(uploadParams.getPriority())
                .setIpAddress(uploadParams.getMimeType());
        }

        // Field names cross here: corId becomes sessionId, the item's sessionId becomes
        // sessionToken, maxRetries becomes retryCount, and the item's retryCount becomes
        // uploadStatus.
        ReportEvent uploadJob = new ReportEvent()
            .setUserId(AutoSettingsPrefs.INSTANCE.getUserId(context))
                .setPhotoUpload(uploadParams.isTrashed())
            .setMsgId(msgId)
            .setMessage(message)
            .setOnWifi(!TextUtils.isEmpty(TokenStore.INSTANCE.getRefreshToken(context)))
            .setRouteType(cloudConnection.getRouteType())
            .setRetry(AutoSettingsPrefs.INSTANCE.getEnableCellular(context))
            .setNasEnabled(AutoSettingsPrefs.INSTANCE.getEnableBackup(context))
            .setNetworkName(getNetworkType(context))
            .setConnectionInfo(connectionInfo)
            .setSessionId(uploadParams.getCorId())
            .setSessionToken(uploadParams.getSessionId())
            .setRetryCount(uploadParams.getMaxRetries())
            .setDeviceType(uploadParams.getDeviceType())
            .setDeviceInfo(collectSystemInfo(context))
            .setUploadStatus(uploadParams.getRetryCount())
            .setForeground(AutoSettingsPrefs.INSTANCE.getEnableBackupProgress(context));

        // Must run after setPhotoUpload and setRetryCount, which fillCounts reads, and before log,
        // which formats the counts.
        fillCounts(context, uploadJob);

        SumoLogs.log(uploadJob, context);
    }

    /**
     * Same checks and event layout as sendEvent, but the caller supplies the ConnectionInfo,
     * session values and side directly, and uploadStatus is always 0.
     */
    private static void sendLogEvent(Context context, String msgId, String message,
                                     ConnectionInfo connectionInfo, String sessionId, String sessionToken,
                                     int maxRetries, boolean isPhotoUpload, DeviceType deviceType) {
        if (context == null || !AutoSettingsPrefs.INSTANCE.getSumologEnabled(context)) {
            return;
        }

        String userId = SumoLogs.hashWithPipHash(context, AutoSettingsPrefs.INSTANCE.getUserId(context));
        if (userId == null || userId.isEmpty()) {
            return;
        }

        ConnectionPreferences cloudConnection = UploadRouteManager.Companion.getInstance(context)
            .connectionFor(isPhotoUpload);

        ReportEvent uploadJob = new ReportEvent()
            .setUserId(AutoSettingsPrefs.INSTANCE.getUserId(context))
            .setPhotoUpload(isPhotoUpload)
            .setMsgId(msgId)
            .setMessage(message)
            .setOnWifi(!TextUtils.isEmpty(TokenStore.INSTANCE.getRefreshToken(context)))
            .setRouteType(cloudConnection.getRouteType())
            .setRetry(AutoSettingsPrefs.INSTANCE.getEnableCellular(context))
            .setNasEnabled(AutoSettingsPrefs.INSTANCE.getEnableBackup(context))
            .setNetworkName(getNetworkType(context))
            .setConnectionInfo(connectionInfo)
            .setSessionId(sessionId)
            .setSessionToken(sessionToken)
            .setRetryCount(maxRetries)
            .setDeviceType(deviceType)
            .setUploadStatus(0)
            .setForeground(AutoSettingsPrefs.INSTANCE.getEnableBackupProgress(context))
            .setDeviceInfo(collectSystemInfo(context));

        fillCounts(context, uploadJob);

        SumoLogs.log(uploadJob, context);
    }

    /**
     * Builds the id from the side prefix and the enum constant name. For example, TRANSFER_ERRORS
     * on the manual side gives ANDROID_M: TRANSFER_ERRORS, which SumoLogs.log does not list and so
     * formats with full fields.
     */
    static void sendSumoMessage(Context context, SumoLogicMessage message, String errorMessage, boolean isPhotoUpload) {
        String prefix = isPhotoUpload ? "ANDROID_A: " : "ANDROID_M: ";
        sendEventOfType(context, prefix + message.name(), errorMessage, isPhotoUpload);
    }

    /**
     * name is used as the whole id with no prefix added, so it must already carry one of the
     * prefixes to match a case in SumoLogs.log.
     */
    public static void sendNamedMessage(Context context, String name, String message, boolean isTrashed) {
        sendEventOfType(context, name, message, isTrashed);
    }

    /**
     * Fixed to the auto-backup side, so ids always start with ANDROID_A.
     */
    public static void sendAutoBackupMessage(Context context, SumoLogicMessage message, String errorMessage) {
        sendSumoMessage(context, message, errorMessage, true);
    }

    /**
     * A plugged-in flag of true with a level of 80 gives "80% (charging)".
     */
    private static String formatBatteryStatus(Pair2<Boolean, Integer> batteryStatus) {
        return batteryStatus.getSecond() + "% (" + (batteryStatus.getFirst() ? "charging" : "discharging") + ")";
    }

    /**
     * Maps fileCount to pending and totalFileSize to tasks, matching what fillCounts stored.
     */
    static JSONObject buildCountsFromLog(ReportEvent uploadJob){
        return buildCounts(uploadJob.getFileCount(), uploadJob.getTotalFileSize());
    }

    static JSONObject buildNetworkFromLog(ReportEvent uploadJob){
        return buildNetworkInfo(uploadJob.getRouteType(), uploadJob.getNetworkName());
    }

    /**
     * Passes an empty ConnectionInfo rather than null, so buildFileInfo writes its keys from a
     * ConnectionInfo with no setters called.
     */
    public static void sendTypedEvent(Context context, String msgId, String message, String sessionId, String sessionToken,
                                      int maxRetries, boolean isPhotoUpload, DeviceType deviceType) {
        sendLogEvent(context, msgId, message, new ConnectionInfo(), sessionId, sessionToken, maxRetries, isPhotoUpload, deviceType);
    }

    /**
     * Used for plain messages: empty session values, zero retries and no device type.
     */
    private static void sendEventOfType(Context context, String msgId, String message, boolean isPhotoUpload) {
        sendLogEvent(context, msgId, message, new ConnectionInfo(), "", "", 0, isPhotoUpload, null);
    }
}
