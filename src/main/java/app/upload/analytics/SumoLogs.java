/*
 * Turns upload report events into JSON lines, picks which fields each message id carries, and
 * posts text to an analytics URL fetched at runtime. init creates the SumoLogs folder and starts a
 * background fetch of the URL. Until that fetch stores a non-empty URL, sendLogDirectly drops its
 * payload and starts another fetch. The hashing salt is read lazily from manifest meta-data on
 * first use and cached once found. log is the entry SumoMessages calls; it hands each formatted
 * report to Analytics.sendLogDirectly.
 */
package app.upload.analytics;

import analytics.Analytics;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs;

import logging.Logger;
import network.HttpConnector;

import java.io.File;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sends analytics messages as JSON text to an endpoint read from the config service, and hashes
 * identifiers with a salt read from app meta-data. All state is static and shared by every caller.
 * The messages go out through the app's Sumo client (Analytics, started with the app), the twin of
 * init and sendLogDirectly here.
 */
public class SumoLogs {

    /**
     * Cached salt. It stays null until a lookup finds a PIP_HASH meta-data value, so a failed or
     * empty lookup is tried again on the next call.
     */
    private static String pipHashSalt;
    /**
     * Empty means not fetched yet, and sendLogDirectly treats empty as a cue to fetch instead of
     * sending. Only fetchAnalyticsUrl replaces it.
     */
    private static String analyticsUrl = "";

    /**
     * Reads the config service URL from settings and GETs it. Only on HTTP 200 does it walk data,
     * then componentMap, then cloud.service.urls to the analytics.client.mobile.url string. Any
     * other status leaves the old value. A missing key or network error throws, is logged, and
     * also leaves it unchanged.
     */
    private static void fetchAnalyticsUrl(Context context) {

        try {
            String configServiceUrl = AutoSettingsPrefs.INSTANCE.getConfigServiceUrl(context);
            // No config service URL is configured, so there is nothing to fetch and analyticsUrl
            // keeps its current value.
            if (configServiceUrl == null || configServiceUrl.isEmpty()) {
                return;
            }

            URLConnection configServerConnection = HttpConnector.INSTANCE.openConnection2(configServiceUrl, "GET", null, null, 60 * 1000, 60 * 1000);
            if (HttpConnector.INSTANCE.getResponseCode2(configServerConnection) == 200) {
                analyticsUrl = HttpConnector.INSTANCE.parseJson(configServerConnection.getInputStream())
                        .getJSONObject("data")
                        .getJSONObject("componentMap")
                        .getJSONObject("cloud.service.urls")
                        .getString("analytics.client.mobile.url");
            }
        } catch (Exception e) {
            Logger.error("sumoLogs " + e.getMessage());
        }
    }

    /**
     * Formats in the device's default zone with US locale digits. The pattern gives millisecond
     * precision, then a space and a numeric offset such as +0530. A value of zero or below means
     * now, so callers may pass 0 for the current time.
     */
    static String formatTimestamp(long timestampMillis) {
        TimeZone tz = TimeZone.getDefault();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z", Locale.US);
        dateFormat.setTimeZone(tz);
        return dateFormat.format(timestampMillis > 0 ? new Date(timestampMillis) : new Date());
    }

    /**
     * Returns the cached salt. When nothing is cached and a context is given, it loads the salt
     * from this package's application meta-data. A null metaData bundle throws inside the try and
     * is only logged, so the method then returns null.
     */
    public static String getPipHash(Context context) {
        if (pipHashSalt == null && context != null) {
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                pipHashSalt = bundle.getString("PIP_HASH");
            } catch (Exception e) {
                Logger.error("getPipHashSalt error: " + e.getMessage());
            }
        }
        return pipHashSalt;
    }

    /**
     * The input passes through unchanged when either the salt or the input is null or empty.
     * Otherwise the result is the 32-digit hex MD5 of the input followed by the salt.
     */
    static String hashWithPipHash(Context context, String input) {
        String pipHash = getPipHash(context);
        if(TextUtils.isEmpty(pipHash) || TextUtils.isEmpty(input)) {
            return input;
        }
        return md5Hex(input, pipHash);
    }

    /**
     * The folder is created synchronously before the URL fetch thread starts, and init returns
     * without waiting for the fetch to finish.
     */
    public static void init(Context context) {
        Logger.info("sumoLogs init");

        createLogsDirectory(context);
        startFetchThread(context);
    }

    /**
     * Creates a single folder level under the app files dir. A failure is only logged as a
     * warning, and nothing in this class reads the folder afterwards.
     */
    private static void createLogsDirectory(Context context) {
        File logsDirectory = new File(context.getFilesDir(), "SumoLogs");
        if (!logsDirectory.exists()) {
            try {
                if (!logsDirectory.mkdir()) {
                    Logger.warn("Cannot create logs directory: " + logsDirectory.getAbsolutePath());
                }
            } catch (SecurityException e) {
                Logger.warn("Cannot create logs directory: " + logsDirectory.getAbsolutePath() + ". Reason: " + e.getMessage());
            }
        }
    }

    /**
     * True only when the salt is present and non-empty, the same condition under which
     * hashWithPipHash actually hashes.
     */
    public static boolean hasPipHash(Context context) {
        String pipHash = getPipHash(context);
        return !TextUtils.isEmpty(pipHash);
    }

    /**
     * Hashes input plus salt as US-ASCII bytes. BigInteger(1, ...) keeps the value non-negative,
     * so no minus sign appears. The format width is twice the digest length, so a 16-byte MD5
     * prints as exactly 32 lowercase hex digits with leading zeros kept.
     */
    private static String md5Hex(String input, String pipHashSalt) {
        String message = input + pipHashSalt;
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(message.getBytes(StandardCharsets.US_ASCII), 0, message.length());
            byte[] digest = instance.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            String hex = String.format("%0" + (digest.length << 1) + "x", bigInt);
            return hex;
        } catch (Exception e) {
            // On any failure the result falls back to the input's decimal hashCode, which leaves
            // out the salt.
            Logger.warn("Cannot make MD5 hashing, using standard androd hashcode");
            return String.valueOf(input.hashCode());
        }
    }

    /**
     * Synchronized on the class, so concurrent callers format and send one report at a time. The
     * switch matches the full id, prefix included, and any id not listed falls to withFullFields.
     * The A and M variants of FILE_UPLOAD_COMPLETE land in different groups: light fields for A,
     * network fields for M.
     */
    synchronized static void log(ReportEvent uploadJob, Context context) {
        ReportFormatter formatter = new ReportFormatter();
        switch (uploadJob.getMsgId()) {
            // sent here with extra fields, then once more below with the unconfigured formatter
            case "ANDROID_A: FILE_UPLOAD_ERROR":
            case "ANDROID_M: FILE_UPLOAD_ERROR":
            case "ANDROID_M: ERROR":
                String val = new ReportFormatter().withExtraFields().format(uploadJob, context);
                Logger.info(val);
                Analytics.INSTANCE.sendLogDirectly(context, val);
                break;

            case "ANDROID_A: RCT_LOGIN":
            case "ANDROID_A: RCT_LOGOUT":
            case "ANDROID_A: RCT_SET_AUTOBACKUP_DEVICE_ID":
            case "ANDROID_M: RCT_SET_MANUAL_UPLOAD_DEVICE_ID":
            case "ANDROID_A: RCT_TOGGLE_CAMERA_ROLL_BACKUP":
            case "ANDROID_A: RCT_TOGGLE_SUMO_LOG_ENABLED":
            case "ANDROID_A: RCT_TOGGLE_USE_CELLULAR_DATA_FOR_BACKUP":
                formatter.withFileFields();
                break;

            case "ANDROID_A: FILE_CREATED":
            case "ANDROID_M: FILE_CREATED":
            case "ANDROID_A: FILE_UPLOAD_COMPLETE":
                formatter.withLightFields();
                break;

            case "ANDROID_M: UPLOAD_END":
                formatter.withPhoneFields();
                break;

            case "ANDROID_A: NETWORK_SEARCHING":
                formatter.withResponseFields();
                break;

            case "ANDROID_M: MANUAL_UPLOAD_CANCELED_BY_USER":
                formatter.withMessageOnly();
                break;

            case "ANDROID_A: FILE_UPLOAD_RESUMABLE":
            case "ANDROID_M: FILE_UPLOAD_RESUMABLE":
            case "ANDROID_M: RCT_UPLOAD_FILES":
            case "ANDROID_A: FILE_UPLOAD_START":
            case "ANDROID_M: FILE_UPLOAD_START":
            case "ANDROID_A: UPLOAD_RESTART":
            case "ANDROID_M: UPLOAD_RESTART":
            case "ANDROID_M: UPLOAD_START":
                formatter.withUploadManagerFields();
                break;

            case "ANDROID_A: ADD_JOBS_COMPLETE":
            case "ANDROID_A: EXISTING_FILES_LOAD_COMPLETE":
            case "ANDROID_A: FILE_UPLOAD_PREPARED":
            case "ANDROID_M: FILE_UPLOAD_PREPARED":
            case "ANDROID_M: UPLOAD_TASK_COMPLETE":
            case "ANDROID_M: UPLOAD_TASK_START":
            case "ANDROID_A: SCAN_FILES_COMPLETE":
            case "ANDROID_A: SCAN_FOLDERS_COMPLETE":
            case "ANDROID_A: UPLOAD_TASK_ADD":
            case "ANDROID_A: UPLOAD_TASK_COMPLETE":
            case "ANDROID_A: UPLOAD_TASK_START":
            case "ANDROID_M: FILE_UPLOAD_COMPLETE":
                formatter.withNetworkFields();
                break;

            case "ANDROID_A: AUTH_TOKEN_REFRESH_COMPLETE":
            case "ANDROID_M: AUTH_TOKEN_REFRESH_COMPLETE":
            case "ANDROID_A: AUTH_TOKEN_REFRESH_START":
            case "ANDROID_M: AUTH_TOKEN_REFRESH_START":
                formatter.withDefaults();
                break;

            case "ANDROID_A: AUTO_BACKUP_RESET":
            case "ANDROID_A: AUTO_BACKUP_START":
                formatter.withDeviceFields();
                break;

            default:
                formatter.withFullFields();
                break;
        }
        // Every path reaches this send, including the extra-fields group, using the formatter as
        // the switch configured it.
        String val = formatter.format(uploadJob, context);
        Logger.info(val);
        Analytics.INSTANCE.sendLogDirectly(context, val);
    }

    /**
     * Posts one payload to the fetched URL and only logs the response code. While analyticsUrl is
     * empty the payload is dropped, not queued, and each such call starts another fetch thread.
     */
    static void sendLogDirectly(Context context, String uploadJob) {
        try {
            if (analyticsUrl.isEmpty()) {
                startFetchThread(context);
                return;
            }

            URLConnection customServerConnection = HttpConnector.INSTANCE.openConnection2(analyticsUrl, "POST", null, null, 60 * 1000, 60 * 1000);
            int responseCode = HttpConnector.INSTANCE.writeBody(customServerConnection, uploadJob);
            Logger.info("sumoLogs sendLogDirectly " + responseCode + " " + uploadJob);
        } catch (Exception e) {
            Logger.error("sumoLogs " + e.getMessage());
        }
    }

    /**
     * Each call starts a fresh thread that runs one fetch and then ends.
     */
    private static void startFetchThread(Context context) {
        new Thread(() -> runFetch(context)).start();
    }

    private static void runFetch(Context context) {
        fetchAnalyticsUrl(context);
    }
}
