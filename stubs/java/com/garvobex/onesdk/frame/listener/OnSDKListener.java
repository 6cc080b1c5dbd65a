// Stand-in for the platform SDK's (sign-in, billing, reports) result listener.
package com.garvobex.onesdk.frame.listener;

import com.garvobex.onesdk.frame.eneity.onesdk.LoginReusltInfo;

public interface OnSDKListener {
    void onInit(int retCode);

    void onLogin(LoginReusltInfo loginReusltInfo, int retCode);

    void onLogout(int retCode);

    void onExit(int retCode);

    void onPay(int retCode);
}
