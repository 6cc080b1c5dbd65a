package com.naver.kaleido;

import static com.naver.kaleido.SyncTestSupport.await;
import static com.naver.kaleido.SyncTestSupport.connected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The realtime agents on Android follow the app to the background and back, and the network
 * away and back.
 */
@RunWith(RobolectricTestRunner.class)
public class KaleidoSyncAndroidTest {
    @Test
    public void realtimeAgentsFollowTheAppAndTheNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncTestSupport.start(new KaleidoContextAndroid(app), "");
        try {
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            KaleidoClient a = connected("user-1", "android", "a", AndroidSyncAgents.createManual());
            a.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE));
            KaleidoIntCnt counterA = KaleidoIntCnt.create(a, "counter", null);
            assertEquals(OnSync.OK, a.sync().get());

            List<SyncAgent> agents = new ArrayList<>();
            List<KaleidoIntCnt> counters = new ArrayList<>();
            for (boolean webSocket : new boolean[] {true, false}) {
                SyncAgent agent = AndroidSyncAgents.createRealtime(webSocket);
                agents.add(agent);
                counters.add(KaleidoIntCnt.attach(connected("user-2", "android", "b-" + webSocket, agent), "counter", null));
            }
            assertTrue(agents.get(0) instanceof SyncAgentRealtimeAndroid);
            await("both listen", () -> agents.stream().allMatch(SyncTestSupport::pushConnected));

            activity.pause().stop();
            assertTrue(agents.stream().allMatch(SyncTestSupport::pushConnected));
            await("the background closes the push channels", () -> agents.stream().noneMatch(SyncTestSupport::pushConnected));
            counterA.inc(1);
            assertEquals(OnSync.OK, a.sync().get());

            activity.start().resume();
            await("the foreground opens them again", () -> agents.stream().allMatch(SyncTestSupport::pushConnected));
            counterA.inc(2);
            assertEquals(OnSync.OK, a.sync().get());
            await("changes reach both", () -> counters.stream().allMatch(counter -> counter.get() == 3));

            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            Consumer<Boolean> network = available -> shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> {
                if (available) {
                    callback.onAvailable(connectivity.getActiveNetwork());
                } else {
                    callback.onLost(connectivity.getActiveNetwork());
                }
            });
            network.accept(false);
            await("a lost network closes the push channels", () -> agents.stream().noneMatch(SyncTestSupport::pushConnected));
            network.accept(true);
            await("its return opens them again", () -> agents.stream().allMatch(SyncTestSupport::pushConnected));
            counterA.inc(4);
            assertEquals(OnSync.OK, a.sync().get());
            await("changes reach both", () -> counters.stream().allMatch(counter -> counter.get() == 7));
        } finally {
            SyncTestSupport.stop();
        }
    }
}
