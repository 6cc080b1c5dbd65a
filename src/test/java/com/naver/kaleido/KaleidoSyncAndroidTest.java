/*
 * Runs the Android sync agents under Robolectric against a local sync server started by
 * `SyncTestSupport`. Client a uses a manual agent and writes a counter, a list and a map. Two
 * clients for a second user attach the same data, one with a realtime agent per transport flag.
 * The first test drives the activity lifecycle and the shadow network callbacks. At each stage it
 * awaits the push channels closing or reopening and each change from a reaching both readers. The
 * second test points the async HTTP client's websocket call at a plain HTTP server that answers
 * 401, and expects the handshake error to reach the callback.
 */
package com.naver.kaleido;

import static com.naver.kaleido.SyncTestSupport.await;
import static com.naver.kaleido.SyncTestSupport.connected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;

import com.koushikdutta.async.http.AsyncHttpGet;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.stream.Stream;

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
        // The server stays up for the whole test and is stopped in the `finally` block even when
        // an await fails.
        SyncTestSupport.start(new KaleidoContextAndroid(app), "");
        try {
            // This activity's controller drives the app between foreground and background below.
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
            // Another activity that comes and goes leaves the app's state followed.
            Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
            // With a manual agent, a's changes reach the server only on each `a.sync()` call.
            KaleidoClient a = connected("user-1", "android", "a", AndroidSyncAgents.createManual());
            // The public permission is set before the data are created, so the second user's
            // clients can attach and read them.
            a.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE));
            KaleidoIntCnt counterA = KaleidoIntCnt.create(a, "counter", null);
            KaleidoLinkedList<Integer> listA = KaleidoLinkedList.create(a, "list", null, Integer.class);
            KaleidoHashMap<String, Integer> mapA = KaleidoHashMap.create(a, "map", null, String.class, Integer.class);
            // The server must hold all three data types before the other clients attach them.
            assertEquals(OnSync.OK, a.sync().get());

            List<SyncAgent> agents = new ArrayList<>();
            List<KaleidoIntCnt> counters = new ArrayList<>();
            List<KaleidoLinkedList<Integer>> lists = new ArrayList<>();
            List<KaleidoHashMap<String, Integer>> maps = new ArrayList<>();
            // One reading client per transport flag; the `true` one is checked below to be the
            // `SyncAgentRealtimeAndroid` type.
            for (boolean webSocket : new boolean[] {true, false}) {
                SyncAgent agent = AndroidSyncAgents.createRealtime(webSocket);
                agents.add(agent);
                // Each client gets its own name, built from the flag, while sharing the user.
                KaleidoClient b = connected("user-2", "android", "b-" + webSocket, agent);
                counters.add(KaleidoIntCnt.attach(b, "counter", null));
                lists.add(KaleidoLinkedList.attach(b, "list", null, Integer.class));
                maps.add(KaleidoHashMap.attach(b, "map", null, String.class, Integer.class));
            }
            assertTrue(agents.get(0) instanceof SyncAgentRealtimeAndroid);
            await("both attach and listen", () -> agents.stream().allMatch(SyncTestSupport::pushConnected)
                    && Stream.of(counters, lists, maps).flatMap(List::stream).allMatch(data -> data.getState() == DataTypeState.ATTACHED));
            // The n-th change while they are away sets the counter to n, adds n to the list and puts
            // it in the map.
            IntPredicate caughtUp = n -> counters.stream().allMatch(counter -> counter.get() == n)
                    && lists.stream().allMatch(list -> list.contains(n))
                    && maps.stream().allMatch(map -> Integer.valueOf(n).equals(map.get("last")));

            activity.pause().stop();
            // Right after the stop the channels are still reported connected; their closing is
            // awaited on the next line.
            assertTrue(agents.stream().allMatch(SyncTestSupport::pushConnected));
            await("the background closes the push channels", () -> agents.stream().noneMatch(SyncTestSupport::pushConnected));
            // Each change increments the counter once, so after n changes it reads n, matching
            // `caughtUp`.
            counterA.inc(1);
            listA.add(1);
            mapA.put("last", 1);
            assertEquals(OnSync.OK, a.sync().get());

            activity.restart().resume();
            await("the foreground opens them again", () -> agents.stream().allMatch(SyncTestSupport::pushConnected));
            // Reopening alone is not enough; the change made while in the background must also
            // arrive.
            await("the changes from the background reach both", () -> caughtUp.test(1));

            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            // Only network callbacks registered by then are called, each with the active network,
            // to make a loss or a return.
            Consumer<Boolean> network = available -> shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> {
                if (available) {
                    callback.onAvailable(connectivity.getActiveNetwork());
                } else {
                    callback.onLost(connectivity.getActiveNetwork());
                }
            });
            network.accept(false);
            await("a lost network closes the push channels", () -> agents.stream().noneMatch(SyncTestSupport::pushConnected));
            counterA.inc(1);
            listA.add(2);
            mapA.put("last", 2);
            assertEquals(OnSync.OK, a.sync().get());
            // Changes are synced while the network is down, and must arrive once it comes back.
            network.accept(true);
            await("its return opens them again", () -> agents.stream().allMatch(SyncTestSupport::pushConnected));
            await("the changes from while it was lost reach both", () -> caughtUp.test(2));

            // The network comes back while the app is in the background; from the foreground on,
            // each change reaches both again, not only the first.
            network.accept(false);
            await("a lost network closes the push channels again", () -> agents.stream().noneMatch(SyncTestSupport::pushConnected));
            activity.pause().stop();
            // The network returns while the app is in the background, and the channels are
            // expected to open only after the resume below.
            network.accept(true);
            activity.restart().resume();
            await("the foreground after it opens them", () -> agents.stream().allMatch(SyncTestSupport::pushConnected));
            // Each of changes 3 and 4 is synced and awaited on its own, so delivery must go on
            // past the first change after the resume.
            for (int n = 3; n <= 4; n++) {
                counterA.inc(1);
                listA.add(n);
                mapA.put("last", n);
                assertEquals(OnSync.OK, a.sync().get());
                // The lambda needs an effectively final copy of the loop variable.
                final int changes = n;
                await("change " + n + " after it reaches both", () -> caughtUp.test(changes));
            }
        } finally {
            SyncTestSupport.stop();
        }
    }

    @Test
    public void aPushChannelAnsweredWithoutUpgradeHandsOnItsError() throws Exception {
        // Port 0 lets the system choose a free port, read back through `getAddress()`.
        HttpServer http = HttpServer.create(new InetSocketAddress(LocalSyncServer.HOST, 0), 0);
        http.createContext("/", exchange -> {
            // The server answers 401 with no body and no upgrade, so the websocket handshake
            // cannot complete.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        http.start();
        try {
            BlockingQueue<String> errors = new LinkedBlockingQueue<>();
            // The callback records each error as a string; `String.valueOf` turns a null error
            // into text too.
            KaleidoAsyncHttpClient.getDefaultInstance().websocket(
                    new AsyncHttpGet("http://" + LocalSyncServer.HOST + ":" + http.getAddress().getPort() + "/"), null,
                    (error, webSocket) -> errors.add(String.valueOf(error)));
            // If no error arrives within ten seconds, `poll` returns null and the `contains` call
            // throws, failing the test.
            assertTrue(errors.poll(10, TimeUnit.SECONDS).contains("Unable to complete websocket handshake[401]"));
        } finally {
            // Delay 0 shuts the server down at once.
            http.stop(0);
        }
    }
}
