/*
 * Checks when GameApplication's start gate launches LoadResActivity. An OBB whose size is not
 * confirmed, or a runtime permission not yet granted, sends the app to the loading screen. A
 * stored OBB result counts only for a file of the exact expected size. A stored referrer is passed
 * on once and then cleared. The manifest helpers and config flags are shared with
 * LoadResActivityTest, and each result is read from exitApp and from the next activity started.
 */
package com.garvobex.seasdk.btcore.app;

import static com.garvobex.seasdk.btcore.app.LoadResActivityTest.app;
import static com.garvobex.seasdk.btcore.app.LoadResActivityTest.obbFile;
import static com.garvobex.seasdk.btcore.app.LoadResActivityTest.requestCameraInManifest;
import static com.garvobex.seasdk.btcore.app.LoadResActivityTest.setObbSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belravel.gameimpl.game.GameApplication;
import com.garvobex.seasdk.btcore.common.util.BtFileUtil;

import java.io.FileOutputStream;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start gate of BaseSdkApplication, on a second GameApplication attached to the test's base
 * context. Robolectric runs one process, so a thread plays the :loadres process: once the main
 * process has reset FLAG_LOAD_FINISH and started the loading screen, it writes the loading
 * screen's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartGateTest {

    /**
     * The helper thread polls every 5 ms until FLAG_LOAD_FINISH reads "false", which the gate
     * writes before starting the loading screen. It then writes the exit answer before setting the
     * finish flag to true, so the answer is in place once the finish flag turns true.
     */
    private static GameApplication startApp(final boolean exitAnswer) {
        final Context base = app().getBaseContext();
        Thread loadres = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!"false".equals(BtFileUtil.readConfigFromFile(base, LoadResActivity.FLAG_LOAD_FINISH, null))) {
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                BtFileUtil.writeBooleanConfigToFile(base, LoadResActivity.FLAG_EXITAPP, exitAnswer);
                BtFileUtil.writeBooleanConfigToFile(base, LoadResActivity.FLAG_LOAD_FINISH, true);
            }
        });
        loadres.start();
        GameApplication gameApp = new GameApplication();
        gameApp.attachBaseContext(base);
        // When the gate never started the loading screen, the thread is still polling.
        // Interrupting it stops it before it can write flags that a later test would read.
        loadres.interrupt();
        return gameApp;
    }

    /**
     * Returns null when no activity was started. Each call consumes one intent from Robolectric's
     * queue.
     */
    private static String startedActivity() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * The process end that follows is refused here, as it would end the test JVM.
     */
    @Test
    public void unconfirmedObbRunsLoadingScreenAndItsExitAnswerFinishesNewActivities() {
        // Expects 1024 bytes with no file present, so the OBB cannot be confirmed and the loading
        // screen must run.
        setObbSize(1024);
        GameApplication gameApp = startApp(true);
        assertEquals(LoadResActivity.class.getName(), startedActivity());
        assertTrue(gameApp.exitApp);

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // This security manager allows every permission but refuses exit, turning the process end
        // into a SecurityException the test can catch. It is removed in finally so later tests run
        // normally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            gameApp.onActivityCreated(activity, null);
            fail("the process was not ended");
        } catch (SecurityException e) {
            // The new activity has already been finished by the time the exit is attempted.
            assertTrue(activity.isFinishing());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void missingForcePermissionRunsLoadingScreen() {
        requestCameraInManifest();
        assertFalse(startApp(false).exitApp);
        assertEquals(LoadResActivity.class.getName(), startedActivity());
    }

    @Test
    public void storedObbResultCountsOnlyWithFileOfExactSize() throws Exception {
        // A 64-byte file plus a stored true result under its name lets the app start without the
        // loading screen.
        setObbSize(64);
        obbFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obbFile())) {
            out.write(new byte[64]);
        }
        BtFileUtil.writeBooleanConfigToFile(app(), obbFile().getName(), true);
        assertFalse(startApp(false).exitApp);
        assertNull(startedActivity());

        // Raising the expected size to 65 leaves the same stored result and file in place, yet the
        // result no longer counts.
        setObbSize(65);
        assertFalse(startApp(false).exitApp);
        assertEquals(LoadResActivity.class.getName(), startedActivity());
    }

    @Test
    public void storedReferrerIsSentOnceThenCleared() {
        GameApplication gameApp = startApp(false);
        BtFileUtil.writeConfigToFile(app(), "referrer", "utm_source=friend");
        // onCreate passes the stored referrer to the SDK's preferences file read below, and then
        // overwrites the stored value with an empty string.
        gameApp.onCreate();
        assertEquals("", BtFileUtil.readConfigFromFile(app(), "referrer", null));
        assertTrue(app().getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).getString("raw_referrers", "").contains("utm_source=friend"));
    }
}
