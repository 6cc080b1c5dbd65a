/*
 * Shared setup for the sync test classes. start empties the workspace directory, starts a
 * LocalSyncServer, writes its config file and sets the kaleido_conf property before
 * KaleidoManager.init, and that order lets init read the server's settings. The server and prefix
 * are static, so they belong to the class that called start last, and stop ends that server. The
 * remaining helpers build authentications, connect clients, poll a condition, and record what a
 * data type's handler is told.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The local sync server for one test class, and the library pointed at it through kaleido_conf,
 * as a run of the library is.
 */
final class SyncTestSupport {
    /**
     * Every Authentication built here uses this service id.
     */
    private static final String SERVICE = "svc";
    private static LocalSyncServer server;
    private static String workspaces;

    private SyncTestSupport() {
    }

    /**
     * Workspaces are named under the given prefix: on Java their databases go there, emptied
     * first.
     */
    static void start(Context context, String prefix) throws Exception {
        workspaces = prefix;
        File dir = new File(prefix);
        // Only the files directly inside the directory are removed before it is recreated.
        if (dir.isDirectory()) {
            for (File old : dir.listFiles()) {
                old.delete();
            }
        }
        dir.mkdirs();
        server = new LocalSyncServer().start();
        // The property has to be set before init so that init reads this server's config.
        System.setProperty(JavaContextImpl.KALEIDO_CONF, server.writeConfig(new File("target/kaleido-sync/local.json")));
        KaleidoManager.init(context);
    }

    static String workspace(String name) {
        return workspaces + name;
    }

    static void stop() throws Exception {
        server.stop();
    }

    static Authentication user(String userId) {
        // The default token is "token", with no handler for refusals.
        return user(userId, "token", null);
    }

    static Authentication user(String userId, String token, BasicHandler<OnAuthFail> handler) {
        return new Authentication(UserType.NORMAL, SERVICE, userId, token, handler);
    }

    static KaleidoClient connected(String userId, String workspace, String clientKey, SyncAgent agent) throws Exception {
        KaleidoClient client = KaleidoManager.getClient(user(userId), workspace, clientKey);
        assertNotNull(client);
        assertEquals(OnConnect.Code.OK, client.connect(agent).get().getCode());
        return client;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked up to 600 times, 50 ms apart, about 30 seconds in all, before
        // the test fails naming what it waited for.
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting until " + what);
    }

    static boolean pushConnected(SyncAgent agent) {
        // This works only for agents from createRealtime, since the cast assumes a
        // SyncAgentRealtime.
        return ((SyncAgentRealtime) agent).pushService.isConnected();
    }

    /**
     * Keeps what a data type's handler is told.
     */
    static final class Events<T extends KaleidoDataType> implements DataHandler<T> {
        /**
         * The queues let the test thread wait for events; nextState and nextRemote give null after
         * 10 seconds.
         */
        final BlockingQueue<OnState.Code> states = new LinkedBlockingQueue<>();
        final BlockingQueue<OnRemote<T>> remotes = new LinkedBlockingQueue<>();

        @Override
        public void onStateChanged(OnState<T> state) {
            states.add(state.getCode());
        }

        @Override
        public void onRemoteOperations(OnRemote<T> remote) {
            remotes.add(remote);
        }

        OnState.Code nextState() throws InterruptedException {
            return states.poll(10, TimeUnit.SECONDS);
        }

        OnRemote<T> nextRemote() throws InterruptedException {
            return remotes.poll(10, TimeUnit.SECONDS);
        }
    }
}
