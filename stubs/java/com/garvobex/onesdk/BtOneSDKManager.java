// Stand-in for the platform SDK facade (sign-in, billing, role and event reports). No server:
// init, login (a local session), logout and exit succeed; pay answers unpaid (-1), as there is no
// billing service; everything else records what it was given in CALLS.
package com.garvobex.onesdk;

import android.app.Activity;
import android.content.Intent;

import com.garvobex.onesdk.frame.eneity.onesdk.GameRoleInfo;
import com.garvobex.onesdk.frame.eneity.onesdk.LoginReusltInfo;
import com.garvobex.onesdk.frame.eneity.onesdk.SDKInitInfo;
import com.garvobex.onesdk.frame.eneity.onesdk.SDKPaymentInfo;
import com.garvobex.onesdk.frame.listener.OnSDKListener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The static sdkInit sets the listener on the single shared instance. sdkLogin, sdkLogout, sdkExit
 * and sdkPay answer that listener at once on the calling thread, so calling any of them before
 * sdkInit throws a NullPointerException.
 */
public class BtOneSDKManager {
    /** Each call as {name, arguments...}. */
    public static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();
    private static final BtOneSDKManager INSTANCE = new BtOneSDKManager();

    private OnSDKListener listener;
    private String currentUserId = "";

    public static BtOneSDKManager getInstance() {
        return INSTANCE;
    }

    private static void record(Object... call) {
        CALLS.add(call);
    }

    public static void sdkInit(SDKInitInfo info, OnSDKListener listener) {
        record("sdkInit", info);
        INSTANCE.listener = listener;
        listener.onInit(0);
    }

    public void onStart(Activity activity) {
        record("onStart", activity);
    }

    public void onRestart(Activity activity) {
        record("onRestart", activity);
    }

    public void onResume(Activity activity) {
        record("onResume", activity);
    }

    public void onPause(Activity activity) {
        record("onPause", activity);
    }

    public void onStop(Activity activity) {
        record("onStop", activity);
    }

    public void onDestroy(Activity activity) {
        record("onDestroy", activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        record("onActivityResult", activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        record("onNewIntent", activity, intent);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        record("onRequestPermissionsResult", activity, requestCode, permissions, grantResults);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        record("onWindowFocusChanged", activity, hasFocus);
    }

    public void sdkDestroy() {
        record("sdkDestroy");
    }

    public void sdkLogin() {
        record("sdkLogin");
        LoginReusltInfo info = new LoginReusltInfo();
        info.btSessionId = UUID.randomUUID().toString();
        info.platfromId = "local";
        info.desc = "local session";
        currentUserId = "local";
        listener.onLogin(info, 0);
    }

    public void sdkLogout() {
        record("sdkLogout");
        currentUserId = "";
        listener.onLogout(0);
    }

    public void sdkExit() {
        record("sdkExit");
        listener.onExit(0);
    }

    public void sdkPay(SDKPaymentInfo info) {
        record("sdkPay", info);
        listener.onPay(-1);
    }

    public void createRole(GameRoleInfo info) {
        record("createRole", info);
    }

    public void enterGame(GameRoleInfo info) {
        record("enterGame", info);
    }

    public void upgradRole(GameRoleInfo info) {
        record("upgradRole", info);
    }

    /**
     * In this stub this is a fixed empty JSON object, whatever the device.
     */
    public String getDevJson() {
        return "{}";
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void onLoginServerFail(String key, String value) {
        record("onLoginServerFail", key, value);
    }

    public void onCreateRoleFail(String key, String value) {
        record("onCreateRoleFail", key, value);
    }

    public void trackEvent(String eventName, String data, Map<String, String> extra) {
        record("trackEvent", eventName, data, extra);
    }

    public void onFinishNewRoleTutorial() {
        record("onFinishNewRoleTutorial");
    }

    public void onObtainNewRolePack() {
        record("onObtainNewRolePack");
    }

    public void rateUs(Activity activity) {
        record("rateUs", activity);
    }
}
