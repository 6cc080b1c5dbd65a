/*
 * Holds the platform-independent tests of the library's local jobs: client caching and deletion,
 * each data type's operations, refusal of bad input, reloading from storage, permissions and
 * logging. Subclasses supply the context, how a workspace name becomes a key, and a separate
 * storage manager. initKaleido calls KaleidoManager.init with that context before every test, so
 * init runs many times in one JVM. Each test uses its own workspace name. Most tests unload a
 * client and then get it again to read back what storage kept.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivTransform.Transform;
import com.naver.kaleido.PrivUid.Dtuid;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The local jobs of the library, run by KaleidoJavaTest on sqlite-jdbc without a workspace key
 * and by KaleidoAndroidTest under Robolectric.
 */
public abstract class KaleidoJobsTestBase {
    /**
     * A normal user carries a user id and token, while ANONYMOUS has neither.
     */
    static final Authentication NORMAL = new Authentication(UserType.NORMAL, "svc", "user-1", "token");
    static final Authentication ANONYMOUS = new Authentication(UserType.ANONYMOUS, "svc", null, null);

    /**
     * Passed to KaleidoManager.init before every test.
     */
    abstract Context context();

    /**
     * A workspace key that no earlier test used.
     */
    abstract String workspace(String name);

    /**
     * A storage manager of this platform apart from the library's own, as another run uses.
     */
    abstract StorageManager otherStorageManager();

    @Before
    public void initKaleido() {
        KaleidoManager.init(context());
    }

    /**
     * Like Runnable but allowed to throw, so lambdas over library calls fit.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if the call throws KaleidoRuntimeException; any other exception propagates and
     * fails the test.
     */
    static void assertRefused(Call call) throws Exception {
        try {
            call.run();
            fail("not refused");
        } catch (KaleidoRuntimeException expected) {
        }
    }

    @Test
    public void clientsAreKeptPerKeyAndOwnerType() throws Exception {
        final String ws = workspace("clients");
        KaleidoClient client = KaleidoManager.getClient(NORMAL, ws, "c1");
        // The same owner, key and name return the cached instance.
        assertSame(client, KaleidoManager.getClient(NORMAL, ws, "c1"));
        // An anonymous request for a name already held by a normal user is refused.
        assertRefused(() -> KaleidoManager.getClient(ANONYMOUS, ws, "c1"));

        KaleidoClient other = KaleidoManager.getClient(NORMAL, ws, "c2");
        // Stored client names are SHA-256 digests of the given names, so the list is compared
        // against Transform.sha256.
        assertEquals(new HashSet<>(Arrays.asList(Transform.sha256("c1"), Transform.sha256("c2"))),
                new HashSet<>(KaleidoManager.getLocalClientList(ws)));
        // A loaded client cannot be deleted; unloading it first, whose future yields true, makes
        // the delete succeed.
        assertFalse(KaleidoManager.deleteLocalClient(ws, "c2"));
        assertTrue(KaleidoManager.unloadClient(other).get());
        assertTrue(KaleidoManager.deleteLocalClient(ws, "c2"));
        assertEquals(Collections.singletonList(Transform.sha256("c1")), KaleidoManager.getLocalClientList(ws));

        assertTrue(KaleidoManager.unloadClient(client).get());
        // Still refused after the unload, so the owner type is kept in storage and not only in the
        // cache.
        assertRefused(() -> KaleidoManager.getClient(ANONYMOUS, ws, "c1"));
        KaleidoClient again = KaleidoManager.getClient(NORMAL, ws, "c1");
        // After the unload a fresh instance is built, and it carries the hashed name.
        assertNotSame(client, again);
        assertEquals(Transform.sha256("c1"), again.getName());

        // Deleting a workspace whose client is loaded returns false.
        assertFalse(KaleidoManager.deleteLocalWorkspace(ws));
        String left = workspace("left");
        // Storage created through a separate manager gives a workspace with no loaded client; the
        // library deletes it, and afterwards it no longer exists.
        otherStorageManager().getStorage(left);
        assertTrue(KaleidoManager.deleteLocalWorkspace(left));
        assertFalse(otherStorageManager().existStorage(left));
        // A holder that closes a storage removed under it closes nothing more.
        StorageManager holder = otherStorageManager();
        holder.getStorage(left);
        assertTrue(holder.removeStorage(left));
        holder.close(left);

        // A client asked for from several threads at once is one client.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<KaleidoClient>> asked = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Four threads ask for the same new name at once.
            asked.add(threads.submit(() -> KaleidoManager.getClient(NORMAL, ws, "together")));
        }
        threads.shutdown();
        for (Future<KaleidoClient> one : asked) {
            assertNotNull(one.get());
            // Every future resolves to the same instance, so concurrent first calls still create
            // only one client.
            assertSame(asked.get(0).get(), one.get());
        }
    }

    @Test
    public void dataTypesChangeAndReadBack() throws Exception {
        KaleidoClient c = KaleidoManager.getClient(NORMAL, workspace("types"), "c1");

        KaleidoIntCnt ic = KaleidoIntCnt.create(c, "ic", null, 5);
        // Each call returns the new value. Starting at 5: inc gives 6, inc(4) 10, dec 9, dec(2) 7,
        // multi(3) 21 and div(2) 10.
        assertEquals(6, ic.inc());
        assertEquals(10, ic.inc(4));
        assertEquals(9, ic.dec());
        assertEquals(7, ic.dec(2));
        assertEquals(21, ic.multi(3));
        assertEquals(10, ic.div(2));
        assertEquals(Integer.valueOf(10), ic.getAsNativeObject());

        KaleidoRealCnt rc = KaleidoRealCnt.create(c, "rc", null, 1.5);
        // From 1.5: inc gives 2.5, dec(0.5) 2.0, multi(2.5) 5.0 and div(2.5) 2.0. The zero delta
        // demands exact doubles.
        assertEquals(2.5, rc.inc(), 0);
        assertEquals(2.0, rc.dec(0.5), 0);
        assertEquals(5.0, rc.multi(2.5), 0);
        assertEquals(2.0, rc.div(2.5), 0);

        KaleidoVariable<String> v = KaleidoVariable.create(c, "v", null, String.class, "a");
        // set returns the previous value.
        assertEquals("a", v.set("b"));
        assertEquals("b", v.get());

        KaleidoArray<Integer> a = KaleidoArray.create(c, "a", null, Integer.class, 3);
        // The array has three slots that start null, so the first set returns null.
        assertNull(a.set(0, 1));
        // setAll from index 1 with three values writes only indexes 1 and 2; the 4 past the end is
        // dropped without error, leaving [1, 2, 3].
        a.setAll(1, Arrays.asList(2, 3, 4));
        assertEquals(Integer.valueOf(2), a.get(1));
        assertArrayEquals(new Integer[] {1, 2, 3}, a.getAsNativeObject());

        KaleidoLinkedList<String> l = KaleidoLinkedList.create(c, "l", null, String.class);
        l.add("b");
        l.addFirst("a");
        l.addLast("c");
        l.addAll(Arrays.asList("d", "e"));
        // The list is [a, b, c, d, e] at this point. x goes in at index 1, is replaced by y and
        // then removed.
        l.add(1, "x");
        assertEquals("x", l.set(1, "y"));
        assertEquals("y", l.remove(1));
        // push adds at the head, giving [a, a, b, c, d, e]. Removing the last a leaves [a, b, c,
        // d, e]; poll then takes a and pollLast takes e, leaving [b, c, d].
        l.push("a");
        assertTrue(l.removeLastOccurrence("a"));
        assertEquals("a", l.poll());
        assertEquals("e", l.pollLast());
        assertTrue(l.contains("c"));
        assertEquals(2, l.indexOf("d"));
        assertEquals("b", l.peek());
        assertArrayEquals(new String[] {"b", "c", "d"}, l.getAsNativeObject());

        KaleidoHashMap<String, Integer> m = KaleidoHashMap.create(c, "m", null, String.class, Integer.class);
        assertNull(m.put("a", 1));
        // put returns the value it replaced.
        assertEquals(Integer.valueOf(1), m.put("a", 2));
        Map<String, Integer> more = new HashMap<>();
        more.put("b", 3);
        more.put("c", 4);
        m.putAll(more);
        assertEquals(Integer.valueOf(3), m.remove("b"));
        assertNull(m.remove("b"));
        // removeAll removes c and ignores the absent z, leaving only a=2.
        m.removeAll(Arrays.asList("c", "z"));
        assertEquals(Collections.singletonMap("a", 2), m.getAsNativeObject());
        assertEquals(1, m.size());
        assertEquals(Integer.valueOf(2), m.get("a"));
    }

    @Test
    public void badKeysClassesAndStatesAreRefused() throws Exception {
        final String ws = workspace("refused");
        final KaleidoClient c = KaleidoManager.getClient(NORMAL, ws, "c1");
        KaleidoIntCnt.create(c, "taken", null);
        assertRefused(() -> KaleidoIntCnt.create(c, "", null));
        // A key of 256 k characters is refused as too long.
        assertRefused(() -> KaleidoIntCnt.create(c, new String(new char[256]).replace('\0', 'k'), null));
        assertRefused(() -> KaleidoIntCnt.create(c, "taken", null));
        final KaleidoClient anonymous = KaleidoManager.getClient(ANONYMOUS, ws, "anonymous");
        // An anonymous client cannot create data types at all.
        assertRefused(() -> KaleidoIntCnt.create(anonymous, "cnt", null));

        // Float values, primitive-array elements and Boolean map keys are refused as classes.
        assertRefused(() -> KaleidoVariable.create(c, "float", null, Float.class));
        assertRefused(() -> KaleidoArray.create(c, "ints", null, int[].class, 2));
        assertRefused(() -> KaleidoHashMap.create(c, "boolKeys", null, Boolean.class, Integer.class));
        @SuppressWarnings({"unchecked", "rawtypes"})
        final KaleidoHashMap<Object, Integer> m = (KaleidoHashMap) KaleidoHashMap.create(c, "m", null, String.class, Integer.class);
        assertRefused(() -> m.put(new ArrayList<String>(), 1));
        final KaleidoLinkedList<Object> l = KaleidoLinkedList.create(c, "l", null, Object.class);
        // A Short is refused even in a list declared over Object.
        assertRefused(() -> l.add((short) 1));
        // Reading from an empty list throws the list's own nested IndexOutOfBoundsException.
        try {
            l.get(0);
            fail();
        } catch (KaleidoLinkedList.IndexOutOfBoundsException expected) {
        }

        // Once deleted, a data type takes no more changes.
        KaleidoVariable<String> v = KaleidoVariable.create(c, "v", null, String.class, "a");
        assertTrue(v.delete());
        // A set on a deleted variable returns null, and the value stays at a.
        assertNull(v.set("b"));
        assertEquals("a", v.get());
    }

    @Test
    public void clientAndDataTypesComeBackFromStorage() throws Exception {
        String ws = workspace("stored");
        KaleidoClient c = KaleidoManager.getClient(NORMAL, ws, "c1");
        // The counter starts at 1 and takes +2 and +3, so it reads 6 after the reload.
        KaleidoIntCnt cnt = KaleidoIntCnt.create(c, "cnt", null, 1);
        cnt.inc(2);
        cnt.inc(3);
        KaleidoRealCnt.create(c, "rc", null, 0.5).inc(1);
        KaleidoVariable.create(c, "v", null, String.class, "a").set("b");
        KaleidoArray.create(c, "a", null, String.class, 2).set(1, "x");
        KaleidoLinkedList<String> l = KaleidoLinkedList.create(c, "l", null, String.class);
        l.addAll(Arrays.asList("a", "b", "c"));
        l.remove("b");
        KaleidoHashMap.create(c, "m", null, String.class, Long.class).put("k", 7L);
        assertTrue(KaleidoManager.unloadClient(c).get());

        // After the unload, getClient builds a new client that reads its data types from storage.
        c = KaleidoManager.getClient(NORMAL, ws, "c1");
        assertEquals(new HashSet<>(Arrays.asList("cnt", "rc", "v", "a", "l", "m")), c.getKeySetOfAttachedDataTypes());
        KaleidoIntCnt back = c.getDataType("cnt");
        assertEquals(6, back.get());
        List<PrivOperationType.OperationType> unsent = new ArrayList<>();
        // The operation queue kept across the reload still holds CREATE and both INC operations.
        for (Operation op : ((KaleidoDataTypeImpl) back).createOpQueuePack().getOperations()) {
            unsent.add(op.getType());
        }
        assertEquals(Arrays.asList(PrivOperationType.OperationType.CREATE, PrivOperationType.OperationType.INTCNT_INC,
                PrivOperationType.OperationType.INTCNT_INC), unsent);
        List<Integer> steps = new ArrayList<>();
        // The replayer yields the counter after each INC: 1+2=3, then 3+3=6. CREATE gives no
        // entry.
        for (KaleidoIntCnt step : back.<KaleidoIntCnt>getReplayer()) {
            steps.add(step.get());
        }
        assertEquals(Arrays.asList(3, 6), steps);

        Map<String, KaleidoDataType> all = c.getAndLoadAllDataTypes();
        // 0.5 + 1 = 1.5.
        assertEquals(1.5, all.get("rc").getAsNativeObject());
        assertEquals("b", all.get("v").getAsNativeObject());
        // The array slot that was never set stays null.
        assertArrayEquals(new String[] {null, "x"}, (String[]) all.get("a").getAsNativeObject());
        // b was removed from [a, b, c].
        assertArrayEquals(new String[] {"a", "c"}, (String[]) all.get("l").getAsNativeObject());
        assertEquals(Collections.singletonMap("k", 7L), all.get("m").getAsNativeObject());
    }

    @Test
    public void permissionsAndOptionsSurviveStorage() throws Exception {
        String ws = workspace("acl");
        KaleidoClient c = KaleidoManager.getClient(NORMAL, ws, "c1");
        // With no options and no client default, a new data type gets ALL_NONE_LOGIN_NONE; after
        // setDefaultAcl, new ones take the client default.
        assertEquals(PublicPermission.ALL_NONE_LOGIN_NONE, KaleidoIntCnt.create(c, "default", null).getPublicPermission());
        c.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_READ_LOGIN_READ));
        assertEquals(PublicPermission.ALL_READ_LOGIN_READ, KaleidoIntCnt.create(c, "fromClient", null).getPublicPermission());

        KaleidoUser reader = new KaleidoUser(new Dtuid(), "reader");
        KaleidoUser writer = new KaleidoUser(new Dtuid(), "writer");
        KaleidoUser owner = new KaleidoUser(new Dtuid(), "owner");
        // The options grant reader READ and set a max pull size of 100, which storage keeps as the
        // custom property MaxPullSize with "100" as text.
        DataTypeOptions options = new DataTypeOptions.Builder()
                .setAcl(KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_READ).addPermittedUserPermission(reader, Permission.READ))
                .setMaxPullOperationSize(100)
                .build();
        KaleidoIntCnt cnt = KaleidoIntCnt.create(c, "cnt", options);
        // Users compare by uid: a user with reader's uid and a null name finds reader's
        // permission.
        assertEquals(Permission.READ, cnt.getKaleidoAcl().getPermittedUserPermission(new KaleidoUser(reader.getUid(), null)));
        cnt.setPublicPermission(PublicPermission.ALL_READ_LOGIN_READ_WRITE);
        cnt.addPermittedUserPermission(writer, Permission.READ_WRITE);
        cnt.removePermittedUserPermission(reader);
        cnt.changeOwnerForMasterUser(owner);
        assertTrue(KaleidoManager.unloadClient(c).get());

        c = KaleidoManager.getClient(NORMAL, ws, "c1");
        KaleidoIntCnt back = c.getDataType("cnt");
        assertEquals(PublicPermission.ALL_READ_LOGIN_READ_WRITE, back.getPublicPermission());
        // After the reload only writer's permission remains, and the new owner and the custom
        // property come back too.
        assertEquals(Collections.singletonMap(new KaleidoUser(writer.getUid(), null), Permission.READ_WRITE),
                back.getKaleidoAcl().getPermittedUserPermissions());
        assertEquals(owner.getUid(), back.getProperty().getOwner());
        assertEquals("100", back.getProperty().getCustom("MaxPullSize"));
        // fromClient keeps the permission it got from the earlier client default.
        assertEquals(PublicPermission.ALL_READ_LOGIN_READ, ((KaleidoIntCnt) c.getDataType("fromClient")).getPublicPermission());
    }

    @Test
    public void logbackManagerSetsLevelAndAppenders() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Captures System.out so console appender output can be counted; the finally block
        // restores it.
        System.setOut(new PrintStream(console, true));
        try {
            LogbackManager.setLogLevel(Level.INFO);
            LogbackManager.enableConsoleAppender();
            // The second call must add nothing. The plain and async console appenders together
            // print two lines, so the split below yields three parts.
            LogbackManager.enableConsoleAppender();
            LogbackManager.enableConsoleAsyncAppender();
            LogbackManager.enableNelo2Appender("kaleido-test");
            LogbackManager.enableNelo2AsyncAppender("kaleido-test");

            // DEBUG is below INFO, so this message must appear nowhere.
            LoggerFactory.getLogger(KaleidoManagerImpl.class).debug("below the level");
            LoggerFactory.getLogger(KaleidoManagerImpl.class).info("hello {}", "log");
            // Fetches the plain collector by name and the collector inside the async appender, and
            // the test reads their events directly.
            LogCollectionAppender collector = (LogCollectionAppender) LogbackManagerImpl.logger.getAppender(LogbackManagerImpl.NELO2_APPENDER_NAME);
            LogCollectionAppender asyncCollector = (LogCollectionAppender) ((AsyncAppender) LogbackManagerImpl.logger
                    .getAppender(LogbackManagerImpl.NELO2_ASYNC_APPENDER_NAME)).getAppender(LogbackManagerImpl.NELO2_APPENDER_NAME);
            // Async appenders deliver on another thread, so the test waits up to about ten seconds
            // for the async collector to get an event and for the console to show two copies.
            for (int i = 0; i < 500 && (messages(asyncCollector).isEmpty() || console.toString().split("hello log", -1).length < 3); i++) {
                Thread.sleep(20);
            }

            assertEquals(3, console.toString().split("INFO  \\| hello log \\| KaleidoManagerImpl", -1).length);
            assertFalse(console.toString().contains("below the level"));
            assertTrue(messages(collector).contains("hello log"));
            assertFalse(messages(collector).contains("below the level"));
            assertTrue(messages(asyncCollector).contains("hello log"));
        } finally {
            // Removes all appenders and restores stdout so later tests are unaffected.
            LogbackManagerImpl.logger.detachAndStopAllAppenders();
            System.setOut(stdout);
        }
    }

    /**
     * Collects formatted messages with their arguments filled in, so "hello {}" is matched as
     * "hello log".
     */
    static List<String> messages(LogCollectionAppender appender) {
        List<String> messages = new ArrayList<>();
        for (ch.qos.logback.classic.spi.ILoggingEvent event : appender.events) {
            messages.add(event.getFormattedMessage());
        }
        return messages;
    }
}
