/*
 * Hosts the Unity player and bridges it to the OneSDK layer. Android lifecycle events are
 * forwarded to BtOneSDKManager, public methods take JSON strings that Gson turns into SDK objects,
 * and SDK outcomes go back through UnitySendMessage to the "sdkBridge" object under names such as
 * SdkInitCallBack, LoginCallBack or PayCallBack. A splash screen runs first; its finish sets
 * finishSplash, which unlocks input dispatch, and starts initialisation. The flags initing and
 * hasInit, set by the SDK listener, guard init and login, and hasLogin guards payment, so the
 * calls need the order init, login, pay. Most SDK calls are posted to the UI thread.
 */
package com.belravel.gameimpl.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.baitian.datasdk.business.SaTrackManager;
import com.baitian.datasdk.util.ContextUtil;
import com.garvobex.data.business.UbSaTrackManager;
import com.garvobex.onesdk.BtOneSDKManager;
import com.garvobex.onesdk.frame.eneity.onesdk.GameRoleInfo;
import com.garvobex.onesdk.frame.eneity.onesdk.LoginReusltInfo;
import com.garvobex.onesdk.frame.eneity.onesdk.SDKInitInfo;
import com.garvobex.onesdk.frame.eneity.onesdk.SDKPaymentInfo;
import com.garvobex.onesdk.frame.listener.OnSDKListener;
import com.garvobex.seasdk.btcore.common.share.ShareObject;
import com.garvobex.seasdk.btcore.common.util.BTResourceUtil;
import com.garvobex.seasdk.btcore.common.util.BTScreenUtil;
import com.garvobex.seasdk.btcore.common.util.NetworkUtils;
import com.garvobex.seasdk.btcore.common.util.UbStringMap;
import com.garvobex.seasdk.btcore.common.util.http.GsonUtil;
import com.garvobex.seasdk.btcore.widget.SplashView;
import com.garvobex.ubsdk.social.ForumListener;
import com.garvobex.ubsdk.social.ShareListener;
import com.garvobex.ubsdk.social.SocialManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MainActivity extends UnityPlayerActivity {
    /**
     * One formatter shared by every role time conversion; the static block fixes its zone to
     * GMT+8, so formatted times do not follow the device zone.
     */
    private static SimpleDateFormat defaultSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private volatile Gson gson;

    /**
     * Takes the Gson instance from the GsonUtil singleton on first use and reuses it for every
     * later parse and serialisation.
     */
    public Gson getGson(){
        if (gson == null) {
            gson = GsonUtil.getInstance().getGson();
        }

        return gson;
    }

    /**
     * Created and registered with SocialManager at most once, by setShareListener, the first time
     * share runs.
     */
    private volatile ShareListener shareListener;
    /**
     * Set only by the forum init callback; while false, openForumWidget runs init instead of
     * opening the forum.
     */
    private  volatile boolean forumInited;
    /**
     * True only after onInit reports retCode 0; login checks it before contacting the SDK.
     */
    private boolean hasInit;
    /**
     * Set by initSDK and cleared in onInit, so repeated initSDK calls made before the SDK answers
     * are ignored.
     */
    private boolean initing;
    /**
     * Set by onLogin on retCode 0 and cleared by onLogout; pay refuses to run while it is false.
     */
    private boolean hasLogin;

    static {
        // Runs once at class load, before any role time can be formatted.
        defaultSdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full screen is requested ahead of super.onCreate, where the Unity player activity sets
        // up its view.
        BTScreenUtil.getInstance(this).requestFullScreen(this);
        super.onCreate(savedInstanceState);

        ContextUtil.init(this);

        // The splash finish callback is the only place that sets finishSplash and the only caller
        // of initSDK in this class, so input stays blocked and the SDK stays uninitialised until
        // the splash ends.
        SplashView.showSplashView(this, new SplashView.SplashFinishListener() {
            @Override
            public void onFinish() {
                finishSplash = true;
                initSDK();
            }
        });

        // Unity hears about onCreate at once, before the splash ends and before the SDK has been
        // initialised.
        unityMessage("sdkBridge","SdkLife","onCreate" );
    }

    @Override
    protected void onStart() {
        super.onStart();

        BtOneSDKManager.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        BtOneSDKManager.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        BtOneSDKManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BtOneSDKManager.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        BtOneSDKManager.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        // The SDK is told about destruction before super.onDestroy tears the activity down, the
        // reverse of the other lifecycle hooks, which call super first.
        BtOneSDKManager.getInstance().onDestroy(this);
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BtOneSDKManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BtOneSDKManager.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BtOneSDKManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BtOneSDKManager.getInstance().onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key only logs and never finishes the
        // activity.
        ubAppLog("------------------onBackPressed-----------------");
    }

    /**
     * 初始化SDK
     */
    public void initSDK() {
        // onInit clears this flag, so a second call while the SDK is still initialising returns at
        // once.
        if(initing) return;
        initing = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ubAppLog("-----------initSDK()-----------");
                // sdkListener receives this onInit and every later login, logout, exit and pay
                // result.
                BtOneSDKManager.sdkInit(getInitInfo(), sdkListener);
            }
        });
    }

    /**
     * 获取SDK的初始化信息
     */
    private SDKInitInfo getInitInfo() {
        SDKInitInfo initInfo = new SDKInitInfo();
        initInfo.setmCtx(this);
        // Passes this activity as the SDK context and turns the restart support option off.
        initInfo.setSupportReStart(false);
        return initInfo;
    }

    /**
     * Registers one listener for the activity's lifetime; later calls see it non-null and skip.
     */
    private void setShareListener(){
        if (shareListener == null) {
            shareListener = new ShareListener() {
                // One map is reused by all three callbacks; each call overwrites both keys before
                // serialising, so a cancel reaches Unity as {"statusCode":"1","platform":...}.
                private Map<String , String> result = new ArrayMap<String , String>();
                @Override
                public void onShareSuccess(String platform) {
                    // Status codes: 0 success, 1 cancel, 2 error.
                    result.put("statusCode", "0");
                    result.put("platform", platform);
                    unityMessage("sdkBridge", "ShareCallBack", getGson().toJson(result));
                }

                @Override
                public void onShareCancel(String platform) {
                    result.put("statusCode", "1");
                    result.put("platform", platform);
                    unityMessage("sdkBridge", "ShareCallBack", getGson().toJson(result));
                }

                @Override
                public void onShareError(String platform) {
                    result.put("statusCode", "2");
                    result.put("platform", platform);
                    unityMessage("sdkBridge", "ShareCallBack", getGson().toJson(result));
                }
            };
            SocialManager.getInstance().setShareListener(shareListener);
        }
    }

    /**
     * SDK回调监听
     */
    OnSDKListener sdkListener = new OnSDKListener() {
        @Override
        public void onInit(int retCode) {
            // initing is cleared on every result, success or not, so initSDK can run again after a
            // failure; only retCode 0 sets hasInit. Unity receives the raw code as text, e.g. "0".
            initing = false;
            hasInit = retCode == 0;
            ubAppLog("onInit:" + retCode);
            unityMessage("sdkBridge","SdkInitCallBack",  "" + retCode);
        }

        @Override
        public void onLogin(LoginReusltInfo loginReusltMessage, int retCode) {
            hasLogin = retCode == 0;
            Map<String, String> loginReusltMessageCopy = new ArrayMap<String, String>();
            loginReusltMessageCopy.put("statusCode", "" + retCode);
            // On failure the session, platform id and desc are sent as empty strings and
            // loginReusltMessage is not read, so a failed login yields statusCode "-1" with three
            // empty fields. On success the values go through string concatenation, so a null desc
            // becomes the text "null".
            loginReusltMessageCopy.put("btSessionId", !hasLogin ? "" : loginReusltMessage.btSessionId);
            loginReusltMessageCopy.put("platfromId", !hasLogin ? "" : "" + loginReusltMessage.platfromId);
            loginReusltMessageCopy.put("desc", !hasLogin ? "" : "" + loginReusltMessage.desc);
            unityMessage("sdkBridge", "LoginCallBack", getGson().toJson(loginReusltMessageCopy));
        }

        @Override
        public void onLogout(int retCode) {
            // hasLogin is cleared whatever retCode is, so pay is blocked after any logout result.
            hasLogin = false;
            unityMessage("sdkBridge","LogoutCallBack",  String.valueOf(retCode));
        }

        @Override
        public void onExit(int retCode) {
            ubAppLog("onExit Call Back:" + retCode);
            // Only a zero code destroys the SDK; Unity is told about the exit in every case.
            if (retCode == 0) {
                BtOneSDKManager.getInstance().sdkDestroy();
            }

            MainActivity.this.unityMessage("sdkBridge","OnExitCallBack",  "" + retCode);
        }

        @Override
        public void onPay(int retCode) {
            //支付回调
            unityMessage("sdkBridge","PayCallBack",  String.valueOf(retCode));
        }
    };


    /**
     * 登录
     */
    public void login() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before a successful onInit, the result is made up locally and reaches Unity as a
                // LoginCallBack with statusCode -1, without contacting the SDK.
                if(hasInit){
                    BtOneSDKManager.getInstance().sdkLogin();
                }else{
                    LoginReusltInfo loginReusltMessage = new LoginReusltInfo();
                    sdkListener.onLogin(loginReusltMessage, -1); // 未初始化，或者初始化未完成的情况，不允许登录回调告知游戏，登录失败。
                }
            }
        });
    }

    /**
     * role report
     *
     * @param _data 角色信息JSON
     */
    public void creatRole(String _data) {
        GameRoleInfo roleInfo = buildGameRoleInfo(_data);
        BtOneSDKManager.getInstance().createRole(roleInfo);
    }

    public void enterGame(String _data) {
        GameRoleInfo roleInfo = buildGameRoleInfo(_data);
        BtOneSDKManager.getInstance().enterGame(roleInfo);
    }

    public void upgradRole(String _data) {
        GameRoleInfo roleInfo = buildGameRoleInfo(_data);
        BtOneSDKManager.getInstance().upgradRole(roleInfo);
    }

    /**
     * 支付接口
     *
     * @param _data 支付信息JSON
     */
    public void pay(final String _data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a successful login the request is only logged; no PayCallBack is sent to
                // Unity.
                if(!hasLogin){
                    ubAppLog("请登录后再调用支付接口。");
                    return;
                }else{
                    BtOneSDKManager.getInstance().sdkPay(buildPayInfo(_data));
                }
            }
        });
    }

    public GameRoleInfo buildGameRoleInfo(String _data) {

        ubAppLog("GameRoleInfo" + _data);
        // Creation, registration and level-change times below become whole seconds, while login,
        // logout, last-logout and online times become GMT+8 text in the yyyy-MM-dd HH:mm:ss
        // pattern. A missing or zero time becomes an empty date string.
        GameRoleInfo gameRoleInfo = getGson().fromJson(_data, new TypeToken<GameRoleInfo>() {
        }.getType());

        gameRoleInfo.setRoleCTime(timeStamp2TimeStampSec(gameRoleInfo.getRoleCTime()));
        gameRoleInfo.setLoginTime(timestamp2Date(gameRoleInfo.getLoginTime()));
        gameRoleInfo.setLastLogoutTime(timestamp2Date(gameRoleInfo.getLastLogoutTime()));
        gameRoleInfo.setRegisterTime(timeStamp2TimeStampSec(gameRoleInfo.getRegisterTime()));
        gameRoleInfo.setLogoutTime(timestamp2Date(gameRoleInfo.getLogoutTime()));
        gameRoleInfo.setOnlineTime(timestamp2Date(gameRoleInfo.getOnlineTime()));
        gameRoleInfo.setRoleLevelMTime(timeStamp2TimeStampSec(gameRoleInfo.getRoleLevelMTime()));
        return gameRoleInfo;
    }

    private Long timeStamp2TimeStampSec(Long timestamp) {
        // Any non-null, non-zero value whose decimal text is not exactly 10 characters is taken as
        // milliseconds and divided by 1000, e.g. 1700000000123 (13 digits) becomes 1700000000; a
        // 10-digit value is kept. Integer division drops the leftover milliseconds.
        if (timestamp != null && 0L != timestamp && ("" + timestamp).length() != 10) {
            return timestamp / 1000;
        }
        return timestamp;
    }

    private Long timeStamp2TimeStampSec(String timestamp) {
        return timeStamp2TimeStampSec(toLongTime(timestamp));
    }

    private Long timeStamp2TimeStampMillis(String timestamp) {
        return timeStamp2TimeStampMillis(toLongTime(timestamp));
    }

    private String timestamp2Date(String timestamp) {
        return timestamp2Date(toLongTime(timestamp));
    }

    private Long toLongTime(String timestamp) {
        // Empty text and "0" both mean no time and map to null; other text goes to Long.parseLong,
        // which throws NumberFormatException for non-digits.
        if (TextUtils.isEmpty(timestamp) || "0".equals(timestamp)) {
            return null;
        }
        return Long.parseLong(timestamp);
    }

    private Long timeStamp2TimeStampMillis(Long timestamp) {
        // Mirror of the seconds rule: a value whose text is not 13 characters long is taken as
        // seconds and multiplied by 1000, so 1700000000 becomes 1700000000000.
        if (timestamp != null && 0L != timestamp && ("" + timestamp).length() != 13) {
            return timestamp * 1000;
        }
        return timestamp;
    }

    private String timestamp2Date(Long timestamp) {
        timestamp = timeStamp2TimeStampMillis(timestamp);
        // Null and zero both yield an empty string instead of a formatted epoch.
        if (timestamp == null || 0L == timestamp) {
            return "";
        }
        return defaultSdf.format(new Date(timestamp));
    }

    public SDKPaymentInfo buildPayInfo(String _data) {
        ubAppLog("buildPayInfo:" + _data);
        // The pay JSON is mapped field by field onto SDKPaymentInfo with no conversion, unlike the
        // role times.
        return getGson().fromJson(_data, new TypeToken<SDKPaymentInfo>() {
        }.getType());
    }

    public void logout() {
        BtOneSDKManager.getInstance().sdkLogout();
    }

    public void exit() {
        BtOneSDKManager.getInstance().sdkExit();
    }


    public String getDevJson() {
        return BtOneSDKManager.getInstance().getDevJson();
    }

    public boolean isMobileContected() {
        // True only for a live connection that is not Wi-Fi, both checked through NetworkUtils on
        // the application context.
        return isNetworkConnected() && !NetworkUtils.isWifiNetWork(getApplication());
    }

    public boolean isNetworkConnected() {
        return NetworkUtils.isNetworkConnected(getApplication());
    }

    public void unityMessage(String objectName, String methodName, String message) {
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
    }

    public String getCurrentUserId() {
        // Any exception from the SDK is printed and turned into an empty id, so callers get ""
        // instead of an exception.
        try {
           return BtOneSDKManager.getInstance().getCurrentUserId();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void onEnterSeriveFail(final String eCode){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The failure code goes to the SDK under the literal key "eCode"; role-creation
                // failure below uses the same key.
                BtOneSDKManager.getInstance().onLoginServerFail("eCode", eCode);
            }
        });
    }

    public void onCreatPlayerFail(final String eCode){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BtOneSDKManager.getInstance().onCreateRoleFail("eCode", eCode);
            }
        });
    }

    public void trackEvent(String eventName,String _data){
        // Event data is passed through unparsed, with null as the third argument.
        BtOneSDKManager.getInstance().trackEvent(eventName,_data,null);
    }

    public void rateUs(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BtOneSDKManager.getInstance().rateUs(MainActivity.this);
            }
        });
    }

    public void onFinishNewRoleTutorial(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BtOneSDKManager.getInstance().onFinishNewRoleTutorial();
            }
        });
    }

    public void onObtainNewRolePack(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BtOneSDKManager.getInstance().onObtainNewRolePack();
            }
        });
    }

    public void sensorsTrack(final String _data){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The JSON must hold eventId, a properties object and an isFlush flag;
                // ubSensorsTrack below reads the same keys but reports through UbSaTrackManager.
                UbStringMap paramap = getGson().fromJson(_data, new TypeToken<UbStringMap>() {
                }.getType());
                Map<String, String> propertiesMap = paramap.getMap("properties");
                SaTrackManager.sensorsTrack(paramap.getString("eventId"),propertiesMap,paramap.getBoolean("isFlush"));
            }
        });
    }

    public String getGameId(){
        // Each id is an integer resource looked up by name and returned as its decimal text.
        return BTResourceUtil.findIntegerByName(this, "garvobexId") + "";
    }

    public String getGamePlatformId(){
        return BTResourceUtil.findIntegerByName(this, "btplatformId") + "";
    }

    public String getGameChannelId(){
        return BTResourceUtil.findIntegerByName(this, "btchannelId") + "";
    }

    public void ubSensorsTrack(final String _data){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UbStringMap paramap = getGson().fromJson(_data, new TypeToken<UbStringMap>() {
                }.getType());

                Map<String, String> propertiesMap = paramap.getMap("properties");
                UbSaTrackManager.sensorsTrack(paramap.getString("eventId"),propertiesMap,paramap.getBoolean("isFlush"));

            }
        });
    }

    public void share(final String _data){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setShareListener();
                ubAppLog("_data:" + _data);
                ShareObject shareObject = null;
                UbStringMap paramap = getGson().fromJson(_data, new TypeToken<UbStringMap>() {
                }.getType());
                // Expected keys: sharePlatform, shareUrl, templateId, imgPath and an extra object;
                // the outcome arrives later through the share listener as a ShareCallBack.
                Map<String, String> extraMap = paramap.getMap("extra");
                shareObject = ShareObject.newBuilder().sharePlatform(paramap.getString("sharePlatform"))
                                .shareUrl(paramap.getString("shareUrl")).templateId(paramap.getString("templateId"))
                                .imgPath(paramap.getString("imgPath")).extra(extraMap).build();
                SocialManager.getInstance().share(MainActivity.this, shareObject);
            }
        });
    }

    public void openForumWidget(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call only starts forum init, which opens the forum itself on success;
                // once init has succeeded, later calls open it directly.
                if(forumInited){
                    SocialManager.getInstance().openForum(MainActivity.this);
                }else{
                    initForum();
                }
            }
        });
    }

    private void initForum(){
        SocialManager.getInstance().initForum(this, new ForumListener() {
            @Override
            public void onInit(boolean isSuccess) {
                // A failed init leaves forumInited false, so the next openForumWidget call tries
                // init again.
                forumInited = isSuccess;
                if(isSuccess){
                    //初始化成功
                    SocialManager.getInstance().openForum(MainActivity.this);
                }
            }

            @Override
            public void onStartScreenShots() {
                // Asks Unity to capture a screenshot under a fixed file name; finishCapture takes
                // a saved path and hands it to the forum image writer.
                MainActivity.this.unityMessage("sdkBridge","CaptureScreenShots","screenshots4cafe.png");
            }
        });
    }

    public void closeGame(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After finish, the app's own process is killed, ending the Unity player and the
                // SDK together.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public String getSdkEnvironment(){
        return BTResourceUtil.findStringByName("sdk_environment");
    }

    public int getFlavors(){
        return BTResourceUtil.findIntegerByName("app_flavors");
    }

    private void ubAppLog(String msg){
        // Both log helpers write under tag BtsdkLog with the current millis joined to a source
        // prefix, e.g. "<millis>app->onInit:0" here and "<millis>unityLog->..." in ubLog.
        Log.d("BtsdkLog" , System.currentTimeMillis() + "app->" + msg);
    }

    public void ubLog(String msg){
        Log.d("BtsdkLog" , System.currentTimeMillis() + "unityLog->" + msg);
    }

    public void finishCapture(final String savePath){
        ubAppLog("savePath:" + savePath);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SocialManager.getInstance().forumImageWrite(MainActivity.this, savePath);
            }
        });
    }

    /**
     * Set only when the splash finishes; the input overrides below swallow events while it is
     * false.
     */
    private boolean finishSplash;

    public boolean dispatchKeyEvent(KeyEvent event) {
        ubAppLog("dispatchKeyEvent->var1:" + event);
        // Before the splash ends, events return false without reaching super, so neither the views
        // nor the Unity player see them; key up, key down, touch and generic motion below use the
        // same gate.
        if(finishSplash){
            return super.dispatchKeyEvent(event);
        }else{
            return false;
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ubAppLog("onKeyUp->var1:" + keyCode + " var2:" + event);
        if(finishSplash){
            return super.onKeyUp(keyCode, event);
        }else{
            return false;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ubAppLog("onKeyDown->var1:" + keyCode + " var2:" + event);
        if(finishSplash){
            return super.onKeyDown(keyCode, event);
        }else{
            return false;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        ubAppLog("onTouchEvent->var1:" + event);
        if(finishSplash){
            return super.onTouchEvent(event);
        }else{
            return false;
        }
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        ubAppLog("onGenericMotionEvent->var1:" + event);
        if(finishSplash){
            return super.onGenericMotionEvent(event);
        }else{
            return false;
        }
    }
}
