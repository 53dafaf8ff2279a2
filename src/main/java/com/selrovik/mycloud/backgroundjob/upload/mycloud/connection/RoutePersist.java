package com.selrovik.mycloud.backgroundjob.upload.mycloud.connection;

import android.content.Context;

import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.upload.NasType;

/**
 * Persist the route details in shared preference based on the upload mode.
 */
public abstract class RoutePersist {

    /**
     * Preference file for auto backup mode
     */
    static final String AUTO_BACKUP_SETTINGS = "AUTO_BACKUP_SETTINGS";

    /**
     * Preference file for manual upload mode
     */
    static final String MANUAL_UPLOAD_SETTINGS = "MANUAL_UPLOAD_SETTINGS";

    /**
     * These strings are the keys in the preference file. Renaming any of them makes values already
     * stored unreadable.
     */
    private static final String LOCAL_SSID = "LOCAL_SSID";
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";

    /**
     * Application context
     */
    private final Context mContext;

    /**
     * String will hold AUTO_BACKUP_SETTINGS or MANUAL_UPLOAD_SETTINGS
     */
    private final String mPersistKey;

    /**
     * Last scan time when the iteration happened last time through all the routes.
     */
    private static final String ROUTE_SCAN_TIME = "ROUTE_SCAN_TIME";

    /**
     * At the given instance, which type of route is being used.
     */
    private static final String ROUTE_TYPE = "ROUTE_TYPE";

    /**
     * MyCloud service URL
     */
    private static final String DEVICE_URL = "DEVICE_URL";

    /**
     * MyCloud LOCAL url
     */
    private static final String ROUTE_LOCAL = "ROUTE_LOCAL";

    /**
     * MyCloud PORTFORWARD url
     */
    private static final String ROUTE_PF = "ROUTE_PF";

    /**
     * MyCloud PROXY url
     */
    private static final String ROUTE_PROXY = "ROUTE_PROXY";

    /**
     * Type of device. monarch/Pelican/...
     */
    private static final String DEVICE_TYPE = "DEVICE_TYPE";

    /**
     * Firmware version on the device
     */
    private static final String DEVICE_FW_VERSION = "DEVICE_FW_VERSION";

    /**
     * @param applicationContext application context
     * @param persistKey         AUTO_BACKUP_SETTINGS or MANUAL_UPLOAD_SETTINGS
     */
    RoutePersist(Context applicationContext, String persistKey) {
        // Auto backup and manual upload share this code and differ only in the preference file
        // name, so their routes, tokens and device data are stored separately.
        mContext = applicationContext;
        mPersistKey = persistKey;
    }

    /**
     * @return get last route scan time.
     */
    synchronized long getRouteScanTime() {
        // Returns 0 when no scan has been recorded yet.
        return mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).getLong(ROUTE_SCAN_TIME, 0L);
    }

    /**
     * @param time set current time as the last scanned time
     */
    public synchronized void setRouteScanTime(long time) {
        // apply() writes to disk asynchronously, but the new value is visible to reads through
        // these preferences at once.
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putLong(ROUTE_SCAN_TIME, time).apply();
    }

    /**
     * @param routeType route type in use. local/PF/proxy/cloud
     */
    public synchronized void setRouteType(RouteType routeType) {
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putString(ROUTE_TYPE, routeType.getName()).apply();
    }

    /**
     * @return get route type in use. local/PF/proxy/cloud
     */
    public synchronized RouteType getRouteType() {
        // If the stored name is not recognised and fromString yields null, the result falls back
        // to NO_ROUTE, so this getter never returns null.
        String routeType = mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).
                getString(ROUTE_TYPE, RouteType.NO_ROUTE.getName());
        RouteType type = RouteType.fromString(routeType);
        if (type == null) {
            type = RouteType.NO_ROUTE;
        }
        return type;
    }

    /**
     * @param url device url
     */
    public synchronized void setDeviceURL(String url) {
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putString(DEVICE_URL, url).apply();
    }

    /**
     * @return get url for the device
     */
    public synchronized String getDeviceURL() {
        // Returns "" when no URL has been stored, which callers can test with TextUtils.isEmpty.
        return mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).getString(DEVICE_URL, "");
    }

    /**
     * @return get local route url
     */
    synchronized String getRouteLocal() {
        return mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).getString(ROUTE_LOCAL, "");
    }

    /**
     * @return get PF route url
     */
    synchronized String getRoutePf() {
        return mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).getString(ROUTE_PF, "");
    }

    /**
     * @return get proxy route url
     */
    synchronized String getRouteProxy() {
        return mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).getString(ROUTE_PROXY, "");
    }

    /**
     * @param url local url
     */
    public synchronized void setRouteLocal(String url) {
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putString(ROUTE_LOCAL, url).apply();
    }

    /**
     * @param url PF url
     */
    public synchronized void setRoutePf(String url) {
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putString(ROUTE_PF, url).apply();
    }

    /**
     * @param url Proxy url
     */
    public synchronized void setRouteProxy(String url) {
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putString(ROUTE_PROXY, url).apply();
    }

    /**
     * @return stored local SSID
     */
    synchronized String getLocalSsid() {
        return mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).getString(LOCAL_SSID, "");
    }

    /**
     * @param localSsid localSSID
     */
    public synchronized void setLocalSsid(String localSsid) {
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putString(LOCAL_SSID, localSsid).apply();
    }

    /**
     * @return AccessToken of the device
     */
    public synchronized String getAccessToken() {
        return mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).getString(ACCESS_TOKEN, "");
    }

    /**
     * @param accessToken set access token of the device
     */
    public synchronized void setAccessToken(String accessToken) {
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putString(ACCESS_TOKEN, accessToken).apply();
    }

    /**
     * @return device service URL
     */
    String getDeviceServiceURL() {
       // Unlike the other getters, this does not read the mode's own preference file, so auto and
       // manual modes get the same value.
       return BackupSettings.getDeviceServiceURL(mContext);
    }

    /**
     * Save device type in persistence.
     *
     * @param deviceType monarch/pelican/etc
     */
    public synchronized void setDeviceType(NasType deviceType) {
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putString(DEVICE_TYPE, deviceType.getName()).apply();
    }

    /**
     * Get device type from peristence
     * @return device type
     */
    public synchronized NasType getDeviceType(){
        // Defaults to MONARCH's name when no type has been stored. There is no null fallback here,
        // unlike getRouteType.
        return NasType.fromString(mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE)
                                          .getString(DEVICE_TYPE, NasType.MONARCH.getName()));
    }

    /**
     * Save fw version in persistence
     *
     * @param deviceFWVersion fw version of the device
     */
    public void setDeviceFWVersion(float deviceFWVersion) {
        // Unlike the other accessors, this pair is not synchronized.
        mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).edit().putFloat(DEVICE_FW_VERSION, deviceFWVersion).apply();
    }

    /**
     * Get device fw version from persistence
     *
     * @return fw version
     */
    public float getDeviceFWVersion() {
        // Returns 0 when no firmware version has been stored.
        return mContext.getSharedPreferences(mPersistKey, Context.MODE_PRIVATE).getFloat(DEVICE_FW_VERSION, 0);
    }

}
