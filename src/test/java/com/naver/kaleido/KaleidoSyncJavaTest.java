/*
 * Runs the sync client end to end against a local sync server that is started once for the class
 * and stopped after it. The tests cover connecting, disconnecting and reconnecting with manual and
 * realtime agents, sharing data types by manual sync, changes pushed to realtime clients, user
 * queries and refused tokens. Each test builds its own workspace name from
 * SyncTestSupport.workspace. Results handed to handlers are read from blocking queues with a
 * 10-second limit. Push-channel state is waited on through await, which checks every 50 ms.
 */
package com.naver.kaleido;

import static com.naver.kaleido.SyncTestSupport.await;
import static com.naver.kaleido.SyncTestSupport.connected;
import static com.naver.kaleido.SyncTestSupport.pushConnected;
import static com.naver.kaleido.SyncTestSupport.user;
import static com.naver.kaleido.SyncTestSupport.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.naver.kaleido.OnConnect.Code;
import com.naver.kaleido.SyncTestSupport.Events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sync jobs on plain Java, against the local sync server.
 */
public class KaleidoSyncJavaTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The prefix is where workspace names and their databases go, and its directory is emptied
        // first, so databases left by an earlier run do not carry state into these tests.
        SyncTestSupport.start(new KaleidoContextJava(KaleidoSyncJavaTest.class), "target/kaleido-sync/java/");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Ends the local server once every test in the class has run.
        SyncTestSupport.stop();
    }

    @Test
    public void connectsDisconnectsAndReconnects() throws Exception {
        String ws = workspace("connect");
        KaleidoClient manual = KaleidoManager.getClient(user("user-1"), ws, "manual");
        BlockingQueue<OnConnect> handled = new LinkedBlockingQueue<>();
        // The connect result arrives twice, once through the returned future and once through the
        // handler; if the handler never ran, poll gives null after 10 seconds and getCode fails
        // the test.
        assertEquals(Code.OK, manual.connect(JavaSyncAgents.createManual(), handled::add).get().getCode());
        assertEquals(Code.OK, handled.poll(10, TimeUnit.SECONDS).getCode());
        assertTrue(manual.isConnected());
        // The sync type reads "MANUAL" while connected and "NONE" after disconnect.
        assertEquals("MANUAL", manual.getSyncType());
        manual.disconnect();
        assertFalse(manual.isConnected());
        assertEquals("NONE", manual.getSyncType());
        // A disconnected client can reconnect, but it needs a fresh agent.
        assertEquals(Code.OK, manual.reconnect(JavaSyncAgents.createManual()).get().getCode());

        List<KaleidoClient> realtime = new ArrayList<>();
        // Each pass builds a realtime agent with the flag true, then false, matching the
        // overWebSocket and overSocketIo agents below.
        for (boolean webSocket : new boolean[] {true, false}) {
            KaleidoClient client = KaleidoManager.getClient(user("user-1"), ws, "realtime-" + webSocket);
            SyncAgent agent = JavaSyncAgents.createRealtime(null, webSocket);
            assertEquals(Code.OK, client.connect(agent).get().getCode());
            // A completed connect does not yet mean the push channel is open, so the test polls
            // until it is.
            await("the push channel is open", () -> pushConnected(agent));
            client.disconnect();
            await("the push channel is closed", () -> !pushConnected(agent));
            // The client is kept while disconnected so that it can reconnect later as a known
            // client.
            realtime.add(client);
        }
        // Known clients connecting at once: each connect waits on the pool for its push channel.
        SyncAgent overWebSocket = JavaSyncAgents.createRealtime(null, true);
        SyncAgent overSocketIo = JavaSyncAgents.createRealtime(null, false);
        // Both reconnects start before either result is awaited, so they run at the same time; the
        // 10-second get turns a stall into a TimeoutException rather than a hung test.
        Future<OnConnect> first = realtime.get(0).reconnect(overWebSocket);
        Future<OnConnect> second = realtime.get(1).reconnect(overSocketIo);
        assertEquals(Code.OK, first.get(10, TimeUnit.SECONDS).getCode());
        assertEquals(Code.OK, second.get(10, TimeUnit.SECONDS).getCode());
        assertTrue(pushConnected(overWebSocket) && pushConnected(overSocketIo));
        // A reconnect with a realtime agent switches the sync type to "REALTIME".
        assertEquals("REALTIME", realtime.get(1).getSyncType());

        ((KaleidoClientImpl) manual).changeCuid(new PrivUid.Cuid());
        // Once its cuid has been replaced, the client is refused with ERR_NOT_MATCHED_CUID and
        // stays disconnected.
        assertEquals(Code.ERR_NOT_MATCHED_CUID, manual.reconnect(JavaSyncAgents.createManual()).get().getCode());
        assertFalse(manual.isConnected());

        KaleidoClient other = connected("user-1", ws, "other", JavaSyncAgents.createManual());
        other.disconnect();
        other.setAuthentication(user("user-2"));
        // The same client key, now authenticated as another user, is refused as
        // ERR_NOT_MATCHED_OWNER.
        assertEquals(Code.ERR_NOT_MATCHED_OWNER, other.connect(JavaSyncAgents.createManual()).get().getCode());
    }

    @Test
    public void manualSyncSharesDataTypesBetweenClients() throws Exception {
        String ws = workspace("manual");
        KaleidoClient a = connected("user-1", ws, "a", JavaSyncAgents.createManual());
        KaleidoClient b = connected("user-2", ws, "b", JavaSyncAgents.createManual());

        // The default ACL is set before the creates, so that user-2 on client b may attach to and
        // change what a creates.
        a.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE));
        Events<KaleidoIntCnt> onA = new Events<>();
        // The counter starts at 5 and inc(2) makes it 7, which is the value b reads after its
        // first sync.
        KaleidoIntCnt counterA = KaleidoIntCnt.create(a, "counter", null, 5, onA);
        counterA.inc(2);
        Events<KaleidoVariable<String>> onVariable = new Events<>();
        KaleidoVariable<String> variableA = KaleidoVariable.create(a, "variable", null, String.class, "from a", onVariable);
        // a takes the key "taken" so that b's create of the same key conflicts.
        KaleidoIntCnt.create(a, "taken", null);
        // The first sync attaches what a created, and each handler is told OK_ATTACH.
        assertEquals(OnSync.OK, a.sync().get());
        assertEquals(OnState.Code.OK_ATTACH, onA.nextState());
        assertEquals(OnState.Code.OK_ATTACH, onVariable.nextState());

        Events<KaleidoIntCnt> onB = new Events<>();
        KaleidoIntCnt counterB = KaleidoIntCnt.attach(b, "counter", null, onB);
        // The variable already exists on the server, so attachOrCreate picks up a's value "from
        // a".
        KaleidoVariable<String> variableB = KaleidoVariable.attachOrCreate(b, "variable", null, String.class);
        Events<KaleidoIntCnt> onTaken = new Events<>();
        KaleidoIntCnt takenB = KaleidoIntCnt.create(b, "taken", null, onTaken);
        assertEquals(OnSync.OK, b.sync().get());
        assertEquals(OnState.Code.OK_ATTACH, onB.nextState());
        assertEquals(7, counterB.get());
        assertEquals("from a", variableB.get());
        // b's create of a key already held on the server is reported as ERR_CREATE_KEY_CONFLICT.
        assertEquals(OnState.Code.ERR_CREATE_KEY_CONFLICT, onTaken.nextState());

        // Renaming to a free key lets the next sync send the create again, which then attaches.
        assertTrue(takenB.changeConflictKey("taken-by-b"));
        // b adds 3, so the server holds 7 + 3 = 10.
        counterB.inc(3);
        assertEquals(OnSync.OK, b.sync().get());
        assertEquals(OnState.Code.OK_ATTACH, onTaken.nextState());
        counterA.inc(1);
        assertEquals(OnSync.OK, a.sync().get());
        // a's own inc(1) plus b's pulled inc(3) gives 7 + 1 + 3 = 11.
        assertEquals(11, counterA.get());
        OnRemote<KaleidoIntCnt> remote = onA.nextRemote();
        // The single remote operation is b's inc, handed to a's handler together with a's counter.
        assertEquals(1, remote.getReplayer().size());
        assertEquals(counterA, remote.getData());

        // Detach ends b's attachment and delete removes a's variable; after the syncs each handler
        // is told which one happened, and both objects are left MEMORY_ONLY.
        assertTrue(counterB.detach());
        assertTrue(variableA.delete());
        assertEquals(OnSync.OK, b.sync().get());
        assertEquals(OnSync.OK, a.sync().get());
        assertEquals(OnState.Code.OK_DETACH, onB.nextState());
        assertEquals(DataTypeState.MEMORY_ONLY, counterB.getState());
        assertEquals(OnState.Code.OK_DELETE, onVariable.nextState());
        assertEquals(DataTypeState.MEMORY_ONLY, variableA.getState());

        // Unloading b and loading it again under the same user, workspace and key shows that the
        // renamed attachment was kept locally.
        assertTrue(KaleidoManager.unloadClient(b).get());
        assertTrue(KaleidoManager.getClient(user("user-2"), ws, "b").getKeySetOfAttachedDataTypes().contains("taken-by-b"));
    }

    @Test
    public void realtimeChangesArriveWithoutSync() throws Exception {
        String ws = workspace("realtime");
        KaleidoClient a = connected("user-1", ws, "a", JavaSyncAgents.createManual());
        // Without this ACL, users 2 and 3 could not attach to a's data types.
        a.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE));
        KaleidoIntCnt counterA = KaleidoIntCnt.create(a, "counter", null);
        KaleidoLinkedList<String> listA = KaleidoLinkedList.create(a, "list", null, String.class);
        KaleidoHashMap<String, Integer> mapA = KaleidoHashMap.create(a, "map", null, String.class, Integer.class);
        assertEquals(OnSync.OK, a.sync().get());

        BlockingQueue<OnSync> rounds = new LinkedBlockingQueue<>();
        // The WebSocket agent's handler receives each sync round, and the first round is expected
        // to be OK.
        SyncAgent webSocket = JavaSyncAgents.createRealtime(rounds::add, true);
        SyncAgent socketIo = JavaSyncAgents.createRealtime(null, false);
        // Both b clients use realtime agents and never call sync themselves; every change they see
        // comes from the push channel.
        KaleidoClient bWebSocket = connected("user-2", ws, "websocket", webSocket);
        KaleidoClient bSocketIo = connected("user-3", ws, "socket.io", socketIo);
        KaleidoIntCnt counterWebSocket = KaleidoIntCnt.attach(bWebSocket, "counter", null);
        KaleidoIntCnt counterSocketIo = KaleidoIntCnt.attach(bSocketIo, "counter", null);
        List<KaleidoLinkedList<String>> lists = new ArrayList<>();
        List<KaleidoHashMap<String, Integer>> maps = new ArrayList<>();
        for (KaleidoClient b : Arrays.asList(bWebSocket, bSocketIo)) {
            lists.add(KaleidoLinkedList.attach(b, "list", null, String.class));
            maps.add(KaleidoHashMap.attach(b, "map", null, String.class, Integer.class));
        }
        // The wait covers both the attachments and the open push channels, because changes from a
        // are only pushed to clients that are attached and listening.
        await("both attach and listen", () -> counterWebSocket.getState() == DataTypeState.ATTACHED
                && counterSocketIo.getState() == DataTypeState.ATTACHED && pushConnected(webSocket) && pushConnected(socketIo)
                && Stream.concat(lists.stream(), maps.stream()).allMatch(data -> data.getState() == DataTypeState.ATTACHED));
        assertEquals(OnSync.OK, rounds.poll(10, TimeUnit.SECONDS));

        counterA.inc(4);
        assertEquals(OnSync.OK, a.sync().get());
        // Only a calls sync, yet both realtime clients reach 4 without calling sync.
        await("the change reaches both", () -> counterWebSocket.get() == 4 && counterSocketIo.get() == 4);

        counterSocketIo.inc(1);
        // A change made on one realtime client reaches the other without any sync: 4 + 1 = 5.
        await("one realtime client's change reaches the other", () -> counterWebSocket.get() == 5);

        // What a changes while they are away reaches them once their push channels open again.
        bWebSocket.disconnect();
        bSocketIo.disconnect();
        await("both push channels are closed", () -> !pushConnected(webSocket) && !pushConnected(socketIo));
        // Made while both are away: 5 + 2 = 7, plus one list item and one map entry.
        counterA.inc(2);
        listA.add("x");
        mapA.put("k", 1);
        assertEquals(OnSync.OK, a.sync().get());
        // The old agents belong to the closed connections, so each client reconnects with a new
        // realtime agent.
        assertEquals(Code.OK, bWebSocket.connect(JavaSyncAgents.createRealtime(null, true)).get().getCode());
        assertEquals(Code.OK, bSocketIo.connect(JavaSyncAgents.createRealtime(null, false)).get().getCode());
        await("the changes from while they were away reach both", () -> counterWebSocket.get() == 7
                && counterSocketIo.get() == 7 && lists.stream().allMatch(list -> list.contains("x"))
                && maps.stream().allMatch(map -> Integer.valueOf(1).equals(map.get("k"))));
    }

    @Test
    public void queriesUsers() throws Exception {
        String ws = workspace("users");
        KaleidoClient client = connected("user-1", ws, "a", JavaSyncAgents.createManual());
        // Querying the client's own user id returns the owner's uid.
        UserQueryResult found = client.queryUser("user-1").get();
        assertEquals(UserQueryResult.Code.OK, found.getCode());
        assertEquals(((KaleidoClientImpl) client).getOwner().getUid(), found.getUser().getUid());
        // An id that no user has is reported as ERR_USER_NOT_FOUND.
        assertEquals(UserQueryResult.Code.ERR_USER_NOT_FOUND, client.queryUser("nobody").get().getCode());

        BlockingQueue<UserQueryResult> handled = new LinkedBlockingQueue<>();
        // With the flag true, the query for an unknown id answers OK with a user; the handler gets
        // the same user, and a later plain query finds that uid.
        UserQueryResult made = client.queryUserForMasterUser("new-user", true, handled::add).get();
        assertEquals(UserQueryResult.Code.OK, made.getCode());
        assertEquals(made.getUser().getUid(), handled.poll(10, TimeUnit.SECONDS).getUser().getUid());
        assertEquals(made.getUser().getUid(), client.queryUser("new-user").get().getUser().getUid());

        client.disconnect();
        // Once disconnected, queryUser returns null rather than a future.
        assertNull(client.queryUser("user-1"));
    }

    @Test
    public void refusedAuthenticationIsReported() throws Exception {
        String ws = workspace("auth");
        KaleidoClient client = connected("user-1", ws, "a", JavaSyncAgents.createManual());
        BlockingQueue<OnAuthFail> refused = new LinkedBlockingQueue<>();
        // Setting the invalid token alone already reports ERR_INVALID_ACCESS_TOKEN, before any
        // sync.
        client.setAuthentication(user("user-1", "invalid", refused::add));
        assertEquals(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN, refused.poll(10, TimeUnit.SECONDS).getCode());

        // A sync with the refused token ends as ERR_AUTHENTICATION and reports one more refusal,
        // which carries the client.
        assertEquals(OnSync.ERR_AUTHENTICATION, client.sync().get());
        OnAuthFail fail = refused.poll(10, TimeUnit.SECONDS);
        assertEquals(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN, fail.getCode());
        assertEquals(client, fail.getClient());
        // A user query is refused too, as ERR_UNAUTHORIZED, and adds a third refusal.
        assertEquals(UserQueryResult.Code.ERR_UNAUTHORIZED, client.queryUser("user-1").get().getCode());
        assertEquals(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN, refused.poll(10, TimeUnit.SECONDS).getCode());

        // Restoring a valid token lets sync succeed again.
        client.setAuthentication(user("user-1"));
        assertEquals(OnSync.OK, client.sync().get());

        // A push channel refused for its token stops trying.
        KaleidoClient realtime = connected("user-1", ws, "realtime", JavaSyncAgents.createRealtime(null, true));
        // The invalid token is set while connected, and it is used by the next connect.
        realtime.setAuthentication(user("user-1", "invalid", refused::add));
        realtime.disconnect();
        SyncAgent agent = JavaSyncAgents.createRealtime(null, true);
        // The push channel is refused, so the connect ends as ERR_INTERNAL; the agent then clears
        // its keep-connect flag and shuts down its push-pull loop executor.
        assertEquals(Code.ERR_INTERNAL, realtime.connect(agent).get().getCode());
        assertEquals(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN, refused.poll(10, TimeUnit.SECONDS).getCode());
        assertFalse(((SyncAgentRealtime) agent).pushService.isKeepConnect());
        assertTrue(((SyncAgentRealtime) agent).pushPullLoopExecutor.isShutdown());
    }
}
