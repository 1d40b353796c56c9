/*
 * Forwards connectivity changes to one listener. start stores the listener, then registers a
 * single shared callback whose onAvailable reports true and onLost reports false. The listener is
 * stored first because the system may fire the callback as soon as it is registered.
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import com.urbanairship.UAirship;

import networking.NetworkEvents;

public class NetworkMonitor {

    private NetworkEvents.NetworkStateListener listener;

    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback(){

                @Override
                public void onAvailable(@NonNull Network network) {
                    // The listener is still null if register is called directly before start; such
                    // events are dropped, not queued.
                    if (listener != null) {
                        listener.onNetworkStateChanged(true);
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    if (listener != null) {
                        listener.onNetworkStateChanged(false);
                    }
                }
            };

    public void register() {
        ConnectivityManager connectivityManager = (ConnectivityManager) UAirship.k().getSystemService(Context.CONNECTIVITY_SERVICE);

        try{
            // Below API 24 there is no default-network callback, so this request matches every
            // network with internet capability. onLost for one network can then report false while
            // another network is still up.
            if(Build.VERSION.SDK_INT >= 24){
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                // Fallback for SDK < 24
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                connectivityManager.registerNetworkCallback(request, networkCallback);
            }
        } catch (SecurityException e){
            // Thrown when the app lacks network-state permission; registration fails and the
            // listener is never notified.
            com.urbanairship.e_2.n(e, "" + "NetworkMonitor failed to register network callback!");
        } catch (IllegalArgumentException e){
            // The callback is already registered; it keeps delivering to the current listener.
        }
    }

    public void start (NetworkEvents.NetworkStateListener listener) {
        this.listener = listener;
        register();
    }
}
