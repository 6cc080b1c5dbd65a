/*
 * Checks the rules that sync rests on without going through the push channel for the checkpoint
 * case. reply builds the server's answer to what a counter would push and hands it straight to the
 * client's reply handler, so checkpoint counting can be traced with chosen numbers. Other tests
 * check that a config dump loads back, that dispose returns after a disconnect, and how error
 * packs end attaches and renew a duplicate dtuid. The last test points the request port at a stub
 * HttpServer that answers every request with a chosen status, then restores the port.
 */
package com.naver.kaleido;

import static com.naver.kaleido.SyncTestSupport.connected;
import static com.naver.kaleido.SyncTestSupport.user;
import static com.naver.kaleido.SyncTestSupport.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivProtocol.ClientPushPullReply;
import com.naver.kaleido.SyncTestSupport.Events;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that sync rests on: how a reply is counted against a data type's checkpoint, the
 * error packs, and what each HTTP status means.
 */
public class KaleidoSyncRulesTest {
    /**
     * Operations built by otherClientsInc carry this client number, so the client counts them as
     * remote.
     */
    static final int OTHER_CLIENT = 9;

    @BeforeClass
    public static void startServer() throws Exception {
        SyncTestSupport.start(new KaleidoContextJava(KaleidoSyncRulesTest.class), "target/kaleido-sync/rules/");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        SyncTestSupport.stop();
    }

    /**
     * The seq is stored offset from Integer.MIN_VALUE, the same offset reply uses for the
     * checkpoint's cseq, while the lamport is the plain number; for example, seq 1 becomes
     * Integer.MIN_VALUE + 1.
     */
    static PrivOperations.Operation otherClientsInc(int delta, int seq) {
        PrivOperations.Operation op = new KaleidoIntCnt.IncOperation(delta);
        OperationId id = new OperationId();
        id.setClientNum(OTHER_CLIENT);
        id.setSeq(Integer.MIN_VALUE + seq);
        id.setLamport(seq);
        op.setOpId(id);
        return op;
    }

    /**
     * The reply a server gives to what the data type would push now.
     */
    static void reply(KaleidoClientImpl client, KaleidoIntCnt counter, long sseq, int cseq, PrivOperations.Operation... ops) {
        // The counter's own pending pack supplies the dtuid, type and epoch, so the reply matches
        // this data type.
        OpQueuePack pushed = counter.createOpQueuePack();
        OpQueue queue = new OpQueue();
        Arrays.stream(ops).forEach(queue::append);
        // The reply handler is called directly, so no request reaches the server.
        client.requestHandlers.handleClientPushPullReply(new ClientPushPullReply(1, 1, Collections.singletonList(
                new OpQueuePack(pushed.getDtuid(), "", pushed.getType(), pushed.getEpoch(), queue,
                        new CheckPoint(sseq, Integer.MIN_VALUE + cseq)))));
    }

    @Test
    public void replyIsCountedAgainstTheCheckPoint() throws Exception {
        // The client is never connected; every reply is injected by hand.
        KaleidoClientImpl client = (KaleidoClientImpl) KaleidoManager.getClient(user("user-1"), workspace("checkpoint"), "a");
        Events<KaleidoIntCnt> events = new Events<>();
        KaleidoIntCnt counter = KaleidoIntCnt.create(client, "counter", null, 5, events);
        // Locally the counter is 5 + 2 = 7, with one operation queued to push.
        counter.inc(2);

        // Four new on the server, two of them this client's own: two remote ones are expected,
        // so the surplus at the head is already known and dropped.
        reply(client, counter, 4, 2, otherClientsInc(100, 1), otherClientsInc(10, 2), otherClientsInc(20, 3));
        // The first reply also attaches the counter.
        assertEquals(OnState.Code.OK_ATTACH, events.nextState());
        // Of the three operations, the head one (+100) is surplus and is dropped; the other two
        // give 7 + 10 + 20 = 37, and the checkpoint moves to (4, MIN + 2).
        assertEquals(2, events.nextRemote().getReplayer().size());
        assertEquals(37, counter.get());
        assertEquals(new CheckPoint(4, Integer.MIN_VALUE + 2), counter.getCheckPoint());

        counter.inc(1);
        // Exactly one local operation waits to be pushed.
        assertEquals(1, counter.createOpQueuePack().getOpQueue().size());
        reply(client, counter, 6, 3, otherClientsInc(1000, 4));
        // 37 + 1 + 1000 = 1038; cseq 3 covers the local inc, so the checkpoint becomes (6, MIN +
        // 3) and the queue empties.
        assertEquals(1038, counter.get());
        // Each pass over the replay starts from the stored snapshot with the local inc before it.
        Replayer<KaleidoIntCnt> replayer = events.nextRemote().getReplayer();
        // Walking the replayer twice gives the same steps, so it can be iterated more than once.
        assertEquals(Collections.singletonList(1038), steps(replayer));
        assertEquals(Collections.singletonList(1038), steps(replayer));
        assertEquals(new CheckPoint(6, Integer.MIN_VALUE + 3), counter.getCheckPoint());
        assertEquals(0, counter.createOpQueuePack().getOpQueue().size());

        // A checkpoint no further than the local one moves nothing back.
        reply(client, counter, 5, 2);
        // A reply with sseq 5 and cseq 2 lies behind (6, MIN + 3), so the checkpoint and value
        // stay as they were.
        assertEquals(new CheckPoint(6, Integer.MIN_VALUE + 3), counter.getCheckPoint());
        assertEquals(1038, counter.get());
    }

    /**
     * Records the counter's value after each replay step.
     */
    static List<Integer> steps(Replayer<KaleidoIntCnt> replayer) {
        List<Integer> steps = new ArrayList<>();
        for (KaleidoIntCnt step : replayer) {
            steps.add(step.get());
        }
        return steps;
    }

    @Test
    public void configDumpLoadsBackAndADisposedAgentStaysDisposed() throws Exception {
        StringWriter dump = new StringWriter();
        // The whole Config is written out as text and loaded back; the request port surviving the
        // round trip shows the dump is readable by load.
        Config.dump(Config.class, dump);
        Integer port = Config.Kaleido.getEnvironmentInfo().getRequestPort();
        Config.load(Config.class, new ByteArrayInputStream(dump.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals(port, Config.Kaleido.getEnvironmentInfo().getRequestPort());

        SyncAgent agent = JavaSyncAgents.createManual();
        KaleidoClient client = connected("user-1", workspace("dispose"), "a", agent);
        client.disconnect();
        // Dispose runs on a daemon thread joined for 10 seconds, so a dispose that blocks fails
        // the assertion instead of hanging the run.
        Thread again = new Thread(agent::dispose);
        again.setDaemon(true);
        again.start();
        again.join(10000);
        assertFalse(again.isAlive());
    }

    @Test
    public void errorPacksEndAttachesAndRenewDuplicateDtuids() throws Exception {
        String ws = workspace("errors");
        KaleidoClient a = connected("user-1", ws, "a", JavaSyncAgents.createManual());
        KaleidoClient b = connected("user-2", ws, "b", JavaSyncAgents.createManual());
        KaleidoIntCnt counterA = KaleidoIntCnt.create(a, "counter", null);
        assertEquals(OnSync.OK, a.sync().get());

        Events<KaleidoIntCnt> missing = new Events<>();
        // Attaching a key that was never created fails with ERR_ATTACH_FAIL and leaves the object
        // MEMORY_ONLY.
        KaleidoIntCnt absent = KaleidoIntCnt.attach(b, "missing", null, missing);
        Events<KaleidoVariable<String>> wrongType = new Events<>();
        // a created "counter" as a counter, so attaching it as a String variable fails as well.
        KaleidoVariable.attach(b, "counter", null, String.class, wrongType);
        Events<KaleidoIntCnt> duplicate = new Events<>();
        // Giving the copy counterA's dtuid makes its create collide on the server.
        KaleidoIntCnt copy = KaleidoIntCnt.create(b, "copy", null, duplicate);
        ((KaleidoClientImpl) b).changeDataTypeDtuidForTest(copy, counterA.getDtuid());
        assertEquals(OnSync.OK, b.sync().get());

        assertEquals(OnState.Code.ERR_ATTACH_FAIL, missing.nextState());
        assertEquals(DataTypeState.MEMORY_ONLY, absent.getState());
        assertEquals(OnState.Code.ERR_ATTACH_FAIL, wrongType.nextState());
        // A create under a dtuid taken on the server is sent again under a new one.
        assertNull(duplicate.states.poll(200, TimeUnit.MILLISECONDS));
        // The next sync sends the create under a new dtuid, which then attaches.
        assertEquals(OnSync.OK, b.sync().get());
        assertEquals(OnState.Code.OK_ATTACH, duplicate.nextState());
        assertNotEquals(counterA.getDtuid(), copy.getDtuid());
    }

    @Test
    public void httpStatusesMapToResultsAndRefusals() throws Exception {
        // Port 0 takes any free port; every path answers with the current status and no body.
        HttpServer http = HttpServer.create(new InetSocketAddress(LocalSyncServer.HOST, 0), 0);
        AtomicInteger status = new AtomicInteger();
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        http.start();
        EnvironmentInformation env = Config.Kaleido.getEnvironmentInfo();
        int serverPort = env.getRequestPort();
        // Requests go to the stub from here on; the finally restores the server's port.
        env.setRequestPort(http.getAddress().getPort());
        BlockingQueue<OnAuthFail> refused = new LinkedBlockingQueue<>();
        // Refusals reach this queue, so each status can be checked for whether it reports one.
        PrivAuthentication auth = PrivAuthentication.create(user("user-1", "token", refused::add), "ws");
        try {
            // Each row holds a status, the push result, the user-query code, and the refusal
            // expected or null; for example, 200 pushes OK but the query has no body to read, so
            // it is ERR_INVALID_RESPONSE.
            Object[][] cases = {
                    {200, OnSync.OK, UserQueryResult.Code.ERR_INVALID_RESPONSE, null},
                    {401, OnSync.ERR_AUTHENTICATION, UserQueryResult.Code.ERR_UNAUTHORIZED, OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN},
                    {403, OnSync.ERR_AUTHENTICATION, UserQueryResult.Code.ERR_UNKNOWN_STATUS_CODE, OnAuthFail.Code.ERR_NO_AUTHORIZATION},
                    {404, OnSync.ERR_CLIENT_CORRUPTED, UserQueryResult.Code.ERR_USER_NOT_FOUND, null},
                    {499, OnSync.ERR_AUTHENTICATION, UserQueryResult.Code.ERR_UNAUTHORIZED, OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY},
                    {500, OnSync.ERR_UNKNOWN, UserQueryResult.Code.ERR_UNKNOWN_STATUS_CODE, null}};
            for (Object[] c : cases) {
                status.set((Integer) c[0]);
                RequestSendResult sent = RestfulHttpRequest.post(new PrivProtocol.ClientInactivate(1), auth, 3000);
                assertEquals("status " + c[0], c[1], sent.code);
                // The stub never sends a body, so no status yields a reply.
                assertNull(sent.reply);
                assertEquals("status " + c[0], c[3], poll(refused, c[3]));
                assertEquals("status " + c[0], c[2],
                        UserQueryHttpRequest.post(new PrivProtocol.ClientUserQuery(1, "user-1", false), auth, 3000).getCode());
                // Only 401 and 499 also make the user query report a refusal, which has to be
                // drained before the next row.
                if (c[0].equals(401) || c[0].equals(499)) {
                    assertEquals(c[3], poll(refused, c[3]));
                }
            }
            http.stop(0);
            // With the stub stopped, nothing listens on the port, and both requests report the
            // network as unreachable.
            assertEquals(OnSync.ERR_NETWORK_UNREACHABLE,
                    RestfulHttpRequest.post(new PrivProtocol.ClientInactivate(1), auth, 3000).code);
            assertEquals(UserQueryResult.Code.ERR_NETWORK_UNREACHABLE,
                    UserQueryHttpRequest.post(new PrivProtocol.ClientUserQuery(1, "user-1", false), auth, 3000).getCode());
        } finally {
            env.setRequestPort(serverPort);
            // Stops the stub when an assertion in the loop ended the try early.
            http.stop(0);
        }
    }

    /**
     * The refusal handed to the handler next: waited for when one is expected, else looked for
     * briefly.
     */
    static OnAuthFail.Code poll(BlockingQueue<OnAuthFail> refused, Object expected) throws InterruptedException {
        // When a refusal is expected the wait is up to 10 seconds; when none is, a 500 ms look
        // confirms that none came.
        OnAuthFail fail = refused.poll(expected == null ? 500 : 10000, TimeUnit.MILLISECONDS);
        return fail == null ? null : fail.getCode();
    }
}
