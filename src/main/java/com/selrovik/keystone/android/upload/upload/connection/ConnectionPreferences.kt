/*
 * Stores connection settings for one device in a private SharedPreferences file named by
 * persistKey. It also tells each registered PreferenceListener when a string value that listener
 * observes changes. Most properties read and write string keys through getString and saveValue
 * under the object's lock. networkType is kept as an int and skips listener notification. Route
 * URLs live under keys built from ROUTE_ plus a RouteType title, while the chosen route kind is
 * kept separately under ROUTE_TYPE.
 */
package com.selrovik.keystone.android.upload.upload.connection

import android.content.Context
import android.content.SharedPreferences
import com.selrovik.keystone.android.upload.model.AutoSettingsStore
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import tasks.TaskRunner
import upload2.PreferenceListener

class ConnectionPreferences constructor(context: Context, persistKey: String) {
    private val routePrefix = "ROUTE_"
    private val routeTypeKey = "ROUTE_TYPE"
    private val localRouteKey = routePrefix + "LOCAL"
    private val localSsidKey = "LOCAL_SSID"
    private val deviceUrlKey = "DEVICE_URL"
    private val deviceTypeKey = "DEVICE_TYPE"
    private val deviceFirmwareKey = "DEVICE_FIRMWARE"
    private val networkTypeKey = "NETWORK_TYPE"
    private val deviceApiVersionKey = "DEVICE_API_VERSION"

    private val preferences: SharedPreferences =
        context.getSharedPreferences(persistKey, Context.MODE_PRIVATE)
    private val listeners: ArrayList<PreferenceListener> = arrayListOf()

    /**
     * Held in memory only and never written to preferences.
     */
    var currentHost: String? = null
        @Synchronized set

    fun addListener(listener: PreferenceListener) {
        listeners.add(listener)
    }

    /**
     * Stored as the string true or false; a missing key reads as false, and the comparison ignores
     * case.
     */
    var isCloudConnected: Boolean
        @Synchronized get() = getString("CLOUD_CONNECTED", "false").equals("true", ignoreCase = true)
        @Synchronized set(value) = saveValue("CLOUD_CONNECTED", if (value) "true" else "false")

    var deviceApiVersion: String
        @Synchronized get() = getString(deviceApiVersionKey, "")
        @Synchronized set(value) = saveValue(deviceApiVersionKey, value)

    var deviceFirmware: String
        @Synchronized get() = getString(deviceFirmwareKey, "")
        @Synchronized set(value) = saveValue(deviceFirmwareKey, value)

    fun getNetworkSsid(context: Context): String {
        return AutoSettingsStore.getDeviceNetworkUrl(context) ?: ""
    }

    fun getNetworkAddress(context: Context): String {
        return AutoSettingsStore.getDeviceServiceUrl(context) ?: ""
    }

    var deviceType: DeviceType
        /**
         * An unset or unknown stored title reads back as MONARCH through fromTitle.
         */
        @Synchronized get() = DeviceType.fromTitle(getString(deviceTypeKey, DeviceType.getDefault().title))
        @Synchronized set(value) = saveValue(deviceTypeKey, value.title)

    var deviceUrl: String
        @Synchronized get() = getString(deviceUrlKey, "")
        @Synchronized set(value) = saveValue(deviceUrlKey, value)

    var localSsid: String
        @Synchronized get() = getString(localSsidKey, "")
        @Synchronized set(value) = saveValue(localSsidKey, value)

    /**
     * An unset value reads as -1. It is written with putInt directly, so listeners are not
     * notified.
     */
    var networkType: Int
        @Synchronized get() = preferences.getInt(networkTypeKey, -1)
        @Synchronized set(value) = preferences.edit().putInt(networkTypeKey, value).apply()

    /**
     * NO_ROUTE has an empty title and yields "" without a lookup. Other routes read ROUTE_ plus
     * the title, such as ROUTE_internalURL for INTERNAL.
     */
    fun getRouteUrl(route: RouteType): String {
        return if (route.title.isEmpty()) "" else getString(routePrefix + route.title, "")
    }

    /**
     * Reads ROUTE_LOCAL. No RouteType title is LOCAL, so setRouteValue never writes this key.
     */
    val routeLocal: String
        @Synchronized get() = getString(localRouteKey, "")

    var routeType: RouteType
        /**
         * An unknown stored title makes fromTitle return null, which falls back to NO_ROUTE.
         */
        @Synchronized get() = RouteType.fromTitle(getString(routeTypeKey, RouteType.NO_ROUTE.title))
            ?: RouteType.NO_ROUTE
        @Synchronized set(value) = saveValue(routeTypeKey, value.title)

    /**
     * The save, and any listener callback it triggers, runs inside TaskRunner.execute rather than
     * directly in this call. NO_ROUTE is ignored.
     */
    fun setRouteValue(route: RouteType, value: String) {
        TaskRunner.execute {
            if (route.title.isNotEmpty()) {
                this.saveValue(routePrefix + route.title, value)
            }
        }
    }

    /**
     * The default is non-null, so a missing key returns it; the !! asserts that no stored value
     * comes back null.
     */
    private fun getString(key: String, defaultValue: String): String {
        return preferences.getString(key, defaultValue)!!
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     * Listeners get no key or value, so each must reread the properties it needs.
     */
    private fun saveValue(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
        listeners.forEach {
            if (it.isKeyObserved(key)) {
                it.onPreferenceChanged()
            }
        }
    }
}
