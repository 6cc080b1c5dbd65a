/*
 * Tests the operation codec and the merge rules of the replicated data types without a server or
 * storage. `replica` gives each data type a `DataBroker` proxy that appends every local operation
 * to a caller's list. `ship` sends each recorded operation through `toBytes` and
 * `Operation.decode` and replays it on another replica, so a receiver sees only what the codec
 * carries. Two replicas of the list or the hash map share one `Dtuid` but use different client
 * numbers. The tests make concurrent changes on both, ship them in a chosen order, and compare the
 * two native views.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivUid.Dtuid;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The operations' codec and the merge rules of the list and the hash map, on replicas that record
 * the operations they make instead of storing them.
 */
public class KaleidoReplicaRulesTest {
    /**
     * The data type as the client of that number holds it; its operations go to sent.
     */
    static <T extends KaleidoDataTypeImpl> T replica(T data, int clientNum, List<Operation> sent) {
        // The id is built from the given client number with `UserType.NORMAL` and handed out on
        // every `getClientId` call, so operations carry this replica's number.
        ClientId cid = new ClientId(clientNum, UserType.NORMAL);
        // The proxy answers only four broker methods by name and returns null for any other. A
        // broker method with a primitive return type other than `syncable` would throw
        // `NullPointerException` if a data type called it.
        data.setDataBroker((DataBroker) Proxy.newProxyInstance(DataBroker.class.getClassLoader(),
                new Class<?>[] {DataBroker.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "insertLocalOperation":
                            // The operation is taken from the second argument, and operations pile
                            // up in the order the data type makes them; `ship` replays them in
                            // that order.
                            sent.add((Operation) args[1]);
                            return null;
                        case "getClientId":
                            return cid;
                        case "getOwner":
                            return Dtuid.nullOne;
                        case "syncable":
                            return true;
                        default:
                            return null;
                    }
                }));
        // The same instance comes back so the caller keeps its concrete type.
        return data;
    }

    static DataProperty property() {
        return DataProperty.createForTest();
    }

    /**
     * Sends the operations through the codec to the other replica, and forgets them.
     */
    static void ship(List<Operation> sent, KaleidoDataTypeImpl to) {
        for (Operation op : sent) {
            // Replaying the decoded copy rather than the original object makes every merge test
            // also exercise the codec.
            to.replayWithNoLock(Operation.decode(op.toBytes()));
        }
        // Clearing the list keeps a later `ship` from replaying the same operations again.
        sent.clear();
    }

    @Test
    public void everyOperationSurvivesTheCodec() throws Exception {
        // One list gathers the operations of every data type below, so the loop at the end checks
        // them all together.
        List<Operation> ops = new ArrayList<>();
        KaleidoUser user = new KaleidoUser(new Dtuid(), "user");

        // The counter covers create, increment, the permission changes, the max pull size and the
        // owner change, each of which records an operation.
        KaleidoIntCnt ic = replica(new KaleidoIntCnt(new Dtuid(), "ic", 1, property()), 1, ops);
        ic.create();
        ic.inc(2);
        ic.setPublicPermission(PublicPermission.ALL_NONE_LOGIN_READ);
        ic.addPermittedUserPermission(user, Permission.READ);
        ic.setMaxPullSize(100);
        ic.changeOwnerForMasterUser(user);
        // Client 1 owns this replica too; only the recorded operations matter here, not which data
        // type they came from.
        KaleidoRealCnt rc = replica(new KaleidoRealCnt(new Dtuid(), "rc", 1, property()), 1, ops);
        rc.inc(1.5);
        rc.delete();

        KaleidoVariable<Object> v = replica(new KaleidoVariable<>(new Dtuid(), "v", 1, Object.class, property()), 1, ops);
        JsonObject json = new JsonObject();
        json.addProperty("a", 1);
        // The values cover null, a boolean, an int, a long, a double, a non-ASCII string, a byte
        // array, a `Date` and a JSON object, so each of these value kinds must encode and decode
        // to the same bytes.
        for (Object value : Arrays.asList(null, true, 7, 8L, 1.5, "가a", new byte[] {1, 2}, new Date(5), json)) {
            v.set(value);
        }

        // `set` and `setAll` write indexes 0 through 2.
        KaleidoArray<String> a = replica(new KaleidoArray<>(new Dtuid(), "a", 1, 3, String.class, property()), 1, ops);
        a.set(0, "x");
        a.setAll(1, Arrays.asList("y", "z"));

        // Add, bulk add, set, single remove and bulk remove each leave at least one list operation
        // in `ops`.
        KaleidoLinkedList<String> l = replica(new KaleidoLinkedList<>(new Dtuid(), "l", 1, String.class, property()), 1, ops);
        l.add("p");
        l.addAll(Arrays.asList("q", "r", "s"));
        l.set(0, "o");
        l.remove("q");
        l.removeAll(Arrays.asList("r", "s"));

        // `Date` keys check that non-string keys survive the codec.
        KaleidoHashMap<Date, String> m = replica(new KaleidoHashMap<>(new Dtuid(), "m", 1, Date.class, String.class, property()), 1, ops);
        m.put(new Date(1), "one");
        Map<Date, String> more = new HashMap<>();
        more.put(new Date(2), "two");
        m.putAll(more);
        m.remove(new Date(1));
        m.removeAll(Collections.singletonList(new Date(2)));

        // The snapshot, error and queue-pack operations are built directly, since no replica call
        // here makes them, so their types are covered too.
        ops.add(new SnapshotOperation(l, 9));
        ops.add(new ErrorOperation(FullDataResult.ERR_CREATE_KEY_USED));
        ops.add(new OpQueuePackOperation(FullDataState.ATTACHED, l.createOpQueuePack(), new CheckPoint(3, 4)));

        // Every `OperationType` constant must appear among the decoded operations, so a new type
        // that nothing here produces makes the final assert fail.
        Set<OperationType> types = EnumSet.noneOf(OperationType.class);
        for (Operation op : ops) {
            byte[] bytes = op.toBytes();
            Operation back = Operation.decode(bytes);
            assertEquals(op.getClass(), back.getClass());
            // The lite property form drops a null owner, which comes back as Dtuid.nullOne (no
            // owner too), so a property operation is compared by its bytes after one trip.
            byte[] expected = op instanceof PropertyOperation ? Operation.decode(back.toBytes()).toBytes() : bytes;
            // The operation's `toString` is the failure message, naming which operation lost
            // bytes.
            assertArrayEquals(op.toString(), expected, back.toBytes());
            types.add(back.getType());
        }
        assertEquals(EnumSet.allOf(OperationType.class), types);
    }

    @Test
    public void listReplicasPutNewerInsertsFirstAndKeepTombstones() throws Exception {
        // Both replicas share the id and differ only in client number, 1 and 2.
        Dtuid id = new Dtuid();
        List<Operation> fromA = new ArrayList<>();
        List<Operation> fromB = new ArrayList<>();
        KaleidoLinkedList<String> a = replica(new KaleidoLinkedList<>(id, "l", 1, String.class, property()), 1, fromA);
        KaleidoLinkedList<String> b = replica(new KaleidoLinkedList<>(id, "l", 2, String.class, property()), 2, fromB);
        a.addAll(Arrays.asList("p", "q"));
        // After this `b` holds p, q as well, and `fromA` is empty.
        ship(fromA, b);

        // Both insert after p at once; b's insert is the newer one. a removes q while b inserts
        // after it.
        a.add(1, "x");
        b.add(1, "y");
        a.remove("q");
        // On `b` the list is p, y, q before this call, so z goes right after q.
        b.add(3, "z");
        // All four local changes are made before any is shipped, so each replica merges the
        // other's changes against its own already-changed list.
        ship(fromA, b);
        ship(fromB, a);

        // The merge gives p, y, x, z: y sorts before x, and z stays after the removed q, whose
        // place is still kept as a tombstone.
        assertArrayEquals(new String[] {"p", "y", "x", "z"}, a.getAsNativeObject());
        assertArrayEquals(a.getAsNativeObject(), b.getAsNativeObject());
        // Each side keeps exactly one tombstone, the removed q.
        assertEquals(1, a.getNumOfTombstones());
        assertEquals(1, b.getNumOfTombstones());
    }

    @Test
    public void listCreatedWithElementsKeepsAddFirstOrderAndItsSnapshot() throws Exception {
        Dtuid id = new Dtuid();
        List<Operation> fromA = new ArrayList<>();
        KaleidoLinkedList<String> a = replica(new KaleidoLinkedList<>(id, "l", 1, String.class, property()), 1, fromA);
        a.init(Arrays.asList("x", "y", "z"));
        // `b` gets no operations from `a` before this; its state comes only from the snapshot on
        // the next line.
        KaleidoLinkedList<String> b = replica(new KaleidoLinkedList<>(id, "l", 2, String.class, property()), 2, new ArrayList<>());
        b.setSnapshot(a.getSnapshot());
        assertArrayEquals(new String[] {"x", "y", "z"}, b.getAsNativeObject());

        // `addFirst` must land before the elements `init` placed, on `a` and on `b` after
        // shipping.
        a.addFirst("w");
        ship(fromA, b);
        assertArrayEquals(new String[] {"w", "x", "y", "z"}, a.getAsNativeObject());
        assertArrayEquals(a.getAsNativeObject(), b.getAsNativeObject());
    }

    @Test
    public void listFindsByteArraysByContent() throws Exception {
        // Each byte array literal is a separate instance, so the lookups below can succeed only by
        // comparing content.
        KaleidoLinkedList<byte[]> l = replica(new KaleidoLinkedList<>(new Dtuid(), "l", 1, byte[].class, property()), 1, new ArrayList<>());
        l.addAll(Arrays.asList(new byte[] {1}, new byte[] {2}, new byte[] {1}));
        // The first and third elements both equal {1}, giving index 0 from the front and 2 from
        // the back.
        assertEquals(0, l.indexOf(new byte[] {1}));
        assertEquals(2, l.lastIndexOf(new byte[] {1}));
        KaleidoLinkedList.Cursor<byte[]> cursor = l.cursorFromLast();
        // After `gotoPrevious` finds {2}, the next `previous()` returns that element.
        assertTrue(cursor.gotoPrevious(new byte[] {2}));
        assertArrayEquals(new byte[] {2}, cursor.previous());
        // The last {1} at index 2 goes, leaving {1}, {2}.
        assertTrue(l.removeLastOccurrence(new byte[] {1}));
        assertArrayEquals(new byte[][] {{1}, {2}}, l.getAsNativeObject());
    }

    @Test
    public void listCursorInsertsAtItsPlaceAndSearchesOnFromIt() throws Exception {
        KaleidoLinkedList<String> l = replica(new KaleidoLinkedList<>(new Dtuid(), "l", 1, String.class, property()), 1, new ArrayList<>());
        l.addAll(Arrays.asList("a", "b", "a", "c"));
        // A new cursor starts at the head, so the first `next()` returns the first a.
        KaleidoLinkedList.Cursor<String> cursor = l.cursor();
        assertEquals("a", cursor.next());
        // x and y go in after the element already passed, and the cursor stays after them, so the
        // following `next()` returns b.
        cursor.addPreviousAll(Arrays.asList("x", "y"));
        assertEquals("b", cursor.next());
        assertArrayEquals(new String[] {"a", "x", "y", "b", "a", "c"}, l.getAsNativeObject());

        cursor.gotoHead();
        assertEquals("a", cursor.next());
        // From just after the first a, `gotoNext` finds the a at index 4, and the next `next()`
        // returns it.
        assertTrue(cursor.gotoNext("a"));
        assertEquals("a", cursor.next());
        assertEquals("c", cursor.next());

        l.remove("c");
        // c is gone and the cursor is already past every earlier element, so the forward search
        // fails. A backward search for b from the same cursor still succeeds.
        assertFalse(cursor.gotoNext("c"));
        assertTrue(cursor.gotoPrevious("b"));
    }

    @Test
    public void equalIdsHashAlikeAndCopiesKeepTheirParts() {
        PrivUid.Cuid cuid = new PrivUid.Cuid();
        // Both ids share the cuid and number 7 and differ only in the name, so equality and the
        // hash set lookup must ignore the name.
        ClientId one = new ClientId(cuid, 7, "one", UserType.NORMAL);
        ClientId other = new ClientId(cuid, 7, "other", UserType.NORMAL);
        assertEquals(one, other);
        assertTrue(new HashSet<>(Collections.singleton(one)).contains(other));

        DataProperty withCustom = property();
        withCustom.updateCustomItem("MaxPullSize", "100", PrivTimestamp.Timestamp.oldest);
        // A property holding a custom item must equal its clone.
        assertEquals(withCustom, withCustom.clone());

        KaleidoVariable<JsonObject> v = replica(new KaleidoVariable<>(new Dtuid(), "v", 1, JsonObject.class, property()), 1, new ArrayList<>());
        JsonObject json = new JsonObject();
        JsonArray many = new JsonArray();
        // The array holds 65 numbers, 0 through 64.
        for (int i = 0; i < 65; i++) {
            many.add(i);
        }
        json.add("many", many);
        v.set(json);
        // The printed JSON must name the array, and `get` must still return it whole.
        assertTrue(v.getPrintJson().toString().contains("array"));
        assertEquals(many, v.get().get("many"));
    }

    @Test
    public void hashMapKeysTakeTheNewestWriteAndKeepRemovals() {
        Dtuid id = new Dtuid();
        List<Operation> fromA = new ArrayList<>();
        List<Operation> fromB = new ArrayList<>();
        KaleidoHashMap<String, Integer> a = replica(new KaleidoHashMap<>(id, "m", 1, String.class, Integer.class, property()), 1, fromA);
        KaleidoHashMap<String, Integer> b = replica(new KaleidoHashMap<>(id, "m", 2, String.class, Integer.class, property()), 2, fromB);
        a.put("k", 1);
        // `b`'s put of the same key is made after `a`'s, so after shipping both ways each replica
        // must hold k mapped to 2.
        b.put("k", 2);
        ship(fromA, b);
        ship(fromB, a);
        assertEquals(Collections.singletonMap("k", 2), a.getAsNativeObject());
        assertEquals(Collections.singletonMap("k", 2), b.getAsNativeObject());

        // The removal reaches b before the older put of the same key, which then stays removed.
        a.put("r", 5);
        a.remove("r");
        // Reversing the list ships the removal of r before the put that it follows.
        Collections.reverse(fromA);
        ship(fromA, b);
        // The late put of r is older than the removal already applied, so r stays absent.
        assertEquals(Collections.singletonMap("k", 2), b.getAsNativeObject());
        assertEquals(a.getAsNativeObject(), b.getAsNativeObject());
    }
}
