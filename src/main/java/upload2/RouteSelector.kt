/*
 * Chooses and persists the network route to an upload device, keeping all state in the
 * ConnectionPreferences it is given. When the stored route has an address and the network type is
 * unchanged, chooseRoute re-probes that route; if the probe fails, it tries the local address and
 * then every stored route. Otherwise it probes the stored routes and, if none answers, fetches
 * fresh route details over REST and probes again. Each success records the route type and device
 * URL, plus the Wi-Fi SSID for local routes.
 */
package upload2

import app.analytics.UploadAnalytics
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log
import app.media.Util
import app.upload.data.RestSdkWrapper
import app.upload.error.RouteException as DeviceRequestException
import com.selrovik.keystone.android.upload.model.UploadTask
import com.selrovik.keystone.android.upload.upload.connection.ConnectionPreferences
import com.selrovik.keystone.android.upload.upload.connection.RouteType
import com.selrovik.keystone.android.upload.upload.enums.DeviceType
import java.io.IOException
import org.json.JSONException

internal class RouteSelector(private val context: Context, private val reSTWrapper: RestSdkWrapper, private val persistWrapper: ConnectionPreferences) {
    /**
     * Snapshot of the stored route taken at the start of chooseRoute; findRoute compares its
     * result against it to log route changes.
     */
    private var currentRoute: RouteType? = null

    // return the new route type
    @Throws(IOException::class, DeviceRequestException::class, JSONException::class)
    fun chooseRoute(params: UploadTask): RouteType {
        currentRoute = persistWrapper.routeType
        val previousNetworkType = persistWrapper.networkType
        // The new type is stored before the comparison below, so the next call compares against
        // this one; -1 means neither Wi-Fi nor cellular.
        val currentNetworkType = wifiNetworkType
        persistWrapper.networkType = currentNetworkType

        // a stored relay route is not reused
        var route = persistWrapper.routeType
        if (route == RouteType.RELAY) {
            route = RouteType.NO_ROUTE
            persistWrapper.routeType = route
        }

        val url = persistWrapper.getRouteUrl(route)
        // Reuse needs a stored address and the same network type as the previous call; for
        // example, moving from Wi-Fi to cellular forces a full selection even when an address is
        // stored.
        return if (url.isNotEmpty() && currentNetworkType == previousNetworkType) {
            val response = reSTWrapper.checkServerConnection(
                url, params.accessToken!!, Util.buildCorrelationId(context, params), false
            )
            if (response) {
                route = persistWrapper.routeType
                Log.d(TAG, "Re-using existing route: " + route)
                persistWrapper.deviceUrl =
                    persistWrapper.getRouteUrl(route)
                route
            } else {
                // A stored route that no longer answers first tries the local address, then probes
                // all routes.
                selectRouteWithFallback(params)
            }
        } else {
            route = triggerRouteSelection(params)
            Log.d(TAG, "Current route: $route")
            route
        }
    }

    /**
     * Returns TYPE_WIFI or TYPE_MOBILE for the active network. It returns -1 when there is no
     * active network, its capabilities are unavailable, it uses another transport, or a
     * SecurityException occurs. Wi-Fi is checked first.
     */
    private val wifiNetworkType: Int
        get() {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var networkType = -1
            val network = connMgr.activeNetwork
            if (network != null) {
                try {
                    val capabilities = connMgr.getNetworkCapabilities(network)
                    if (capabilities != null) {
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            networkType = ConnectivityManager.TYPE_WIFI
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            networkType = ConnectivityManager.TYPE_MOBILE
                        }
                    }
                } catch (ignore: SecurityException) {
                    // dont fail
                }
            }
            return networkType
        }
    /**
     * Empty when Wi-Fi is off or the device is not associated with a network (networkId -1).
     */
    private val wifiSsid: String
        private get() {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (!wm.isWifiEnabled) {
                return ""
            }
            val wifiInfo = wm.connectionInfo
            return if (wifiInfo.networkId == -1) {
                ""
            } else wifiInfo.ssid
        }

    // even if were at local address if a new ssid is detected must make sure we are local first
    // using the local address and if fail it back to cloud address
    @Throws(IOException::class, DeviceRequestException::class)
    private fun isInLocalNetwork(corId: String, accessToken: String): Boolean {
        val localUrl = persistWrapper.routeLocal

        // is there a localtion url to try
        if (localUrl.isEmpty()) {
            // Without a stored local address there is nothing to probe.
            return false
        }

        // Wifi SSID
        if (persistWrapper.localSsid.isEmpty()) {
            // With no SSID recorded yet, a successful probe adopts the current SSID as the local
            // one; a failed probe falls through to false.
            Log.d(TAG, "isInLocalNetwork, local ssid is not yet set, trying local first until it finds it")
            val connected = reSTWrapper.checkServerConnection(localUrl, accessToken, corId, true)
            if (connected) {
                persistWrapper.localSsid = wifiSsid
                return true
            }
        } else {
            val ssid = wifiSsid
            // On a different SSID the local address is not probed at all; only a matching SSID
            // leads to a probe.
            if (ssid == persistWrapper.localSsid) {
                val checkResult = reSTWrapper.checkServerConnection(localUrl, accessToken, corId, true)
                return checkResult
            }
        }
        return false
    }

    @Throws(IOException::class, DeviceRequestException::class, JSONException::class)
    private fun refreshRouteInfo(uploadInfo: UploadTask) {
        // Shared-folder uploads look the device up by network SSID, others by network address;
        // either value must be non-null.
        val apName = if (uploadInfo.isSharedFolderUpload) persistWrapper.getNetworkSsid(context) else persistWrapper.getNetworkAddress(context)
        val details = reSTWrapper.getDeviceNetwork(apName!!, uploadInfo.deviceId, uploadInfo.accessToken!!, uploadInfo.corId!!, uploadInfo.isSharedFolderUpload)
        // Each value is written only when present in the details, so missing keys keep their
        // previously stored values; cloudConnected counts as true only for the exact string
        // "true".
        var temp: String?
        if (details.get(DEVICE_CLOUD_CONNECTED).also { temp = it } != null) {
            persistWrapper.isCloudConnected = (temp == "true")
        }
        if (details.get(DEVICE_TYPE).also { temp = it } != null) {
            persistWrapper.deviceType = DeviceType.fromTitle(temp!!)
        }
        if (details.get(DEVICE_API_VERSION).also { temp = it } != null) {
            persistWrapper.deviceApiVersion = temp!!
        }
        if (details.get(DEVICE_FIRMWARE).also { temp = it } != null) {
            persistWrapper.deviceFirmware = temp!!
        }
        // Route addresses are keyed by each RouteType's title in the same details map.
        if (details.get(RouteType.INTERNAL_DNS.title).also { temp = it } != null) {
            persistWrapper.setRouteValue(RouteType.INTERNAL_DNS, temp!!)
        }
        if (details.get(RouteType.INTERNAL.title).also { temp = it } != null) {
            persistWrapper.setRouteValue(RouteType.INTERNAL, temp!!)
        }
        if (details.get(RouteType.PF.title).also { temp = it } != null) {
            persistWrapper.setRouteValue(RouteType.PF, temp!!)
        }
        if (details.get(RouteType.RELAY.title).also { temp = it } != null) {
            persistWrapper.setRouteValue(RouteType.RELAY, temp!!)
        }
    }

    @Throws(IOException::class, DeviceRequestException::class, JSONException::class)
    private fun triggerRouteSelection(upladInfo: UploadTask): RouteType {
        Log.w(TAG, "### triggerRouteSelection")

        // try to reuse existing route
        val route = findRoute(upladInfo)
        // Stored addresses are tried first; the REST lookup happens only when none of them
        // answers.
        if (route != RouteType.NO_ROUTE) {
            Log.d(TAG, "Re-using existing route route: $route")
            return route
        }
        upladInfo.corId = Util.buildCorrelationId(context, upladInfo)
        refreshRouteInfo(upladInfo)

        // search again with the refreshed route info
        return findRoute(upladInfo)
    }

    // the first stored route, in enum order, that answers is used
    @Throws(IOException::class, DeviceRequestException::class)
    private fun findRoute(upladInfo: UploadTask): RouteType {
        // Stays NO_ROUTE, and the stored route is left untouched, when no candidate with an
        // address answers.
        var type: RouteType = RouteType.NO_ROUTE
        // RouteType declaration order sets the priority; candidates without an address are
        // skipped, and each probe gets a new correlation id.
        for (candidate in RouteType.values()) {
            val deviceAddress = persistWrapper.getRouteUrl(candidate)
            if (deviceAddress.isNotEmpty()) {
                // Only INTERNAL_DNS, INTERNAL and PF are probed as local; RELAY and any other type
                // are not.
                val isLocal = candidate === RouteType.INTERNAL_DNS || candidate === RouteType.INTERNAL || candidate === RouteType.PF
                upladInfo.corId = Util.buildCorrelationId(context, upladInfo)
                if (reSTWrapper.checkServerConnection(deviceAddress, upladInfo.accessToken!!, upladInfo.corId!!, isLocal)) {
                    type = candidate
                    persistWrapper.routeType = type
                    persistWrapper.deviceUrl = deviceAddress
                    if (isLocal) {
                        // Recording the SSID lets isInLocalNetwork later skip the local probe on
                        // other Wi-Fi networks.
                        persistWrapper.localSsid = wifiSsid
                    }
                    break
                }
            }
        }
        // Any difference from the snapshot is reported, including a fall to NO_ROUTE.
        if (type != currentRoute) {
            val message = "Route changed from " + currentRoute + " to " + type
            UploadAnalytics.logEvent(context, "NETWORK_SEARCHING", message, upladInfo)
        }
        return type
    }

    @Throws(IOException::class, DeviceRequestException::class)
    private fun selectRouteWithFallback(upladInfo: UploadTask): RouteType {
        upladInfo.corId = Util.buildCorrelationId(context, upladInfo)
        var type: RouteType
        if (isInLocalNetwork(upladInfo.corId!!, upladInfo.accessToken!!)) {
            // A successful local probe selects INTERNAL_DNS with the local address, without
            // probing the per-route addresses.
            type = RouteType.INTERNAL_DNS
            persistWrapper.routeType = type
            persistWrapper.deviceUrl = persistWrapper.routeLocal
        } else {
            // get new route
            type = findRoute(upladInfo)
        }
        return type
    }

    companion object {
        private const val TAG = "RouteSelector"

        // sdk constants for route information
        private const val DEVICE_CLOUD_CONNECTED = "cloudConnected"
        private const val DEVICE_TYPE = "type"
        private const val DEVICE_API_VERSION = "apiVersion"
        private const val DEVICE_FIRMWARE = "firmware"
    }

}
