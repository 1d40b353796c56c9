/*
 * Starts a background TCP connection to a URL's host and reports whether that attempt could be
 * launched. isHostReachable works out the port, and tryConnect then launches a coroutine in this
 * object's Default-dispatcher scope that connects on the IO dispatcher.
 */
package util

import android.net.Uri
import android.webkit.URLUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutionException
import kotlin.coroutines.CoroutineContext

object NetworkReachability : CoroutineScope {

    private fun tryConnect( host: String?, port: Int): Boolean {

        try {
            launch {
                try {
                    withContext(Dispatchers.IO) {
                        Socket().use { socket ->
                            val socketAddress = InetSocketAddress(host, port)
                            // Waits at most 2000 ms. A timeout or refused connection is caught
                            // below and only logged.
                            socket.connect(socketAddress, 2000)
                        }
                    }

                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
            // Returns true once the coroutine is launched, before the connection finishes and
            // whatever its outcome.
            return true
        } catch (ex: Exception) {
            Timber.e(ex)
            return false
        }
    }

    /**
     * Start a connection attempt to the host of the given url.
     *
     * @param url service url
     * @return whether the connection attempt was started
     */
    @JvmStatic
    fun isHostReachable(url: String?): Boolean {
        val uri = Uri.parse(url)
        val port = uri.port
        val realPort = if (port == -1) if (URLUtil.isHttpsUrl(url)) 443 else 80 else port
        try {
            return tryConnect( uri.host, realPort)
        } catch (e: InterruptedException) {
            Timber.e(e)
        } catch (e: ExecutionException) {Timber.e(e)
        }
        return false
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default
}
