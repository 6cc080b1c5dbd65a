package com.naver.kaleido;

/**
 * The manual agent on Android. Syncs happen only when the app asks, so app and network changes
 * are only logged.
 */
class SyncAgentManualAndroid extends SyncAgentManual implements ApplicationStateChangeListener, NetworkStateChangeListener {
    @Override
    public void onForeground() {
        log.info("{}Application comes up to the foreground", headL);
    }

    @Override
    public void onBackground() {
        log.info("{}Application goes into the background", headL);
    }

    @Override
    public void onNetworkStateChanged(NetworkState state) {
        log.info("{}Network state is changed to {}", headL, state);
    }
}
