package pinning

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Whether the device is online. Monitoring (started by the screens while resumed) follows the
 * system's default network and tells a listener when the connection goes and comes back; until it
 * has first looked, the device counts as online and a request finds out for itself.
 */
object NetworkUtils {
    interface ConnectionListener {
        fun onConnectionLost()
        fun onConnectionRestored()
    }

    @Volatile private var connected = true
    private var manager: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    @JvmStatic fun isConnected(): Boolean = connected

    @JvmStatic fun isMonitoring(): Boolean = callback != null

    @JvmStatic
    fun startMonitoring(context: Context, listener: ConnectionListener) {
        stopMonitoring()
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager = cm
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(true, listener)
            override fun onLost(network: Network) = update(false, listener)
        }
        callback = cb
        cm.registerDefaultNetworkCallback(cb)
    }

    @JvmStatic
    fun stopMonitoring() {
        callback?.let { manager?.unregisterNetworkCallback(it) }
        callback = null
    }

    /** Reads the current state again from the system. */
    @JvmStatic
    fun refresh() {
        val cm = manager ?: return
        connected = cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    private fun update(online: Boolean, listener: ConnectionListener) {
        val changed = connected != online
        connected = online
        if (changed) if (online) listener.onConnectionRestored() else listener.onConnectionLost()
    }
}
