/*
 * Implements the replicated hash map over two maps kept in step: elements holds the live values in
 * CapacityElement wrappers, and timestamps holds the last write time of every key. The static
 * factories take the client's availability, build the map and register it. The public writers
 * convert keys to stored form and hand a Put, Remove, MPut or MRemove operation to the inherited
 * execute. An operation's executeLocal goes through putLocal or removeLocal, which write without
 * comparing timestamps. Its executeRemote goes through putRemote or removeRemote, which apply only
 * newer writes and return a Runnable of handler callbacks.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Replicated hash map: every key keeps the timestamp of its last put or remove, so remote writes
 * are resolved key by key, with the newest write winning. A removed key keeps its timestamp, so an
 * older put that arrives later does not bring it back.
 */
public final class KaleidoHashMap<K, V> extends CapacityLimitedDataType implements KaleidoDataType {
    /**
     * Not final, because setTypeClasses replaces both classes, and forReturn and forPrint use
     * whichever classes are current.
     */
    private Class<K> keyClass;
    private Class<V> valueClass;
    /**
     * The live entries, by key in stored form.
     */
    private final Map<Object, CapacityElement> elements = new HashMap<>();
    /**
     * The last write of every key written, removed keys included.
     */
    private final Map<Object, PrivTimestamp.Timestamp> timestamps = new HashMap<>();

    /**
     * The full type is fixed to HASHMAP, and clientNum comes from the caller's client id.
     */
    KaleidoHashMap(PrivUid.Dtuid uid, String key, int clientNum, Class<K> keyClass, Class<V> valueClass,
            PrivDataProperty.DataProperty property) {
        super(uid, key, PrivDataType.FullDataType.HASHMAP, new PrivDataTypeSpec.FullDataTypeSpec(keyClass, valueClass), clientNum, property);
        this.keyClass = keyClass;
        this.valueClass = valueClass;
    }

    /**
     * Creates an empty map and registers it to a client.
     *
     * @param client A KaleidoClient.
     * @param name A name of the data type.
     * @param options A list of options of the data type.
     * @param keyClass A class of the keys: Integer, Long, Double, String or Date.
     * @param valueClass A class of the values.
     * @return {@code KaleidoHashMap} instance on success, otherwise {@code null}.
     */
    @Nullable
    public static <K, V> KaleidoHashMap<K, V> create(@Nonnull KaleidoClient client, @Nonnull String name,
            DataTypeOptions options, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        // Both shorter create overloads pass null initial entries; this one also passes no
        // handler.
        return create(client, name, options, keyClass, valueClass, null, null);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> create(@Nonnull KaleidoClient client, @Nonnull String name,
            DataTypeOptions options, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
            DataHandler<? extends KaleidoDataType> handler) {
        return create(client, name, options, keyClass, valueClass, null, handler);
    }

    /**
     * Creates a map holding the given entries and registers it to a client.
     *
     * @param initial The initial entries, or null.
     * @param handler A data handler.
     * @return {@code KaleidoHashMap} instance on success, otherwise {@code null}.
     */
    @Nullable
    public static <K, V> KaleidoHashMap<K, V> create(@Nonnull KaleidoClient client, @Nonnull String name,
            DataTypeOptions options, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
            Map<? extends K, ? extends V> initial, DataHandler<? extends KaleidoDataType> handler) {
        // The client must be a KaleidoClientImpl; any other implementation fails here with
        // ClassCastException.
        KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
        try {
            // When the client refuses availability, null is returned and no map is built.
            if (!clientImpl.accquireAvailability()) {
                return null;
            }
            checkCreate(clientImpl, name);
            // Each create makes a new Dtuid, so two creates under the same name get different ids.
            KaleidoHashMap<K, V> map = new KaleidoHashMap<K, V>(new PrivUid.Dtuid(), name, clientImpl.getClientId().getNum(),
                    keyClass, valueClass, createDataProperty(clientImpl, options));
            // The initial entries are in place before createCommon, so the CreateOperation carries them.
            map.init(initial);
            createCommon(clientImpl, map, handler);
            return map;
        } catch (KaleidoStorageException e) {
            logger.error("Failed to create KaleidoHashMap {}.", name, e);
            return null;
        } finally {
            clientImpl.releaseAvailability();
        }
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> attach(@Nonnull KaleidoClient client, @Nonnull String name,
            DataTypeOptions options, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        // attach passes isCreate false and attachOrCreate passes true; the flag goes to both
        // checkAttach and attachCommon.
        return doAttachOrCreate(client, name, options, keyClass, valueClass, null, false);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> attach(@Nonnull KaleidoClient client, @Nonnull String name,
            DataTypeOptions options, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
            DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, name, options, keyClass, valueClass, handler, false);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name,
            DataTypeOptions options, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        return doAttachOrCreate(client, name, options, keyClass, valueClass, null, true);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name,
            DataTypeOptions options, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
            DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, name, options, keyClass, valueClass, handler, true);
    }

    @SuppressWarnings("unchecked")
    private static <K, V> KaleidoHashMap<K, V> doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name,
            DataTypeOptions options, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
            DataHandler<? extends KaleidoDataType> handler, boolean isCreate) {
        KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
        try {
            if (!clientImpl.accquireAvailability()) {
                return null;
            }
            // An instance already registered under this name is returned as is.
            KaleidoHashMap<K, V> exist = (KaleidoHashMap<K, V>) checkAttach(clientImpl, name, DataType.HASHMAP,
                    new PrivDataTypeSpec.FullDataTypeSpec(keyClass, valueClass), handler, isCreate);
            if (exist != null) {
                return exist;
            }
            // Reached only when checkAttach found no registered instance; the new map starts with
            // empty elements and timestamps.
            KaleidoHashMap<K, V> map = new KaleidoHashMap<K, V>(new PrivUid.Dtuid(), name, clientImpl.getClientId().getNum(),
                    keyClass, valueClass, createDataProperty(clientImpl, options));
            attachCommon(clientImpl, map, isCreate, options, handler);
            return map;
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoHashMap {}.", name, e);
            return null;
        } finally {
            clientImpl.releaseAvailability();
        }
    }

    /**
     * Returns the value of a key, or null when the key has none.
     */
    public V get(@Nonnull Object key) {
        // storeKey runs before the lock, so the key checks and the copying happen outside it. A
        // null key fails at key.getClass() with NullPointerException.
        Object storedKey = storeKey(key);
        readLock.lock();
        try {
            CapacityElement element = elements.get(storedKey);
            // The stored value is converted back to the value class on the way out.
            return element == null ? null : GenericUtil.forReturn(element.get(), valueClass);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Puts a value under a key.
     *
     * @return The old value of the key; null when it had none or the put was not executed.
     */
    @SuppressWarnings("unchecked")
    public V put(@Nonnull K key, V value) {
        // The value is converted to stored form inside PutOperation. A NO_OP result, as when
        // putLocal finds the capacity would overflow, becomes null, so null can also mean a
        // refused put.
        Object rst = execute(new PutOperation(storeKey(key), value));
        return rst == NO_OP ? null : (V) rst;
    }

    /**
     * Removes a key.
     *
     * @return The old value of the key; null when it had none or the remove was not executed.
     */
    @SuppressWarnings("unchecked")
    public V remove(@Nonnull Object key) {
        // removeLocal gives NO_OP when the key is not live, so removing an absent key returns
        // null.
        Object rst = execute(new RemoveOperation(storeKey(key)));
        return rst == NO_OP ? null : (V) rst;
    }

    /**
     * Puts every entry of a map in one operation.
     */
    public void putAll(@Nonnull Map<? extends K, ? extends V> entries) {
        // A LinkedHashMap keeps the caller's entry order, which the operation's serialized pairs
        // and putLocal's old values follow. An empty map still yields an operation with no pairs.
        Map<Object, Object> items = new LinkedHashMap<>();
        for (Map.Entry<? extends K, ? extends V> entry : entries.entrySet()) {
            items.put(storeKey(entry.getKey()), entry.getValue());
        }
        execute(new MPutOperation(items));
    }

    /**
     * Removes every given key in one operation.
     */
    public void removeAll(@Nonnull Collection<?> keys) {
        // Duplicates are kept: for [k, k], removeLocal removes k once and skips the second k,
        // since it is no longer live.
        List<Object> items = new ArrayList<>();
        for (Object key : keys) {
            items.add(storeKey(key));
        }
        execute(new MRemoveOperation(items));
    }

    public int size() {
        readLock.lock();
        try {
            // Counts live keys only; removed keys still held in timestamps are not included.
            return elements.size();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns a copy of the entries.
     */
    @Override
    public Map<K, V> getAsNativeObject() {
        readLock.lock();
        try {
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    Map<K, V> getAsNativeObjectWithNoLock() {
        // Takes no lock, so callers must hold one. Keys and values are converted back with
        // forReturn into a new HashMap on each call.
        Map<K, V> map = new HashMap<>();
        for (Map.Entry<Object, CapacityElement> entry : elements.entrySet()) {
            map.put(GenericUtil.forReturn(entry.getKey(), keyClass), GenericUtil.forReturn(entry.getValue().get(), valueClass));
        }
        return map;
    }

    /**
     * Keys go through the key checks and are kept in stored form, so a Date key is a copy.
     */
    private static Object storeKey(Object key) {
        // The check uses the key's own class, so a null key throws NullPointerException here.
        GenericUtil.checkPermitableKeyClass(key, key.getClass());
        return GenericUtil.forStore(key);
    }

    @Override
    void init(Object initial) {
        // A null initial map, as passed by the shorter create overloads, leaves the map empty.
        if (initial == null) {
            return;
        }
        // Initial entries carry the oldest timestamp, so any later write to their keys wins.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) initial).entrySet()) {
            Object key = storeKey(entry.getKey());
            // Entries go straight into elements and timestamps rather than through operations.
            setElement(key, GenericUtil.forStore(entry.getValue()));
            timestamps.put(key, PrivTimestamp.Timestamp.oldest);
        }
    }

    /**
     * Returns the old stored value of the key.
     */
    private Object setElement(Object key, Object value) {
        // A key that is not live gets a new element, registered in elements before set is called.
        CapacityElement element = elements.get(key);
        if (element == null) {
            element = new CapacityElement(this, null);
            elements.put(key, element);
        }
        return element.set(value);
    }

    /**
     * Returns the old stored value of the key, or null when it was not live.
     */
    private Object removeElement(Object key) {
        CapacityElement element = elements.remove(key);
        if (element == null) {
            return null;
        }
        // The value is read before element.remove() so that it can still be returned.
        Object old = element.get();
        element.remove();
        return old;
    }

    private boolean isNewer(Object key, PrivTimestamp.Timestamp ts) {
        PrivTimestamp.Timestamp current = timestamps.get(key);
        // Ties lose: with a stored t5, an incoming t5 gives compareTo 0 and is ignored, while t6
        // is applied. A key never written has no timestamp and always accepts.
        return current == null || current.compareTo(ts) < 0;
    }

    /**
     * Puts all items, or none of them on capacity overflow. Returns the old values in item order.
     */
    private Object putLocal(Map<Object, Object> items, PrivTimestamp.Timestamp ts) {
        // This first pass only reads, so the overflow check sees the old and new values in the
        // same item order before anything changes.
        List<Object> olds = new ArrayList<>();
        for (Object key : items.keySet()) {
            CapacityElement element = elements.get(key);
            olds.add(element == null ? null : element.get());
        }
        // On overflow, NO_OP is returned with both maps untouched, so no item is put.
        if (overflowWhenReplaceElements(olds, new ArrayList<>(items.values()))) {
            return NO_OP;
        }
        List<Object> result = new ArrayList<>();
        for (Map.Entry<Object, Object> item : items.entrySet()) {
            result.add(GenericUtil.forReturn(setElement(item.getKey(), item.getValue()), valueClass));
            // Local writes record ts for every item without an isNewer check.
            timestamps.put(item.getKey(), ts);
        }
        return result;
    }

    /**
     * Each item is applied only when its timestamp is newer than the key's. Example: items {a=1,
     * b=2} at t7, with a stored at t9, skip a and apply b, giving one onPut for b.
     */
    private Object putRemote(Map<Object, Object> items, PrivTimestamp.Timestamp ts) {
        RunnableDelivery delivery = new RunnableDelivery();
        for (Map.Entry<Object, Object> item : items.entrySet()) {
            if (isNewer(item.getKey(), ts)) {
                // The stored key and values are recorded here; RunnableDelivery converts them for
                // the handler.
                delivery.record(item.getKey(), setElement(item.getKey(), item.getValue()), item.getValue());
                timestamps.put(item.getKey(), ts);
            }
        }
        // Returns null when no handler is set or no item was newer.
        return delivery.getRunnableOfPutRemote();
    }

    /**
     * Removes the live keys among the given ones; NO_OP when none is live. Returns the old values
     * of the live keys.
     */
    private Object removeLocal(List<Object> keys, PrivTimestamp.Timestamp ts) {
        List<Object> result = new ArrayList<>();
        for (Object key : keys) {
            // Only live keys count; a key that was already removed keeps its old timestamp.
            if (elements.containsKey(key)) {
                result.add(GenericUtil.forReturn(removeElement(key), valueClass));
                timestamps.put(key, ts);
            }
        }
        // When none of the keys is live, for example removeAll of absent keys, the result is
        // NO_OP.
        return result.isEmpty() ? NO_OP : result;
    }

    private Object removeRemote(List<Object> keys, PrivTimestamp.Timestamp ts) {
        RunnableDelivery delivery = new RunnableDelivery();
        for (Object key : keys) {
            if (isNewer(key, ts)) {
                // Liveness is read before removeElement clears it, to decide whether the change is
                // reported.
                boolean live = elements.containsKey(key);
                Object old = removeElement(key);
                // The timestamp is set even for a key that was not live. After a remote remove at
                // t8 of an unseen key, a remote put of that key at t6 fails isNewer and is
                // dropped.
                timestamps.put(key, ts);
                // Only keys that held a value are reported to onRemove.
                if (live) {
                    delivery.record(key, old, null);
                }
            }
        }
        return delivery.getRunnableOfRemoveRemote();
    }

    /**
     * One (key, timestamp, live, [value]) group per key ever written, removed keys included.
     */
    @Override
    byte[] getSnapshot() {
        // Iterates timestamps rather than elements, so removed keys survive as tombstones. Every
        // live key also has a timestamp, because each path that sets an element records one. No
        // count is written; setSnapshot reads groups until the input ends.
        PrivSerializer.Serializer ser = PrivSerializer.SerializerBuilder.getDefault();
        for (Map.Entry<Object, PrivTimestamp.Timestamp> entry : timestamps.entrySet()) {
            GenericUtil.encode(ser, entry.getKey());
            ser.write(entry.getValue());
            CapacityElement element = elements.get(entry.getKey());
            ser.write(element != null);
            if (element != null) {
                GenericUtil.encode(ser, element.get());
            }
        }
        return ser.finish();
    }

    @Override
    void setSnapshot(byte[] snapshot) {
        // doUnload empties both maps first, so the snapshot replaces the state rather than merging
        // into it.
        doUnload();
        PrivDeserializer.Deserializer des = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
        while (des.hasMore()) {
            Object key = GenericUtil.decode(des);
            // Reads in the order getSnapshot writes: key, timestamp, live flag, then the value
            // only when live.
            timestamps.put(key, des.readTimestamp());
            if (des.readBoolean()) {
                setElement(key, GenericUtil.decode(des));
            }
        }
    }

    @Override
    void doUnload() {
        // Each element is removed one by one, as removeElement does, before elements is cleared.
        // timestamps is cleared too, which drops the tombstones.
        for (CapacityElement element : elements.values()) {
            element.remove();
        }
        elements.clear();
        timestamps.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
        // Unchecked casts: the spec's classes are taken as K and V without any check.
        this.keyClass = (Class<K>) typeSpec.getKeyClass();
        this.valueClass = (Class<V>) typeSpec.getValueClass();
    }

    @Override
    Object getPrintJson() {
        readLock.lock();
        try {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<Object, CapacityElement> entry : elements.entrySet()) {
                // Keys become strings through String.valueOf, since the printed map is keyed by
                // String.
                map.put(String.valueOf(GenericUtil.forPrint(entry.getKey(), keyClass)), GenericUtil.forPrint(entry.getValue().get(), valueClass));
            }
            return map;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    String getSummary() {
        // Counts live keys only; after putting a and b and removing neither, this gives "size: 2".
        return "size: " + elements.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
        // The handler is cast to the nested interface, the only kind setRemoteOperationHandler
        // accepts. newMap is taken now, not when the Runnable runs, so the callback sees the state
        // at this call.
        final OperationHandler<K, V> handler = (OperationHandler<K, V>) opHandler;
        final Map<K, V> oldMap = (Map<K, V>) oldSnapshot;
        final Map<K, V> newMap = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoHashMap.this, oldMap, newMap);
            }
        };
    }

    /**
     * Within this class, OperationHandler names the nested interface, so instanceof accepts only
     * hash map handlers, and a null handler fails it too.
     */
    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        // Handlers of any other type are ignored, and the current one stays.
        if (handler instanceof OperationHandler) {
            this.opHandler = handler;
        }
    }

    /**
     * Called through the Runnables of remote operations and snapshots, with keys and values
     * converted to K and V.
     */
    public interface OperationHandler<K, V> extends com.naver.kaleido.OperationHandler {
        void onPut(KaleidoHashMap<K, V> map, K key, V oldValue, V newValue);

        void onRemove(KaleidoHashMap<K, V> map, K key, V oldValue);

        void onSnapshot(KaleidoHashMap<K, V> map, Map<K, V> oldMap, Map<K, V> newMap);
    }

    /**
     * Queues (key, old value, new value) for each key a remote operation changed, converted when
     * recorded, and builds one callback for all of them.
     */
    class RunnableDelivery extends BaseRunnableDelivery {
        RunnableDelivery() {
            // Each remote execution builds its own delivery, taking the handler that is current at
            // that moment.
            super(KaleidoHashMap.this.opHandler);
        }

        /**
         * Three entries are queued per change, with the new value queued even when null, so the
         * callbacks can step by three. Two changes give six entries, read at i = 0 and i = 3.
         */
        void record(Object key, Object oldValue, Object newValue) {
            if (off()) {
                return;
            }
            parameters.add(GenericUtil.forReturn(key, keyClass));
            parameters.add(GenericUtil.forReturn(oldValue, valueClass));
            parameters.add(GenericUtil.forReturn(newValue, valueClass));
        }

        @SuppressWarnings("unchecked")
        Runnable getRunnableOfPutRemote() {
            if (off() || parameters.isEmpty()) {
                return null;
            }
            final OperationHandler<K, V> handler = (OperationHandler<K, V>) KaleidoHashMap.this.opHandler;
            // Copied into a list for indexed access, so later changes to the queue do not reach
            // the callback.
            final List<Object> changes = new ArrayList<>(parameters);
            return new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < changes.size(); i += 3) {
                        handler.onPut(KaleidoHashMap.this, (K) changes.get(i), (V) changes.get(i + 1), (V) changes.get(i + 2));
                    }
                }
            };
        }

        @SuppressWarnings("unchecked")
        Runnable getRunnableOfRemoveRemote() {
            // Uses the same layout as puts; onRemove ignores the third entry of each group.
            if (off() || parameters.isEmpty()) {
                return null;
            }
            final OperationHandler<K, V> handler = (OperationHandler<K, V>) KaleidoHashMap.this.opHandler;
            final List<Object> changes = new ArrayList<>(parameters);
            return new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < changes.size(); i += 3) {
                        handler.onRemove(KaleidoHashMap.this, (K) changes.get(i), (V) changes.get(i + 1));
                    }
                }
            };
        }
    }

    static final class PutOperation extends PrivOperations.Operation {
        private Object key;
        private Object value;

        /**
         * The key arrives already in stored form from storeKey; only the value is converted here.
         */
        PutOperation(Object key, Object value) {
            super(PrivOperationType.OperationType.HASHMAP_PUT);
            this.key = key;
            this.value = GenericUtil.forStore(value);
        }

        /**
         * Leaves key and value unset until setSnapshot fills them.
         */
        PutOperation() {
            super(PrivOperationType.OperationType.HASHMAP_PUT);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer ser = PrivSerializer.SerializerBuilder.getDefault();
            GenericUtil.encode(ser, key);
            GenericUtil.encode(ser, value);
            ser.write(ts);
            return ser.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer des = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            key = GenericUtil.decode(des);
            value = GenericUtil.decode(des);
            ts = des.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + key + "=" + value;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            Object olds = ((KaleidoHashMap<?, ?>) impl).putLocal(Collections.singletonMap(key, value), ts);
            // For its single item, putLocal returns a list of one old value, or NO_OP on overflow.
            return olds == NO_OP ? NO_OP : ((List<?>) olds).get(0);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            // Returns the Runnable of handler callbacks, or null.
            return ((KaleidoHashMap<?, ?>) impl).putRemote(Collections.singletonMap(key, value), ts);
        }
    }

    static final class RemoveOperation extends PrivOperations.Operation {
        private Object key;

        RemoveOperation(Object key) {
            super(PrivOperationType.OperationType.HASHMAP_REMOVE);
            this.key = key;
        }

        RemoveOperation() {
            super(PrivOperationType.OperationType.HASHMAP_REMOVE);
        }

        @Override
        byte[] getSnapshot() {
            // Key, then timestamp, mirrored by setSnapshot.
            PrivSerializer.Serializer ser = PrivSerializer.SerializerBuilder.getDefault();
            GenericUtil.encode(ser, key);
            ser.write(ts);
            return ser.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer des = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            key = GenericUtil.decode(des);
            ts = des.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + key;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            Object olds = ((KaleidoHashMap<?, ?>) impl).removeLocal(Collections.singletonList(key), ts);
            // NO_OP when the key was not live, otherwise its one old value.
            return olds == NO_OP ? NO_OP : ((List<?>) olds).get(0);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return ((KaleidoHashMap<?, ?>) impl).removeRemote(Collections.singletonList(key), ts);
        }
    }

    static final class MPutOperation extends PrivOperations.Operation {
        private Map<Object, Object> items;

        MPutOperation(Map<Object, Object> items) {
            super(PrivOperationType.OperationType.HASHMAP_MPUT);
            // Builds a new LinkedHashMap in the given order, with every value converted to stored
            // form; keys are taken as already stored.
            this.items = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> item : items.entrySet()) {
                this.items.put(item.getKey(), GenericUtil.forStore(item.getValue()));
            }
        }

        MPutOperation() {
            super(PrivOperationType.OperationType.HASHMAP_MPUT);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer ser = PrivSerializer.SerializerBuilder.getDefault();
            // No count is written: the pairs come last and are read until the input runs out.
            ser.write(ts);
            for (Map.Entry<Object, Object> item : items.entrySet()) {
                GenericUtil.encode(ser, item.getKey());
                GenericUtil.encode(ser, item.getValue());
            }
            return ser.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer des = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            ts = des.readTimestamp();
            // The pair order is rebuilt as written, since a LinkedHashMap is used again.
            items = new LinkedHashMap<>();
            while (des.hasMore()) {
                Object key = GenericUtil.decode(des);
                items.put(key, GenericUtil.decode(des));
            }
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + items;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            Object olds = ((KaleidoHashMap<?, ?>) impl).putLocal(items, ts);
            // Reports true instead of the old values, which putAll does not return.
            return olds == NO_OP ? NO_OP : true;
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return ((KaleidoHashMap<?, ?>) impl).putRemote(items, ts);
        }
    }

    static final class MRemoveOperation extends PrivOperations.Operation {
        private List<Object> keys;

        MRemoveOperation(List<Object> keys) {
            super(PrivOperationType.OperationType.HASHMAP_MREMOVE);
            // The list is kept as passed; removeAll hands over a new one.
            this.keys = keys;
        }

        MRemoveOperation() {
            super(PrivOperationType.OperationType.HASHMAP_MREMOVE);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer ser = PrivSerializer.SerializerBuilder.getDefault();
            // Timestamp first, then the keys until the end, as in MPutOperation.
            ser.write(ts);
            for (Object key : keys) {
                GenericUtil.encode(ser, key);
            }
            return ser.finish();
        }

        @Override
        void setSnapshot(byte[] snapshot) {
            PrivDeserializer.Deserializer des = PrivDeserializer.DeserializerBuilder.getDefault(snapshot);
            ts = des.readTimestamp();
            keys = new ArrayList<>();
            while (des.hasMore()) {
                keys.add(GenericUtil.decode(des));
            }
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + keys;
        }

        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            Object olds = ((KaleidoHashMap<?, ?>) impl).removeLocal(keys, ts);
            // True when at least one key was live; NO_OP when none was.
            return olds == NO_OP ? NO_OP : true;
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl impl) {
            return ((KaleidoHashMap<?, ?>) impl).removeRemote(keys, ts);
        }
    }
}
