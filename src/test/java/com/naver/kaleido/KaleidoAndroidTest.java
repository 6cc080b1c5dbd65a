/*
 * Runs the shared library jobs of KaleidoJobsTestBase on Android under Robolectric. It supplies an
 * Android context, uses workspace names unchanged, and builds a second storage manager tied to the
 * application of the first test that ran. It adds checks for the Android sync agents, the platform
 * id and the logcat appender.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

/**
 * The local jobs on Android under Robolectric, through the SQLCipher stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KaleidoAndroidTest extends KaleidoJobsTestBase {
    /**
     * The library keeps the storage of its first init, in the data directory of that test's
     * application.
     */
    static Application firstApplication;

    @Override
    Context context() {
        // Only the first call records its application; every call still wraps the current test's
        // application.
        if (firstApplication == null) {
            firstApplication = RuntimeEnvironment.getApplication();
        }
        return new KaleidoContextAndroid(RuntimeEnvironment.getApplication());
    }

    @Override
    String workspace(String name) {
        // Names are used exactly as given, with no directory prefix.
        return name;
    }

    @Override
    StorageManager otherStorageManager() {
        // Uses the first application, because that is where the library's storage lives.
        return new SQLiteStorageManagerAndroid(firstApplication, null);
    }

    @Test
    public void initOnAndroid() throws Exception {
        assertTrue(AndroidSyncAgents.createManual() instanceof SyncAgentManualAndroid);
        assertTrue(AndroidSyncAgents.createRealtime() instanceof SyncAgentRealtimeAndroid);
        assertEquals("kaleido-android", Config.getPlatformId());
    }

    @Test
    public void logcatAppenderWritesToLogcat() throws Exception {
        try {
            // Enabled twice: exactly one logcat line is expected below, so the second call must
            // add no second appender.
            AndroidLogbackManagerImpl.enableLogcatAsyncAppender();
            AndroidLogbackManagerImpl.enableLogcatAsyncAppender();
            LoggerFactory.getLogger(StorageManager.class).info("hello {}", "logcat");
            String tag = StorageManager.class.getName();
            // The appender is asynchronous, so the test polls for up to about ten seconds.
            for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals(1, ShadowLog.getLogsForTag(tag).size());
            assertTrue(ShadowLog.getLogsForTag(tag).get(0).msg.contains("| hello logcat\t | StorageManager | "));
        } finally {
            // Detaches the appenders in every case so later tests do not log through them.
            LogbackManagerImpl.logger.detachAndStopAllAppenders();
        }
    }
}
