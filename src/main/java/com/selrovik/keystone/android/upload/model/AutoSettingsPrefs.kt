/*
 * Keeps app settings as key/value pairs in a single private SharedPreferences file named
 * "AUTO_SETTINGS", reached through whatever Context the caller passes. Each setter writes one key
 * and calls commit(), which blocks until the write finishes. Each getter reads that key back with
 * a fixed default: "" for strings, false for booleans, 0 for longs. A setter and its getter share
 * only the repeated key literal, so both must change together, or the getter falls back to its
 * default. Most methods are @Synchronized on this object, so they run one at a time across
 * threads.
 */
package com.selrovik.keystone.android.upload.model

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils

/**
 * The lint check is suppressed because every setter uses commit() rather than apply(). commit()
 * does its disk I/O on the calling thread and returns only afterwards, so a call from the main
 * thread waits on storage.
 */
@SuppressLint("ApplySharedPref")
object AutoSettingsPrefs {

    /** Kotlin callers reach the object as AutoSettingsPrefs.instance. */
    val instance get() = this

    @Synchronized
    fun setAppBackground(value: Boolean, context: Context) {
        // Within a process, getSharedPreferences returns the same cached instance for a given file
        // name. Repeating the lookup in every method therefore does not reread the file each time.
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // commit() updates the in-memory map before it writes to disk, so a getter called
        // afterwards sees the new value. Its Boolean result, which reports whether the disk write
        // succeeded, is discarded here.
        prefs.edit().putBoolean("APP_BACKGROUND", value).commit()
    }

    @Synchronized
    fun setAppBuildNumber(appBuild: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // The value is stored without any check. An empty appBuild reads back exactly like a key
        // that was never written, because getAppBuildNumber defaults to "".
        prefs.edit().putString("APP_BUILD_NUMBER", appBuild).commit()
    }

    @Synchronized
    fun setAppVersionNumber(appVer: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // APP_VERSION_NUMBER and LAST_APP_VERSION_NUMBER are separate keys. Nothing in this object
        // copies one into the other; each changes only through its own setter.
        prefs.edit().putString("APP_VERSION_NUMBER", appVer).commit()
    }

    @Synchronized
    fun setAuth0Login(value: Boolean, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // getAuth0Login defaults to false, so storing false cannot be told apart from never having
        // stored the flag.
        prefs.edit().putBoolean("AUTH0_LOGIN", value).commit()
    }

    @Synchronized
    fun setAuthDomain(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("AUTH_DOMAIN", value).commit()
    }

    @Synchronized
    fun setAuthUrl(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("AUTH_URL", value).commit()
    }

    @Synchronized
    fun setAutobackupDeviceId(deviceId: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // getAutobackupDeviceId reads this key back and turns a null result into "", so its
        // callers always get a non-null String.
        prefs.edit().putString("AUTOBACKUP_DEVICE_ID", deviceId).commit()
    }

    fun setEnableBackupProgress(value: Boolean, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("ENABLE_BACKUP_PROGRESS", value).commit()
    }

    fun setFolders(context: Context, folders: List<Any>) {
        val folderList: List<String>
        // A non-empty list that holds no Strings still takes this branch. filterIsInstance yields
        // [], the join yields "", and the stored value ends up the same as in the else branch.
        if (folders.isNotEmpty()) {
            // Collect String from elements in the list.
            folderList = folders.filterIsInstance<String>()
            // Get a comma separated string from the list.
            val folderString = TextUtils.join(",", folderList)
            val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            prefs.edit().putString("FOLDERS", folderString).commit()
        } else {
            // Writes "" rather than removing the key. getFolders maps "" to null, so an empty list
            // reads back as null, not as an empty array.
            val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
            prefs.edit().putString("FOLDERS", "").commit()
        }
    }

    @Synchronized
    fun setAutobackupRootFolderId(rootFolderId: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("AUTOBACKUP_ROOT_FOLDER_ID", rootFolderId).commit()
    }

    @Synchronized
    fun setAutobackupSessionId(sessionId: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("AUTOBACKUP_SESSION_ID", sessionId).commit()
    }

    @Synchronized
    fun setClientId(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("CLIENT_ID", value).commit()
    }

    @Synchronized
    fun setConfigServiceUrl(configURL: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("CONFIG_SERVICE_URL", configURL).commit()
    }

    @Synchronized
    fun setDeviceHashSupported(value: Boolean, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("DEVICE_HASH_SUPPORTED", value).commit()
    }

    @Synchronized
    fun setDeviceIdentifier(deviceId: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("DEVICE_IDENTIFIER", deviceId).commit()
    }

    @Synchronized
    fun setDeviceModel(model: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("DEVICE_MODEL", model).commit()
    }

    /**
     * The parameter is named configURL, as in setConfigServiceUrl, but the value is stored under
     * DEVICE_NETWORK_URL and is read back by getDeviceNetworkUrl.
     */
    @Synchronized
    fun setDeviceNetworkUrl(configURL: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("DEVICE_NETWORK_URL", configURL).commit()
    }

    @Synchronized
    fun setDeviceOs(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("DEVICE_OS", value).commit()
    }

    @Synchronized
    fun setDeviceServiceUrl(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("DEVICE_SERVICE_URL", value).commit()
    }

    @Synchronized
    fun setEnableBackup(value: Boolean, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("ENABLE_BACKUP", value).commit()
    }

    @Synchronized
    fun setEnableCellular(value: Boolean, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("ENABLE_CELLULAR", value).commit()
    }

    @Synchronized
    fun setLastAppVersionNumber(appVer: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("LAST_APP_VERSION_NUMBER", appVer).commit()
    }

    @Synchronized
    fun setManualUploadDeviceId(deviceId: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("MANUAL_UPLOAD_DEVICE_ID", deviceId).commit()
    }

    @Synchronized
    fun setManufacturer(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("MANUFACTURER", value).commit()
    }

    @Synchronized
    fun setNotFoundNotificationBody(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("NOT_FOUND_NOTIFICATION_BODY", value).commit()
    }

    @Synchronized
    fun setNotFoundNotificationTime(time: Long, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // The key is written with putLong and read with getLong. Writing the same key with another
        // type would make getNotFoundNotificationTime throw ClassCastException.
        prefs.edit().putLong("NOT_FOUND_NOTIFICATION_TIME", time).commit()
    }

    @Synchronized
    fun setNotFoundNotificationTitle(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("NOT_FOUND_NOTIFICATION_TITLE", value).commit()
    }

    @Synchronized
    fun setNotificationTitleName(notificationTitleName: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("NOTIFICATION_TITLE_NAME", notificationTitleName).commit()
    }

    @Synchronized
    fun setPipHash(pipHash: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("PIP_HASH", pipHash).commit()
    }

    @Synchronized
    fun setStoppedManualNotificationBody(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("STOPPED_MANUAL_NOTIFICATION_BODY", value).commit()
    }

    @Synchronized
    fun setStoppedManualNotificationTitle(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("STOPPED_MANUAL_NOTIFICATION_TITLE", value).commit()
    }

    @Synchronized
    fun setStoppedNotificationBody(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("STOPPED_NOTIFICATION_BODY", value).commit()
    }

    @Synchronized
    fun setStoppedNotificationOk(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("STOPPED_NOTIFICATION_OK", value).commit()
    }

    @Synchronized
    fun setStoppedNotificationTime(time: Long, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // getStoppedNotificationTime defaults to 0, so storing 0 reads back the same as never
        // having stored a time.
        prefs.edit().putLong("STOPPED_NOTIFICATION_TIME", time).commit()
    }

    @Synchronized
    fun setStoppedNotificationTitle(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("STOPPED_NOTIFICATION_TITLE", value).commit()
    }

    @Synchronized
    fun setSumologEnabled(value: Boolean, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("SUMOLOG_ENABLED", value).commit()
    }

    @Synchronized
    fun setSystemVersion(sysVer: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("SYSTEM_VERSION", sysVer).commit()
    }

    @Synchronized
    fun setUserId(value: String, context: Context) {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        prefs.edit().putString("USER_ID", value).commit()
    }

    /**
     * Getters
     */
    @Synchronized
    fun getStoppedManualNotificationBody(context: Context) : String? {
        // getString returns "" when the key is absent. The String? type comes from the platform
        // signature; null can only appear if a null was stored, and the non-null setter parameters
        // here cannot store one.
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("STOPPED_MANUAL_NOTIFICATION_BODY", "")
    }

    @Synchronized
    fun getStoppedManualNotificationTitle(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("STOPPED_MANUAL_NOTIFICATION_TITLE", "")
    }

    @Synchronized
    fun getStoppedNotificationBody(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("STOPPED_NOTIFICATION_BODY", "")
    }

    @Synchronized
    fun getStoppedNotificationOk(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("STOPPED_NOTIFICATION_OK", "")
    }

    @Synchronized
    fun getStoppedNotificationTime(context: Context) : Long {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // A missing key yields 0, so callers cannot tell an unset time from a stored 0.
        return prefs.getLong("STOPPED_NOTIFICATION_TIME", 0)
    }

    @Synchronized
    fun getStoppedNotificationTitle(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("STOPPED_NOTIFICATION_TITLE", "")
    }

    @Synchronized
    fun getSystemVersion(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("SYSTEM_VERSION", "")
    }

    @Synchronized
    fun getUserId(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("USER_ID", "")
    }

    @Synchronized
    fun getAppBackground(context: Context) : Boolean {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // Returns false until setAppBackground(true) has been committed at least once.
        return prefs.getBoolean("APP_BACKGROUND", false)
    }

    @Synchronized
    fun getAuth0Login(context: Context) : Boolean {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getBoolean("AUTH0_LOGIN", false)
    }

    @Synchronized
    fun getEnableBackup(context: Context) : Boolean {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getBoolean("ENABLE_BACKUP", false)
    }

    @Synchronized
    fun getEnableBackupProgress(context: Context) : Boolean {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getBoolean("ENABLE_BACKUP_PROGRESS", false)
    }

    @Synchronized
    fun getEnableCellular(context: Context) : Boolean {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getBoolean("ENABLE_CELLULAR", false)
    }

    @Synchronized
    fun getSumologEnabled(context: Context) : Boolean {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getBoolean("SUMOLOG_ENABLED", false)
    }

    @Synchronized
    fun getAppBuildNumber(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("APP_BUILD_NUMBER", "")
    }

    @Synchronized
    fun getAppVersionNumber(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("APP_VERSION_NUMBER", "")
    }

    @Synchronized
    fun getAuthDomain(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("AUTH_DOMAIN", "")
    }

    @Synchronized
    fun getAuthUrl(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("AUTH_URL", "")
    }

    @Synchronized
    fun getAutobackupDeviceId(context: Context) : String {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // The ?: "" narrows the result to a non-null String. With "" as the default, the fallback
        // only takes effect if getString itself returns null.
        return prefs.getString("AUTOBACKUP_DEVICE_ID", "") ?: ""
    }

    /**
     * Reverses setFolders. A stored "DCIM,Camera" gives ["DCIM", "Camera"], "DCIM" gives ["DCIM"],
     * and "" (a missing key or an empty list) gives null.
     */
    @Synchronized
    fun getFolders(context: Context) : Array<String>? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // With "" as the default, a missing key still yields a non-null string. The !! throws
        // NullPointerException only if getString returns null.
        val folderString = prefs.getString("FOLDERS", "")!!
        val folderList: Array<String>? = if (folderString.isNotEmpty()) {
            // TextUtils.split keeps empty pieces, so a stored "A," yields ["A", ""]. The
            // isNotEmpty guard above keeps "" itself from reaching this call.
            TextUtils.split(folderString, ",")
        } else {
            null
        }
        return folderList
    }

    @Synchronized
    fun getAutobackupRootFolderId(context: Context) : String {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("AUTOBACKUP_ROOT_FOLDER_ID", "") ?: ""
    }

    @Synchronized
    fun getAutobackupSessionId(context: Context) : String {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // Unlike the sibling device-id getters, this one uses !! instead of ?: "". The result is
        // the same while getString returns non-null, but a null would throw instead of becoming
        // "".
        return prefs.getString("AUTOBACKUP_SESSION_ID", "")!!
    }

    @Synchronized
    fun getClientId(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("CLIENT_ID", "")
    }

    @Synchronized
    fun getConfigServiceUrl(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("CONFIG_SERVICE_URL", "")
    }

    @Synchronized
    fun getDeviceHashSupported(context: Context) : Boolean {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getBoolean("DEVICE_HASH_SUPPORTED", false)
    }

    @Synchronized
    fun getDeviceIdentifier(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("DEVICE_IDENTIFIER", "")
    }

    @Synchronized
    fun getDeviceModel(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("DEVICE_MODEL", "")
    }

    @Synchronized
    fun getDeviceNetworkUrl(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("DEVICE_NETWORK_URL", "")
    }

    @Synchronized
    fun getDeviceOs(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("DEVICE_OS", "")
    }

    @Synchronized
    fun getDeviceServiceUrl(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("DEVICE_SERVICE_URL", "")
    }

    @Synchronized
    fun getLastAppVersionNumber(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("LAST_APP_VERSION_NUMBER", "")
    }

    @Synchronized
    fun getManualUploadDeviceId(context: Context) : String {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // As with getAutobackupDeviceId, a null from getString becomes "", so the return type can
        // be non-null.
        return prefs.getString("MANUAL_UPLOAD_DEVICE_ID", "") ?: ""
    }

    @Synchronized
    fun getManufacturer(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("MANUFACTURER", "")
    }

    @Synchronized
    fun getNotFoundNotificationBody(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("NOT_FOUND_NOTIFICATION_BODY", "")
    }

    @Synchronized
    fun getNotFoundNotificationTime(context: Context) : Long {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getLong("NOT_FOUND_NOTIFICATION_TIME", 0)
    }

    @Synchronized
    fun getNotFoundNotificationTitle(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("NOT_FOUND_NOTIFICATION_TITLE", "")
    }

    @Synchronized
    fun getNotificationTitleName(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        return prefs.getString("NOTIFICATION_TITLE_NAME", "")
    }

    @Synchronized
    fun getPipHash(context: Context) : String? {
        val prefs = context.getSharedPreferences("AUTO_SETTINGS", Context.MODE_PRIVATE)
        // Returns "" until setPipHash has been called. The return type stays String?, unlike the
        // device-id getters, which return String.
        return prefs.getString("PIP_HASH", "")
    }
}
