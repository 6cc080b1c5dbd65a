/*
 * Answers questions about the active network, read from ConnectivityManager. isConnected only asks
 * that a network exists and is connected. isWifiConnected also requires its type to be Wi-Fi. With
 * no active network, both return false rather than failing.
 */
package com.naver.plug.android.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network. Needs the ACCESS_NETWORK_STATE permission.
 */
public class NetworkUtils {
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, which both callers check before using it.
        return manager.getActiveNetworkInfo();
    }
}
