/*
 * Tells the job library that connectivity may have changed and what level is available. On
 * construction it registers, on the application context, a device-idle-mode broadcast receiver and
 * a callback for networks that have the internet and not-restricted capabilities. Both of these
 * only call notifyListener, which reads the current status and hands it to the single listener
 * stored by setListener. If registration throws a SecurityException, registered stays false, and
 * setListener then pushes one status right away. getNetworkStatus ranks the active network as 0, 1
 * or 2.
 */
package upload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.PowerManager
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs
import com.birbit.android.jobqueue.network.NetworkEventProvider
import com.birbit.android.jobqueue.network.NetworkUtil

class NetworkStateMonitor(context: Context) : NetworkUtil, NetworkEventProvider {
    private val appContext: Context
    private var registered = false
    private var listener: NetworkEventProvider.Listener? = null

    init {
        appContext = context
        try {
            registerIdleModeReceiver(context.applicationContext)
            registerNetworkCallback(context.applicationContext)
            // This is reached only when both registrations succeed; a throw from the second leaves
            // the idle-mode receiver from the first registered.
            registered = true
        } catch (e: SecurityException) {
            registered = false
        }
    }

    private fun registerIdleModeReceiver(context: Context) {
        val intent = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                notifyListener(context)
            }
        }
        context.registerReceiver(receiver, intent)
    }

    private fun registerNetworkCallback(context: Context) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        val callback = object: ConnectivityManager.NetworkCallback() {
            // Only onAvailable is overridden, so this callback sends no notification when a
            // network is lost.
            override fun onAvailable(network: Network) {
                notifyListener(context)
            }
        }
        connectivityManager.registerNetworkCallback(networkRequest, callback)
    }

    // 0: no network, 1: connected, 2: Wi-Fi, or cellular when enabled in the settings
    override fun getNetworkStatus(context: Context): Int {
        var state = 0

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network : Network = connectivityManager.activeNetwork ?: return state

        try {
            // Null capabilities leave the status at 0. For example, an active cellular network
            // gives 1 when cellular is disabled in AutoSettingsPrefs and 2 when it is enabled,
            // while Wi-Fi gives 2 either way.
            connectivityManager.getNetworkCapabilities(network)?.let {
                state = 1

        if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && AutoSettingsPrefs.getEnableCellular(context))) {
                    state = 2
                }
            }
        } catch (e: SecurityException) {
            // This reports no network even when state had already been raised before the
            // exception.
            state = 0
        }
        return state
    }

    override fun setListener(listener: NetworkEventProvider.Listener) {
        this.listener = listener
        if (!registered) {
            notifyListener(appContext.applicationContext)
        }
    }

    fun notifyListener(context: Context) {
        // Does nothing until a listener is set; the status is read fresh on every call.
        listener?.onNetworkChange(getNetworkStatus(context))
    }
}
