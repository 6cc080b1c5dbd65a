package com.naver.kaleido;

/**
 * Hears when the device's network comes or goes.
 */
interface NetworkStateChangeListener {
    void onNetworkStateChanged(NetworkState state);
}
