/*
 * A subclassing hook for changes of the default network. startListening registers one
 * NetworkCallback whose onAvailable and onLost forward to the overridable onAvailable and
 * onUnavailable, and stopListening unregisters it. The listening flag pairs every registration
 * with exactly one unregistration, and isConnected answers the current state on demand.
 */
package digital.layers.Portal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Follows the default network through ConnectivityManager. Override onAvailable and
 * onUnavailable; they run on the connectivity thread, not the UI thread.
 */
public class NetworkListener {
    private final ConnectivityManager connectivityManager;
    private boolean listening = false;

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            NetworkListener.this.onAvailable();
        }

        @Override
        public void onLost(Network network) {
            // Only loss of the default network is reported; a switch between networks can give
            // onUnavailable followed by onAvailable.
            NetworkListener.this.onUnavailable();
        }
    };

    public NetworkListener(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void onAvailable() {
    }

    public void onUnavailable() {
    }

    public boolean isConnected() {
        // Null when no network is active, which reads as not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // A callback can be registered only once, hence the flag.
    public void startListening() {
        if (listening) {
            return;
        }
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        listening = true;
    }

    public void stopListening() {
        if (!listening) {
            return;
        }
        connectivityManager.unregisterNetworkCallback(networkCallback);
        listening = false;
    }
}
