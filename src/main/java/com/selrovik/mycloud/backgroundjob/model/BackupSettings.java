/*
 * Saves backup switches, account and server values, notification texts and device details as
 * entries in one private SharedPreferences file named AUTO_SETTINGS, through static getter and
 * setter pairs that hold no fields of their own. Setters save with apply(), which updates the
 * in-memory copy at once and writes the file later, so a read in the same process right after a
 * write returns the new value. Each string getter falls back to an empty string and each flag
 * getter to false when the key was never written, so an unset value cannot be told from one stored
 * as empty or false. All accessors but getAutoBackupInterrupted are static synchronized, so calls
 * through them run one at a time on the class lock.
 */
package com.selrovik.mycloud.backgroundjob.model;

import android.content.Context;

public class BackupSettings {

    /**
     * This is the name of the preferences file, not a key. Every accessor opens this same file, so
     * changing the name would leave earlier saved settings unread.
     */
    private static final String AUTO_SETTINGS = "AUTO_SETTINGS";
    /**
     * Each key constant is the stored entry name. Changing a value strands whatever was saved
     * under the old name, which then reads back as the default.
     */
    private static final String ENABLE_CELLULAR = "ENABLE_CELLULAR";
    private static final String ENABLE_BACKUP = "ENABLE_BACKUP";
    private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String CLIENT_ID = "CLIENT_ID";
    private static final String USER_ID = "USER_ID";
    private static final String DEVICE_SERVICE_URL = "DEVICE_SERVICE_URL";
    private static final String AUTH_URL = "AUTH_URL";
    private static final String AUTOBACKUP_DEVICE_ID = "AUTOBACKUP_DEVICE_ID";
    private static final String MANUAL_UPLOAD_DEVICE_ID = "MANUAL_UPLOAD_DEVICE_ID";
    private static final String NOTIFICATION_TITLE_NAME = "NOTIFICATION_TITLE_NAME";
    private static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
    private static final String NOTIFICATION_COMPLETED_TEXT = "NOTIFICATION_COMPLETED_TEXT";
    private static final String NOTIFICATION_FIRST_COMPLETED_TEXT = "NOTIFICATION_FIRST_COMPLETED_TEXT";
    private static final String NOTIFICATION_FIRST_COMPLETED_TITLE = "NOTIFICATION_FIRST_COMPLETED_TITLE";
    private static final String NOTIFICATION_INTERRUPTED_TITLE = "NOTIFICATION_INTERRUPTED_TITLE";
    private static final String NOTIFICATION_INTERRUPTED_TEXT = "NOTIFICATION_INTERRUPTED_TEXT";
    private static final String FIRST_TIME_COMPLETED = "FIRST_TIME_COMPLETED";
    private static final String AUTO_BACKUP_INTERRUPTED = "AUTO_BACKUP_INTERRUPTED";
    /**
     * Key for the value handled by getPipHashSalt and setPipHashSalt. The key and method names
     * differ, so search by this constant when tracing it.
     */
    private static final String PIP_HASH = "PIP_HASH";
    /**
     * Holds a boolean flag, unlike the device string keys that follow, and writing those strings
     * does not change it.
     */
    private static final String DEVICE_INFO = "DEVICE_INFO";
    private static final String DEVICE_MODEL = "DEVICE_MODEL";
    private static final String DEVICE_IDENTIFIER = "DEVICE_IDENTIFIER";
    private static final String DEVICE_OS = "DEVICE_OS";
    private static final String MANUFACTURER = "MANUFACTURER";
    private static final String SYSTEM_VERSION = "SYSTEM_VERSION";
    private static final String APP_VERSION_NUMBER = "APP_VERSION_NUMBER";
    private static final String APP_BUILD_NUMBER = "APP_BUILD_NUMBER";
    private static final String SUMOLOG_ENABLED = "SUMOLOG_ENABLED";


    /**
     * Cellular upload stays off until a caller stores true, because an unset key reads as false.
     */
    public synchronized static boolean isEnableCellularUpload(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getBoolean(ENABLE_CELLULAR, false);
    }


    /**
     * The class lock covers only queuing the edit. apply() returns before the disk write, so a
     * process kill right after may lose the change.
     */
    public synchronized static void setEnableCellularUpload(boolean enableCellularUpload, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putBoolean(ENABLE_CELLULAR, enableCellularUpload).apply();
    }


    /**
     * Auto backup reads as disabled on a fresh install, since the default is false.
     */
    public synchronized static boolean isEnableAutoBackup(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getBoolean(ENABLE_BACKUP, false);
    }


    public synchronized static void setEnableAutoBackup(boolean enableAutoBackup, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putBoolean(ENABLE_BACKUP, enableAutoBackup).apply();
    }


    /**
     * Returns an empty string when nothing is stored, so callers test for emptiness rather than
     * null.
     */
    public synchronized static String getRefreshToken(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(REFRESH_TOKEN, "");
    }


    /**
     * Passing null removes the entry, as putString does with a null value, so getRefreshToken then
     * returns an empty string.
     */
    public synchronized static void setRefreshToken(String accessToken, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(REFRESH_TOKEN, accessToken).apply();
    }

    public synchronized static String getAuthUrl(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(AUTH_URL, "");
    }


    /**
     * Overwrites any earlier URL in memory at once. A null value removes the entry, so getAuthUrl
     * then returns an empty string.
     */
    public synchronized static void setAuthUrl(String accessToken, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(AUTH_URL, accessToken).apply();
    }


    public synchronized static String getClientId(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(CLIENT_ID, "");
    }


    public synchronized static void setClientId(String clientId, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(CLIENT_ID, clientId).apply();
    }


    /**
     * Any string, including an empty one, is stored as given under DEVICE_SERVICE_URL and read
     * back unchanged by getDeviceServiceURL.
     */
    public synchronized static void setDeviceServiceURL(String configURL, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(DEVICE_SERVICE_URL, configURL).apply();
    }


    public synchronized static String getDeviceServiceURL(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(DEVICE_SERVICE_URL, "");
    }


    /**
     * Returns what setUserId last stored, or an empty string before the first call.
     */
    public synchronized static String getUserId(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(USER_ID, "");
    }


    public synchronized static void setUserId(String folderId, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(USER_ID, folderId).apply();
    }


    /**
     * Each notification string is plain text set by the caller, and each getter returns an empty
     * string until its setter has run.
     */
    public synchronized static void setNotificationTitleName(String notificationTitleName, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(NOTIFICATION_TITLE_NAME, notificationTitleName).apply();
    }


    public synchronized static String getNotificationTitleName(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(NOTIFICATION_TITLE_NAME, "");
    }


    /**
     * Stores the text that getNotificationText returns. Storing an empty string reads back the
     * same as never having set it.
     */
    public synchronized static void setNotificationText(String notificationText, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(NOTIFICATION_TEXT, notificationText).apply();
    }


    public synchronized static String getNotificationText(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(NOTIFICATION_TEXT, "");
    }


    public synchronized static void setNotificationCompletedText(String notificationCompletedText, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(NOTIFICATION_COMPLETED_TEXT, notificationCompletedText).apply();
    }


    public synchronized static String getNotificationCompletedText(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(NOTIFICATION_COMPLETED_TEXT, "");
    }


    /**
     * The first-completion title and text use keys separate from the regular completion text, so
     * both sets must be written.
     */
    public synchronized static void setNotificationFirstCompletedTitle(String notificationFirstCompletedTitle, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(NOTIFICATION_FIRST_COMPLETED_TITLE, notificationFirstCompletedTitle).apply();
    }


    public synchronized static String getNotificationFirstCompletedTitle(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(NOTIFICATION_FIRST_COMPLETED_TITLE, "");
    }


    public synchronized static void setNotificationFirstCompletedText(String notificationFirstCompletedText, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(NOTIFICATION_FIRST_COMPLETED_TEXT, notificationFirstCompletedText).apply();
    }


    public synchronized static String getNotificationFirstCompletedText(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(NOTIFICATION_FIRST_COMPLETED_TEXT, "");
    }


    public synchronized static String getNotificationInterruptedTitle(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(NOTIFICATION_INTERRUPTED_TITLE, "");
    }


    public synchronized static void setNotificationInterruptedTitle(String notificationInterruptedTitle, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(NOTIFICATION_INTERRUPTED_TITLE, notificationInterruptedTitle).apply();
    }


    public synchronized static void setNotificationInterruptedText(String notificationInterruptedText, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(NOTIFICATION_INTERRUPTED_TEXT, notificationInterruptedText).apply();
    }


    public synchronized static String getNotificationInterruptedText(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(NOTIFICATION_INTERRUPTED_TEXT, "");
    }


    /**
     * An empty string means no value has been saved under PIP_HASH yet.
     */
    public synchronized static String getPipHashSalt(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(PIP_HASH, "");
    }


    /**
     * Replaces the saved value on each call. Null removes it, and later reads give an empty
     * string.
     */
    public synchronized static void setPipHashSalt(String pipHash, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(PIP_HASH, pipHash).apply();
    }


    /**
     * This flag is independent of the device strings below. Storing a model or identifier leaves
     * it false until setDeviceInfoSet(true, context) is called.
     */
    public synchronized static boolean isDeviceInfoSet(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getBoolean(DEVICE_INFO, false);
    }


    public synchronized static void setDeviceInfoSet(boolean isDeviceInfo, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putBoolean(DEVICE_INFO, isDeviceInfo).apply();
    }


    /**
     * Defaults to false, so the flag is off until setSumoLogEnabled stores true.
     */
    public synchronized static boolean isSumoLogEnabled(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getBoolean(SUMOLOG_ENABLED, false);
    }


    /**
     * Writes the flag that isSumoLogEnabled reads, with the same asynchronous apply() as the other
     * setters.
     */
    public synchronized static void setSumoLogEnabled(boolean isEnabled, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putBoolean(SUMOLOG_ENABLED, isEnabled).apply();
    }


    /**
     * Device model, identifier, OS, manufacturer and system version are each separate string keys,
     * and each reads back as an empty string until written.
     */
    public synchronized static String getDeviceModel(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(DEVICE_MODEL, "");
    }


    public synchronized static void setDeviceModel(String model, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(DEVICE_MODEL, model).apply();
    }


    /**
     * DEVICE_IDENTIFIER is distinct from AUTOBACKUP_DEVICE_ID and MANUAL_UPLOAD_DEVICE_ID, so
     * setting one of the three leaves the other two unchanged.
     */
    public synchronized static String getDeviceIdentifier(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(DEVICE_IDENTIFIER, "");
    }


    public synchronized static void setDeviceIdentifier(String deviceId, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(DEVICE_IDENTIFIER, deviceId).apply();
    }


    public synchronized static String getDeviceOs(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(DEVICE_OS, "");
    }


    public synchronized static void setDeviceOs(String deviceSs, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(DEVICE_OS, deviceSs).apply();
    }


    public synchronized static String getManufacturer(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(MANUFACTURER, "");
    }


    public synchronized static void setManufacturer(String manu, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(MANUFACTURER, manu).apply();
    }


    /**
     * Returns an empty string until setSystemVersion runs; nothing here reads the platform version
     * itself.
     */
    public synchronized static String getSystemVersion(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(SYSTEM_VERSION, "");
    }


    public synchronized static void setSystemVersion(String sysVer, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(SYSTEM_VERSION, sysVer).apply();
    }


    /**
     * Version and build are stored as strings, so no numeric parsing or comparison happens here.
     */
    public synchronized static String getAppVersion(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(APP_VERSION_NUMBER, "");
    }


    public synchronized static void setAppVersion(String appVer, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(APP_VERSION_NUMBER, appVer).apply();
    }


    public synchronized static String getAppBuild(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(APP_BUILD_NUMBER, "");
    }


    public synchronized static void setAppBuild(String appBuild, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(APP_BUILD_NUMBER, appBuild).apply();
    }


    /**
     * Stores the auto backup identifier under its own key, separate from the manual upload
     * identifier set below.
     */
    public synchronized static void setAutoBackupDeviceId(String deviceId, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(AUTOBACKUP_DEVICE_ID, deviceId).apply();
    }


    public synchronized static String getAutoBackupDeviceId(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(AUTOBACKUP_DEVICE_ID, "");
    }


    /**
     * Stored under MANUAL_UPLOAD_DEVICE_ID, apart from the auto backup identifier, so each can be
     * updated without touching the other.
     */
    public synchronized static void setManualUploadDeviceId(String deviceId, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putString(MANUAL_UPLOAD_DEVICE_ID, deviceId).apply();
    }


    public synchronized static String getManualUploadDeviceId(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getString(MANUAL_UPLOAD_DEVICE_ID, "");
    }


    /**
     * Returns false until setAutoBackupFirstTimeCompleted stores true, so a fresh install reports
     * the first backup as not completed.
     */
    public synchronized static boolean getAutoBackupFirstTimeCompleted(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getBoolean(FIRST_TIME_COMPLETED, false);
    }


    /**
     * Takes a boxed Boolean. Passing null throws NullPointerException while unboxing for
     * putBoolean, and nothing is written.
     */
    public synchronized static void setAutoBackupFirstTimeCompleted(Boolean isCompleted, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putBoolean(FIRST_TIME_COMPLETED, isCompleted).apply();
    }


    /**
     * Returns false when the flag was never written.
     */
    public static boolean getAutoBackupInterrupted(Context context) {
        return context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                getBoolean(AUTO_BACKUP_INTERRUPTED, false);
    }


    /**
     * As with setAutoBackupFirstTimeCompleted, a null Boolean throws NullPointerException on
     * unboxing before any edit is applied.
     */
    public synchronized static void setAutoBackupInterrupted(Boolean isInterrupted, Context context) {
        context.getSharedPreferences(AUTO_SETTINGS, Context.MODE_PRIVATE).
                edit().putBoolean(AUTO_BACKUP_INTERRUPTED, isInterrupted).apply();
    }
}
