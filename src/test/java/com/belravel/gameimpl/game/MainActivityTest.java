/*
 * Each test gets cleared static recorders and a freshly set-up activity. The engine-facing methods
 * are then called in the order a game would use them. SDK init only completes once finishSplash
 * has run the clock past the splash, and login, logout and pay behave differently before and after
 * that point. Messages have the form sdkBridge|method|payload. lastJson parses the JSON payload of
 * the newest one, and lastCall finds the newest SDK call with a given name.
 */
package com.belravel.gameimpl.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baitian.datasdk.business.SaTrackManager;
import com.garvobex.data.business.UbSaTrackManager;
import com.garvobex.onesdk.BtOneSDKManager;
import com.garvobex.onesdk.frame.eneity.onesdk.GameRoleInfo;
import com.garvobex.seasdk.btcore.widget.SplashView;
import com.garvobex.ubsdk.social.SocialManager;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/**
 * The game screen as the engine drives it: the Application comes from the manifest, Robolectric
 * launches MainActivity, the tests call its public methods as the engine does and read what it
 * sends back from the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt by launch before every test, so no state carries over between tests through the
     * activity.
     */
    private MainActivity activity;

    /**
     * The recorders are static lists, so they are cleared before the activity is built. That way
     * they hold only what this activity sends from onCreate onward, and nothing left by an earlier
     * test.
     */
    @Before
    public void launch() {
        UnityPlayer.MESSAGES.clear();
        BtOneSDKManager.CALLS.clear();
        SocialManager.CALLS.clear();
        SaTrackManager.CALLS.clear();
        UbSaTrackManager.CALLS.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the main looper's clock by two seconds, running every task posted with a delay up
     * to then. The tests rely on that span to end the splash and deliver the SDK init result.
     */
    private static void finishSplash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been sent yet.
     */
    private static String lastMessage() {
        return UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
    }

    /**
     * The assertion message is the sent message itself, so a wrong method name shows what actually
     * arrived. Fields compared here are JSON strings, so the tests compare them as strings such as
     * "-1" and "0".
     */
    private static Map<?, ?> lastJson(String method) {
        String prefix = "sdkBridge|" + method + "|";
        assertTrue(lastMessage(), lastMessage().startsWith(prefix));
        return new Gson().fromJson(lastMessage().substring(prefix.length()), Map.class);
    }

    /**
     * Searches from the end, so the most recent call with that name wins. Element 0 of each record
     * is the method name and the rest are its arguments. A bare call to this helper serves as an
     * assertion that the call happened.
     */
    private static Object[] lastCall(List<Object[]> calls, String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) {
                return calls.get(i);
            }
        }
        throw new AssertionError("not called: " + name);
    }

    @Test
    public void startSendsLifeThenInitsSdkAfterSplashAndIgnoresInputUntilThen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertSame(activity, UnityPlayer.currentActivity);
        // During setup only the lifecycle message has been sent; the init answer must not arrive
        // before the splash ends.
        assertEquals(List.of("sdkBridge|SdkLife|onCreate"), UnityPlayer.MESSAGES);
        lastCall(BtOneSDKManager.CALLS, "onStart");
        lastCall(BtOneSDKManager.CALLS, "onResume");
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        assertTrue(decorView.getChildAt(decorView.getChildCount() - 1) instanceof SplashView);

        // While the splash covers the screen, key and touch events report not handled, and back
        // does not finish the activity.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        finishSplash();
        // Ending the splash adds the init answer with status 0 and takes the splash view off the
        // top of the decor view.
        assertEquals(List.of("sdkBridge|SdkLife|onCreate", "sdkBridge|SdkInitCallBack|0"), UnityPlayer.MESSAGES);
        assertFalse(decorView.getChildAt(decorView.getChildCount() - 1) instanceof SplashView);
        // Back still does not finish the activity once init is done.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void configurationChangeHidesNavigationBarOfResumedActivity() {
        View decorView = activity.getWindow().getDecorView();
        assertEquals(0, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The configuration change reaches the Application, not the activity. It sets the
        // hide-navigation flag on the resumed activity's decor view, and that flag was clear
        // before.
        activity.getApplication().onConfigurationChanged(new Configuration());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void loginFailsBeforeInitAndGivesSessionAfter() {
        // Before init, login answers at once with status -1 and empty session, platform and
        // description fields.
        activity.login();
        Map<?, ?> before = lastJson("LoginCallBack");
        assertEquals("-1", before.get("statusCode"));
        assertEquals("", before.get("btSessionId"));
        assertEquals("", before.get("platfromId"));
        assertEquals("", before.get("desc"));

        // After init, the answer has status 0, a non-empty session id and the platform id "local",
        // read from the key platfromId as sent.
        finishSplash();
        activity.login();
        Map<?, ?> after = lastJson("LoginCallBack");
        assertEquals("0", after.get("statusCode"));
        assertFalse(((String) after.get("btSessionId")).isEmpty());
        assertEquals("local", after.get("platfromId"));
    }

    @Test
    public void logoutAndExitAnswerTheGame() {
        finishSplash();
        activity.login();
        // Logout and exit each answer with status 0, and exit also tears the SDK down through
        // sdkDestroy.
        activity.logout();
        assertEquals("sdkBridge|LogoutCallBack|0", lastMessage());
        activity.exit();
        assertEquals("sdkBridge|OnExitCallBack|0", lastMessage());
        lastCall(BtOneSDKManager.CALLS, "sdkDestroy");
    }

    @Test
    public void payNeedsLoginAndIsAnsweredUnpaid() {
        finishSplash();
        int sent = UnityPlayer.MESSAGES.size();
        // Without a login, pay sends nothing at all, so the message count is unchanged.
        activity.pay("{\"productId\":\"gems_100\"}");
        assertEquals(sent, UnityPlayer.MESSAGES.size());

        activity.login();
        activity.pay("{\"productId\":\"gems_100\"}");
        // A logged-in pay is answered with -1, meaning unpaid. After logout, pay again sends
        // nothing, so the latest message is still the logout answer.
        assertEquals("sdkBridge|PayCallBack|-1", lastMessage());
        activity.logout();
        activity.pay("{\"productId\":\"gems_100\"}");
        assertEquals("sdkBridge|LogoutCallBack|0", lastMessage());
    }

    @Test
    public void roleReportsReachSdkWithTimesConverted() {
        // Numeric times in milliseconds are cut to seconds, so 1700000000000 becomes 1700000000.
        // Values already in seconds, and 0, pass unchanged. Second or millisecond strings become
        // formatted text, while "" and "0" become empty.
        activity.creatRole("{\"roleCTime\":1700000000000,\"registerTime\":1700000000,\"roleLevelMTime\":0,"
                + "\"loginTime\":\"1700000000\",\"lastLogoutTime\":\"1700000000000\",\"logoutTime\":\"\",\"onlineTime\":\"0\"}");
        GameRoleInfo role = (GameRoleInfo) lastCall(BtOneSDKManager.CALLS, "createRole")[1];
        assertEquals(Long.valueOf(1700000000L), role.getRoleCTime());
        assertEquals(Long.valueOf(1700000000L), role.getRegisterTime());
        assertEquals(Long.valueOf(0L), role.getRoleLevelMTime());
        assertEquals("2023-11-15 06:13:20", role.getLoginTime());
        assertEquals("2023-11-15 06:13:20", role.getLastLogoutTime());
        assertEquals("", role.getLogoutTime());
        assertEquals("", role.getOnlineTime());

        // Milliseconds are truncated rather than rounded: 1700000000123 becomes 1700000000.
        activity.enterGame("{\"roleLevelMTime\":1700000000123}");
        assertEquals(Long.valueOf(1700000000L), ((GameRoleInfo) lastCall(BtOneSDKManager.CALLS, "enterGame")[1]).getRoleLevelMTime());
        activity.upgradRole("{\"onlineTime\":\"1700003600\"}");
        // 1700003600 is 3600 seconds after the login value, so the formatted text is exactly one
        // hour later.
        assertEquals("2023-11-15 07:13:20", ((GameRoleInfo) lastCall(BtOneSDKManager.CALLS, "upgradRole")[1]).getOnlineTime());
    }

    @Test
    public void shareAnswersTheGameAndForumAsksForScreenshot() {
        activity.share("{\"sharePlatform\":\"line\",\"shareUrl\":\"https://example.org/a\",\"templateId\":7,"
                + "\"imgPath\":\"/sdcard/a.png\",\"extra\":{\"level\":3}}");
        // Share answers at once with status "2" and echoes the platform it was given.
        Map<?, ?> answer = lastJson("ShareCallBack");
        assertEquals("2", answer.get("statusCode"));
        assertEquals("line", answer.get("platform"));

        // The first open initialises the forum and then opens it. The forum's screenshot request
        // makes the activity ask the game to capture into screenshots4cafe.png, and the captured
        // path is passed on to forumImageWrite.
        activity.openForumWidget();
        lastCall(SocialManager.CALLS, "initForum");
        lastCall(SocialManager.CALLS, "openForum");
        SocialManager.getInstance().requestScreenShots();
        assertEquals("sdkBridge|CaptureScreenShots|screenshots4cafe.png", lastMessage());
        activity.finishCapture("/data/shot.png");
        assertEquals("/data/shot.png", lastCall(SocialManager.CALLS, "forumImageWrite")[1]);

        // A second open skips initialisation, so initForum is still recorded only once.
        activity.openForumWidget();
        assertEquals("openForum", SocialManager.CALLS.get(SocialManager.CALLS.size() - 1)[0]);
        assertEquals(1, SocialManager.CALLS.stream().filter(c -> c[0].equals("initForum")).count());
    }

    @Test
    public void reportsAndTrackingReachTheirSdks() {
        activity.trackEvent("level_up", "{\"lv\":2}");
        // trackEvent forwards the name and the JSON text unchanged, with null as a fourth
        // argument.
        assertArrayEquals(new Object[] {"trackEvent", "level_up", "{\"lv\":2}", null}, lastCall(BtOneSDKManager.CALLS, "trackEvent"));
        activity.sensorsTrack("{\"eventId\":\"shop_open\",\"properties\":{\"tab\":2,\"from\":\"menu\"},\"isFlush\":true}");
        // Property values become strings, so 2 becomes "2". A JSON boolean isFlush is passed as
        // true.
        assertArrayEquals(new Object[] {"shop_open", Map.of("tab", "2", "from", "menu"), true}, SaTrackManager.CALLS.get(0));
        activity.ubSensorsTrack("{\"eventId\":\"battle_end\",\"isFlush\":\"false\"}");
        // Without properties the map is empty, and an isFlush given as the string "false" still
        // becomes the boolean false.
        assertArrayEquals(new Object[] {"battle_end", Map.of(), false}, UbSaTrackManager.CALLS.get(0));

        activity.onFinishNewRoleTutorial();
        lastCall(BtOneSDKManager.CALLS, "onFinishNewRoleTutorial");
        activity.onObtainNewRolePack();
        lastCall(BtOneSDKManager.CALLS, "onObtainNewRolePack");
        activity.onEnterSeriveFail("500");
        // The game's failure calls are renamed for the SDK, and each passes its code under the key
        // eCode.
        assertArrayEquals(new Object[] {"onLoginServerFail", "eCode", "500"}, lastCall(BtOneSDKManager.CALLS, "onLoginServerFail"));
        activity.onCreatPlayerFail("501");
        assertArrayEquals(new Object[] {"onCreateRoleFail", "eCode", "501"}, lastCall(BtOneSDKManager.CALLS, "onCreateRoleFail"));
        activity.rateUs();
        assertSame(activity, lastCall(BtOneSDKManager.CALLS, "rateUs")[1]);
    }

    @Test
    public void infoQueriesReadResourcesNetworkAndSdk() {
        // These values come from the app's resources, as set up for the test build.
        assertEquals("10001", activity.getGameId());
        assertEquals("2", activity.getGamePlatformId());
        assertEquals("3", activity.getGameChannelId());
        assertEquals("release", activity.getSdkEnvironment());
        assertEquals(1, activity.getFlavors());

        ConnectivityManager cm = (ConnectivityManager) activity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network counts as connected but not as mobile. A connected mobile
        // network counts as mobile. With no active network both answers are false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(activity.isNetworkConnected());
        assertFalse(activity.isMobileContected());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(activity.isMobileContected());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(activity.isNetworkConnected());
        assertFalse(activity.isMobileContected());

        // Before login the device JSON is "{}" and the user id is empty. After a successful login
        // the user id becomes the session's platform id, "local".
        assertEquals("{}", activity.getDevJson());
        assertEquals("", activity.getCurrentUserId());
        finishSplash();
        activity.login();
        assertEquals("local", activity.getCurrentUserId());
    }

    @Test
    public void closeGameFinishesAndKillsProcess() {
        activity.closeGame();
        assertTrue(activity.isFinishing());
        // Robolectric records the kill of the test's own pid instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
