/*
 * Forwards the system's default-network callbacks to the registered listeners as AVAILABLE or
 * UNAVAILABLE. Listeners hear only the changes that come after they register, because no current
 * state is replayed.
 */
package com.naver.kaleido;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the default network and tells every registered listener when it becomes available or
 * is lost.
 */
class NetworkStateManager {
    static final Logger log = LoggerFactory.getLogger(NetworkStateManager.class);

    /**
     * Copy-on-write lets the callback iterate over a snapshot while register adds from another
     * thread.
     */
    private final List<NetworkStateChangeListener> listeners = new CopyOnWriteArrayList<>();

    NetworkStateManager(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service no callback is registered, and listeners are never notified.
        if (manager == null) {
            log.warn("No connectivity service; network changes are not followed.");
            return;
        }
        // registerDefaultNetworkCallback needs API level 24 and the ACCESS_NETWORK_STATE
        // permission.
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListeners(NetworkState.AVAILABLE);
            }

            @Override
            public void onLost(Network network) {
                notifyListeners(NetworkState.UNAVAILABLE);
            }
        });
    }

    void register(NetworkStateChangeListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(NetworkState state) {
        log.info("network is {}", state);
        for (NetworkStateChangeListener listener : listeners) {
            listener.onNetworkStateChanged(state);
        }
    }
}
