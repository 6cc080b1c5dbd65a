package com.naver.kaleido;

/**
 * Hears when the app comes to the foreground or goes to the background.
 */
interface ApplicationStateChangeListener {
    void onForeground();

    void onBackground();
}
