/*
 * Turns each LogInfo into one JSON line and keeps the lines in an in-memory buffer. Once 100 lines
 * have built up, it writes them to a timestamped file under the app's SumoLogs directory. sendLog
 * is the single entry point and is synchronized, so only one thread at a time touches the shared
 * static buffer, even though AnalyticsUtil calls it from a new thread per event. When a hash salt
 * is stored, the user id, device id and file name are replaced by salted MD5 hex digests before
 * the line is built.
 */
package com.selrovik.mycloud.backgroundjob.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.selrovik.mycloud.backgroundjob.model.BackupSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import timber.log.Timber;

public class MyCloudAnalytics {

    /**
     * No zone offset is written, so timestamps show local wall-clock time in the device's default
     * time zone.
     */
    private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String LOG_DIR_NAME = "SumoLogs";
    private static final String LOG_FILE_EXTENSION = ".log";
    private static final int MAX_LOGS_COUNT = 100;
    /**
     * This buffer is shared by all threads and is only read or changed inside the synchronized
     * sendLog path, which includes saveLogs.
     */
    private static final List<String> mLogs = new ArrayList<>();

    public static final String ENABLE_AUTO_UPLOAD = "ANDROID_A: UPLOAD_ENABLED";
    private static final String ANALYTIC_ENABLED = "UPLOAD_ENABLED";
    public static final String ENABLE_CELLULAR = "ANDROID_A: CELLULAR_ENABLED";
    private static final String ANALYTIC_CELLULAR = "CELLULAR_ENABLED";
    public static final String FATAL = "ANDROID_A: FATAL";
    public static final String ERROR = "ANDROID_A: ERROR";
    public static final String ANALYTIC_AUTO_PREFIX = "ANDROID_A: ";
    public static final String ANALYTIC_MANUAL_PREFIX = "ANDROID_M: ";
    public static final String ANALYTIC_RESTART = "UPLOAD_RESTART";
    public static final String ANALYTIC_START = "UPLOAD_START";
    public static final String ANALYTIC_NETWORK_SEARCHING = "NETWORK_SEARCHING";
    public static final String ANALYTIC_ADD_JOBS_COMPLETE = "ADD_JOBS_COMPLETE";
    public static final String ANALYTIC_END = "UPLOAD_END";
    public static final String ANALYTIC_STATUS_ERROR = "ERROR";
    private static final String ANALYTIC_STATUS_FATAL = "FATAL";
    public static final String ANALYTIC_FILE_UPLOAD_START = "FILE_UPLOAD_START";
    public static final String ANALYTIC_FILE_UPLOAD_END = "FILE_UPLOAD_COMPLETE";

    /**
     * The flush runs before the add. With a limit of 100, the 101st event first writes entries 1
     * to 100 to a file and then starts the fresh buffer. Until the limit is reached, entries exist
     * only in memory.
     */
    static synchronized void sendLog(LogInfo logInfo, Context context) {
        String appData = buildUniformSumoLog(logInfo, context);
        Timber.d(appData);
        if (mLogs.size() == MAX_LOGS_COUNT) {
            saveLogs(context);
        }
        mLogs.add(appData);
    }

    /**
     * Keys are added in order inside one try block. If any step throws, for example on a null
     * device info or file info, the error is logged and the JSON built so far is returned without
     * its later sections.
     */
    private static String buildUniformSumoLog(LogInfo logInfo, Context context) {
        JSONObject logObject = new JSONObject();
        String hashSalt = BackupSettings.getPipHashSalt(context);
        try {
            if (logInfo.getNasType() != null) {
                logObject.put("NASType", logInfo.getNasType().ordinal());
            }
            logObject.put("timestamp", getISOTimeStamp());
            logObject.put("userId", hashIfRequired(logInfo.getUserId(), hashSalt));
            logObject.put("msgid", logInfo.getOperation());
            logObject.put("message", logInfo.getDetail());
            logObject.put("corid", logInfo.getCorId());
            logObject.put("session", logInfo.getSessionId());

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("id", hashIfRequired(logInfo.getDeviceInfoObject().getId(), hashSalt));
            deviceInfo.put("model", logInfo.getDeviceInfoObject().getModel());
            deviceInfo.put("os", logInfo.getDeviceInfoObject().getOs());
            deviceInfo.put("manufacturer", logInfo.getDeviceInfoObject().getManufacturer());
            deviceInfo.put("systemVersion", logInfo.getDeviceInfoObject().getSystemVersion());
            logObject.put("device", deviceInfo);

            JSONObject appInfo = new JSONObject();
            appInfo.put("version", logInfo.getDeviceInfoObject().getAppVersion());
            appInfo.put("build", logInfo.getDeviceInfoObject().getAppBuild());
            logObject.put("app", appInfo);

            JSONObject appStatus = new JSONObject();
            appStatus.put("authDetailsSet", logInfo.isAuthDetails());
            appStatus.put("cellularDataEnabled", logInfo.isCellularUpload());
            appStatus.put("autoBackupEnabled", logInfo.isAutoBackup());
            logObject.put("appStatus", appStatus);

            JSONObject networkStatus = new JSONObject();
            networkStatus.put("connRoute", logInfo.getRouteType().getName());
            networkStatus.put("connType", logInfo.getNetworkType());
            logObject.put("network", networkStatus);

            JSONObject count = new JSONObject();
            count.put("pending", logInfo.getUploadPending());
            count.put("tasks", logInfo.getUploadTotal());
            logObject.put("counts", count);

            JSONObject fileInfo = new JSONObject();
            // A positive retry count is reduced by one, so 3 is logged as 2 and 1 as 0. Zero and
            // negative values pass through unchanged.
            fileInfo.put("retries", logInfo.getFileInfo().getRetries() > 0
                    ? logInfo.getFileInfo().getRetries() - 1
                    : logInfo.getFileInfo().getRetries());
            fileInfo.put("folder", logInfo.getFileInfo().getParentFolder());
            fileInfo.put("name", hashIfRequired(logInfo.getFileInfo().getFileName(), hashSalt));
            fileInfo.put("type", logInfo.getFileInfo().getFileType());
            fileInfo.put("size", logInfo.getFileInfo().getFileSize());
            logObject.put("file", fileInfo);
        } catch (Exception e) {
            Timber.e("Cannot create sumo logs");
        }
        return logObject.toString();
    }

    /**
     * The value is hashed only when the salt is non-empty; with no salt it is logged as is.
     */
    private static String hashIfRequired(String message, String hashSalt) {
        return !TextUtils.isEmpty(hashSalt) ? md5(message, hashSalt) : message;
    }

    /**
     * The salt is appended to the input before hashing, so the same input gives different digests
     * for different salts.
     */
    private static String md5(String input, String salt) {
        String s = input + salt;
        String hashCode;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(s.getBytes(Charset.forName("US-ASCII")), 0, s.length());
            byte[] magnitude = messageDigest.digest();
            BigInteger bi = new BigInteger(1, magnitude);
            // MD5 gives 16 bytes, so the width is 32 and leading zeros are kept. For example, a
            // digest starting with byte 0x0a prints as 0a rather than a.
            hashCode = String.format("%0" + (magnitude.length << 1) + "x", bi);
        } catch (Exception e) {
            // If the digest cannot be produced, the unsalted String.hashCode of the input is used
            // instead.
            Timber.w("Cannot make MD5 hashing, using standard androd hashcode");
            hashCode = String.valueOf(input.hashCode());
        }
        return hashCode;
    }

    private static String getISOTimeStamp() {
        TimeZone tz = TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    /**
     * If the directory is missing and cannot be created, the method returns before the write and
     * before the buffer is cleared.
     */
    private static void saveLogs(Context context) {
        File logDir = new File(context.getFilesDir(), LOG_DIR_NAME);
        if (!logDir.exists()) {
            try {
                if (!logDir.mkdir()) {
                    Timber.w("Cannot create logs directory: " + logDir.getAbsolutePath());
                    return;
                }
            } catch (SecurityException e) {
                Timber.w("Cannot create logs directory: " + logDir.getAbsolutePath()
                        + ". Reason: " + e.getMessage());
                return;
            }
        }
        // Entries are joined with newlines into a single file, named with the current timestamp
        // plus .log.
        String log = TextUtils.join("\n", mLogs);
        String logFileName = getISOTimeStamp() + LOG_FILE_EXTENSION;
        try {
            FileOutputStream outputStream = new FileOutputStream(new File(logDir, logFileName));
            outputStream.write(log.getBytes());
            outputStream.close();
        } catch (Exception e) {
            Timber.w("Can't save log file. Reason: " + e.getMessage());
        }
        // The buffer is cleared even when the write fails, so a failed write drops those entries.
        mLogs.clear();
    }
}
