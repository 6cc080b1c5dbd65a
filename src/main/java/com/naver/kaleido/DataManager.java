/*
 * Tracks every data type a client holds, in two maps keyed by the user key: attached data types
 * that are live in memory, and prefetched shells read from local storage but not yet loaded. A
 * third map, keyed by Dtuid, gives each data type its user key and storage row key, and most
 * storage calls go through it, so it has to move whenever a Dtuid changes. getDatatype promotes a
 * prefetched shell into the attached map by reloading its state and replaying its local operations
 * from storage. Packs pushed by the server are checked for errors, attach bits and sync needs,
 * then applied under the data type's write lock. As the DataBroker, it also passes each data
 * type's storage calls through and queues data types on the push-pull task for syncing.
 */
package com.naver.kaleido;

import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.LogUtils.LogHeader;
import com.naver.kaleido.OnState.Code;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * Shared by the data types it registers through setDataBroker; data types it drops are detached
 * with setDataBroker(null).
 */
final class DataManager implements DataBroker {

    static final Logger log = LoggerFactory.getLogger(DataManager.class);

    private ClientId clientId;
    private StorageQueries4DataType storage;
    /**
     * Attached data types by user key; only these get checkpoint comparisons in
     * applyServerPushOnly and owner updates in updateClientId.
     */
    private Map<String, KaleidoDataTypeImpl> datatypes;
    /**
     * Prefetched shells by user key; an entry leaves this map when loadDatatype promotes it or
     * when unregisterKaleidoData drops it.
     */
    private Map<String, KaleidoDataTypeImpl> prefetch;

    /**
     * Dtuid to (user key, storage row key); getStorageKey returns -1 when a Dtuid has no entry,
     * and callers test for a negative key.
     */
    private Map<Dtuid, SimpleEntry<String, Integer>> keyMapper;
    private PushPullTask pushPullTask;

    /**
     * All three maps are ConcurrentHashMaps, so lookups from the sync path and from user calls can
     * run at the same time without external locking.
     */
    DataManager(ClientId clientId, StorageQueries4DataType storage, PushPullTask pushPullTask) {
        this.clientId = clientId;
        this.storage = storage;
        this.datatypes = new ConcurrentHashMap<>();
        this.prefetch = new ConcurrentHashMap<>();
        this.keyMapper = new ConcurrentHashMap<>();
        this.pushPullTask = pushPullTask;
    }

    /**
     * Disconnects only attached data types, then nulls the maps and the task, so any later call on
     * this manager throws NullPointerException; this must be the last call.
     */
    void destroy() {
        for (KaleidoDataTypeImpl datatype : datatypes.values()) {
            datatype.disconnect();
        }
        datatypes.clear();
        prefetch.clear();
        keyMapper.clear();
        datatypes = null;
        prefetch = null;
        keyMapper = null;
        pushPullTask = null;
    }

    /**
     * Counts prefetched shells as well as attached data types.
     */
    int sizeOfAttachedData() {
        return datatypes.size() + prefetch.size();
    }

    /**
     * Writes the current clientId into each attached data type and into its storage row;
     * prefetched shells keep their stored owner until they are loaded.
     */
    void updateClientId() throws KaleidoStorageException {
        for (KaleidoDataTypeImpl datatype : datatypes.values()) {
            datatype.updateClientId(clientId);
            storage.updateDatatypeOwner(clientId, getStorageKey(datatype.getDtuid()));
        }
    }

    /**
     * Registration comes first so the data type already has its broker and storage row when
     * create() runs.
     */
    void createKaleidoData(KaleidoDataTypeImpl data) throws KaleidoStorageException {
        registerKaleidoData(data);
        data.create();
    }

    void attachKaleidoData(KaleidoDataTypeImpl data) throws KaleidoStorageException {
        registerKaleidoData(data);
    }

    /**
     * The storage row is inserted before any map is touched, so if insertDatatype throws, the maps
     * are unchanged even though the broker has already been set.
     */
    void registerKaleidoData(KaleidoDataTypeImpl data) throws KaleidoStorageException {
        data.setDataBroker(this);
        int storageKey = storage.insertDatatype(clientId, data);
        keyMapper.put(data.getDtuid(), new SimpleEntry<>(data.getKey(), storageKey));
        datatypes.put(data.getKey(), data);
    }

    /**
     * Removes the data type from all three maps when either key map holds it, and throws when
     * neither does; keyMapper is cleared by the data type's current Dtuid.
     */
    void unregisterKaleidoData(KaleidoDataTypeImpl data) {
        String key = data.getKey();

        if (datatypes.get(key) != null || prefetch.get(key) != null) {
            keyMapper.remove(data.getDtuid());
            prefetch.remove(key);
            datatypes.remove(key);

            log.info("{}KaleidoDataType {} has been unregistered from DataManager", headL(null), key);
        } else {
            throw new KaleidoRuntimeException("There is no such data type '" + key + "'");
        }
    }

    /**
     * A null Dtuid gives a header with an empty id.
     */
    String headL(Dtuid dataId) {
        return (new LogHeader(clientId, dataId != null ? dataId.toString() : "").toString());
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("[");
        str.append(datatypes.size());
        str.append(" attached Datatypes : {");
        for (String key : datatypes.keySet()) {
            str.append(key).append(" ");
        }
        str.append("}]");

        return str.toString();
    }

    boolean contains(String key) {
        return datatypes.containsKey(key) || prefetch.containsKey(key);
    }

    /**
     * Checks the attached map first with an exact spec check, then the prefetched map with a
     * looser check that may adopt an equivalent spec; a prefetched hit is loaded under its write
     * lock. Returns null when the key is in neither map or the shell has no storage key. The outer
     * finally logs out whichever data type was found.
     */
    KaleidoDataTypeImpl getDatatype(String key, DataType dataType, FullDataTypeSpec dataTypeSpec, DataHandler<? extends KaleidoDataType> dataHandler)
            throws KaleidoStorageException {
        KaleidoDataTypeImpl datatype = datatypes.get(key);
        try {
            if (datatype != null) {
                checkTypeSpec(datatype, dataType, dataTypeSpec);
                return datatype;
            }

            datatype = prefetch.get(key);
            if (datatype != null) {
                try {
                    datatype.writeLock();
                    checkAndSetTypeSpec(datatype, dataType, dataTypeSpec);
                    int storageKey = getStorageKey(datatype.getDtuid());
                    if (storageKey >= 0) {
                        return loadDatatype(storageKey, datatype, dataHandler);
                    } else {
                        return null;
                    }
                } finally {
                    datatype.writeUnlock();
                }
            }


        } finally {
            if (datatype != null) {
                datatype.loggingOut();
            }
        }
        return null;
    }

    /**
     * When the requested type matches, an equal spec passes unchanged, an equivalent spec replaces
     * the stored one, and any other spec throws; a null dataType skips every check.
     */
    private void checkAndSetTypeSpec(KaleidoDataTypeImpl datatype, DataType dataType, FullDataTypeSpec dataTypeSpec) {
        if (dataType != null && datatype.getType() == dataType) {
            if (dataTypeSpec != null && datatype.getFullTypeSpec().equals(dataTypeSpec)) {
            } else if (dataTypeSpec != null && datatype.getFullTypeSpec().equivalent(dataTypeSpec)) {
                datatype.setFullTypeSpec(dataTypeSpec);
            } else {
                throw new KaleidoRuntimeException(dataType.name() + dataTypeSpec + " \"" + datatype.getKey()
                        + "\"  has been already attached with a different type: "
                        + datatype.getType().name() + datatype.getFullTypeSpec().toString());
            }
        }
    }

    /**
     * Same checks as checkAndSetTypeSpec, but only an equal spec passes, because an attached data
     * type's spec is never rewritten here.
     */
    private void checkTypeSpec(KaleidoDataTypeImpl datatype, DataType dataType, FullDataTypeSpec dataTypeSpec) {
        if (dataType != null && datatype.getType() == dataType) {
            if (dataTypeSpec != null && datatype.getFullTypeSpec().equals(dataTypeSpec)) {
            } else {
                throw new KaleidoRuntimeException(dataType.name() + dataTypeSpec + " \"" + datatype.getKey()
                        + "\"  has been already attached with a different type: "
                        + datatype.getType().name() + datatype.getFullTypeSpec().toString());
            }
        }
    }

    /**
     * Does not apply packs; it only queues an attached data type for sync when the server is ahead
     * of it. For example, a local sseq of 5 and a server sseq of 7 queue it, while 7 against 7
     * does not.
     */
    void applyServerPushOnly(List<OpQueuePack> opqps) {
        for (OpQueuePack opqp : opqps) {
            String key;
            // An empty key in the pack means it names its data type only by Dtuid, so the key is
            // resolved through keyMapper.
            if (opqp.getKey().equals("")) {
                key = getDatatypeKey(opqp.getDtuid());
            } else {
                key = opqp.getKey();
            }

            if (key == null) {
                log.info("{}There is no data type whose Dtuid is {} during applyServerPushOnly",
                        headL(opqp.getDtuid()), opqp.getDtuid());
                continue;
            }

            KaleidoDataTypeImpl datatype = datatypes.get(key);
            // Prefetched shells are skipped here; they are synced only after they are loaded.
            if (datatype == null) {
                continue;
            }
            CheckPoint dataCheckpoint = datatype.getCheckPoint();
            CheckPoint serverCheckpoint = opqp.getCheckPoint();

            if (dataCheckpoint.getSseq() < serverCheckpoint.getSseq()) {
                pushPullTask.addUpdatedDatatype(datatype);
                datatype.getLogHelper().info("needs to update data type {} : {} < {}",
                        key, dataCheckpoint, serverCheckpoint).loggingOut();
            }

        }
    }

    /**
     * Synchronized so that two pack lists never interleave their application across data types.
     */
    synchronized void applyOpQueuePackList(List<OpQueuePack> opqps) {

        for (OpQueuePack opqp : opqps) {
            boolean attached = true;
            String key = opqp.getKey();

            // Same empty-key rule as applyServerPushOnly: the Dtuid stands in for the user key.
            if (key.equals("")) {
                key = getDatatypeKey(opqp.getDtuid());
            }

            if (key == null) {
                log.error("{}There is no data type whose Dtuid is {} during applyOpQueuePackList",
                        headL(opqp.getDtuid()), opqp.getDtuid());
                continue;
            }

            // A pack for a prefetched shell still goes through error and attach handling, but
            // attached is false, so its operations are not applied to memory.
            KaleidoDataTypeImpl data = datatypes.get(key);
            if (data == null) {
                data = prefetch.get(key);
                if (data != null) {
                    attached = false;
                } else {
                    log.error("{}There is no data type whose name is {} during applyOpQueuePackList", headL(opqp.getDtuid()), opqp.getKey());
                    continue;
                }
            }

            // The expression always equals attached, so false is passed only for data found in
            // prefetch.
            applyOpQueuePackWithLock(data, opqp, !attached ? attached : true);
        }
    }

    /**
     * The write lock is released in finally, so a KaleidoRuntimeException thrown from handleError
     * cannot leave the data type locked.
     */
    boolean applyOpQueuePackWithLock(KaleidoDataTypeImpl data, OpQueuePack opqp, boolean applyToData) {
        try {
            data.writeLock();
            return applyOpQueuePack(data, opqp, applyToData);
        } finally {
            data.writeUnlock();
        }
    }

    /**
     * Returns false when the pack carried an error or storage failed, and true otherwise.
     */
    boolean applyOpQueuePack(KaleidoDataTypeImpl datatype, OpQueuePack opqp, boolean applyToData) {
        try {
            // A request not to apply is kept only while the data type is still prefetched; if
            // loadDatatype has since moved it out of prefetch, the pack is applied after all.
            if (applyToData == false) {
                if (prefetch.containsKey(datatype.getKey())) {
                } else {
                    applyToData = true;
                }
            }
            datatype.getLogHelper().info("applies {} with CP:{}", opqp, datatype.getCheckPoint());
            // An error pack is handled by handleError and never reaches the data type's own
            // applyOpQueuePack.
            if (opqp.hasErrorBit()) {
                handleError(datatype, opqp);
                return false;
            }

            // On attach the server's Dtuid replaces the local one, and the keyMapper entry is
            // moved to it so later storage-key lookups still find the same row.
            if (opqp.hasAttachBit()) {
                SimpleEntry<String, Integer> dt = keyMapper.remove(datatype.getDtuid());
                datatype.setDtuid(opqp.getDtuid());
                keyMapper.put(datatype.getDtuid(), dt);
            }

            if (applyToData) {
                datatype.applyOpQueuePack(opqp);
            }
        } catch (KaleidoStorageException e) {
            datatype.getLogHelper().error("fails to store opqp {} : {}", opqp, e.getStackTrace());
            rollBack(datatype);
            datatype.invokeDataHandlerForStorageException(e);
            return false;
        } finally {
            datatype.loggingOut();
        }
        return true;
    }

    /**
     * Returns a new set, so later registrations do not change what the caller holds.
     */
    Set<String> getKeySetOfAttachedDataTypes() {
        Set<String> keys = new HashSet<>(datatypes.keySet());
        keys.addAll(prefetch.keySet());

        return keys;
    }

    /**
     * Prefetched shells are loaded first so they can join the attached map; a shell whose reloaded
     * state is MEMORY_ONLY stays out of the result. The returned map is a copy.
     */
    Map<String, KaleidoDataType> getAndLoadAllDataTypes() throws KaleidoStorageException {
        loadAllPrefetchedDataTypes();
        Map<String, KaleidoDataType> cache = new HashMap<>();
        for (Entry<String, KaleidoDataTypeImpl> entry : datatypes.entrySet()) {
            cache.put(entry.getKey(), entry.getValue());
        }

        return cache;
    }

    /**
     * getDatatype removes loaded shells from prefetch during this loop, which ConcurrentHashMap
     * iteration allows. Passing the shell's own type and spec makes the spec check pass by
     * equality.
     */
    private void loadAllPrefetchedDataTypes() throws KaleidoStorageException {
        for (String key : prefetch.keySet()) {
            KaleidoDataTypeImpl datatype = prefetch.get(key);
            getDatatype(key, datatype.getType(), datatype.getFullTypeSpec(), null);
        }
    }


    @Override
    public void storeOpQueuePack(KaleidoDataTypeImpl datatype, OpQueuePack opqp, boolean resetHistory) throws KaleidoStorageException {
        int storageKey = getStorageKey(opqp.getDtuid());
        storage.insertOpQueuePack(clientId, storageKey, opqp.getCheckPoint(), opqp.getOperations(), resetHistory);

        datatype.getLogHelper().info("succeeds to store {} remote operations", opqp.getOperations().size());
    }

    @Override
    public void rollBack(KaleidoDataTypeImpl datatype) {
        try {
            resetDataTypeFromStorage(datatype);
            datatype.getLogHelper().error("succeeds to roll back as: {}", datatype.toDumpData().toString());
        } catch (Exception e1) {
            datatype.setFullState(FullDataState.MEMORY_ONLY);
            datatype.setDataBroker(null);
            unload(datatype);
            datatype.getLogHelper().error("fails to roll back: the data type is disabled");
        }
    }

    /**
     * Rebuilds memory state from storage: the stored record overwrites opId, checkpoint, state,
     * snapshot and property, and the local buffer is cleared. Local operations stored after the
     * data type's lamport are then replayed. Without a storage key it logs and returns, leaving
     * memory as it was.
     */
    private void resetDataTypeFromStorage(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
        int storageKey = getStorageKey(datatype.getDtuid());
        if (storageKey < 0) {
            datatype.getLogHelper().error("fails to load data type");
            return;
        }

        RecordKaleidoData r;

        r = storage.getRawDataType(clientId, storageKey);
        datatype.setOpId(r.opId);
        datatype.setCheckPoint(r.cp);
        datatype.setFullState(r.state);
        datatype.setSnapshot(r.snapshot);
        datatype.setProperty(r.property);
        datatype.clearLocalBuffer();
        datatype.getLogHelper().info("loads {}", datatype.toDumpData());

        List<Operation> ops = storage.getOperationsFromLocalLamport(clientId, storageKey, datatype.getLamport());
        if (ops != null && !ops.isEmpty()) {
            // The last operation's lamport is taken before restore, so checkRestoring can compare
            // it with the lamport the data type reaches after replay.
            long lastLamport = ops.get(ops.size() - 1).getLocalLamport();
            int count = datatype.restore(ops, true);
            datatype.getLogHelper().info("restores {} / {} operations, and the last localLamport:{} vs data's lamport:{} ",
                    count, ops.size(), lastLamport, datatype.getLamport());
            datatype.checkRestoring(lastLamport);
        }
    }

    private String getDatatypeKey(Dtuid dtuid) {
        SimpleEntry<String, Integer> res = keyMapper.get(dtuid);
        return res == null ? null : res.getKey();
    }

    private int getStorageKey(Dtuid dtuid) {
        SimpleEntry<String, Integer> res = keyMapper.get(dtuid);
        return res == null ? -1 : res.getValue();
    }


    /**
     * keyMapper is moved to the new Dtuid before the storage update, because that update looks up
     * the row key by the new Dtuid; the data type is then queued so the new Dtuid reaches the
     * server.
     */
    void changeDataTypeDtuid(KaleidoDataTypeImpl datatype, Dtuid newDtuid) throws KaleidoStorageException {
        SimpleEntry<String, Integer> dt = keyMapper.remove(datatype.getDtuid());
        datatype.setDtuid(newDtuid);
        keyMapper.put(datatype.getDtuid(), dt);

        storage.updateDatatype(getStorageKey(datatype.getDtuid()), datatype);
        pushPullTask.addUpdatedDatatype(datatype);
    }

    /**
     * The pack's first queued operation is taken to be the ErrorOperation, and poll removes it.
     * Most results demote the data type to MEMORY_ONLY and report a state to its handler; a
     * duplicate Dtuid instead picks a fresh Dtuid and returns without a report.
     */
    private void handleError(KaleidoDataTypeImpl datatype, OpQueuePack opqp) throws KaleidoStorageException {
        ErrorOperation errorOper = (ErrorOperation) opqp.getOpQueue().poll();
        OnState state = null;
        switch (errorOper.getResult()) {
            case ERR_NOT_EXIST:
                if (datatype.getFullState() == FullDataState.ATTACHING) {
                    state = OnState.create(datatype, Code.ERR_ATTACH_FAIL,
                            "no data type exists for the specified key.", datatype.getClass());
                } else {
                    state = OnState.create(datatype, Code.ERR_DELETED_UNTRACEABLY, datatype.getClass());
                }
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                break;
            // Demotes the data type, then throws instead of reporting, so the exception propagates
            // out of applyOpQueuePack.
            case ERR_NOT_ATTACHED:
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                throw new KaleidoRuntimeException("it is failed to attach data type due to the protocol violation");
            case ERR_NOT_ATTACHED_NO_AUTHORTY:
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                state = OnState.create(datatype, Code.ERR_ATTACH_FAIL,
                        "the client has no authority to attach the data type.", datatype.getClass());
                break;
            // The data type keeps its state but is dropped from the sync queue, so its create is
            // not sent again.
            case ERR_CREATE_KEY_USED:
                pushPullTask.removeDatatypes(datatype);
                state = OnState.create(datatype, Code.ERR_CREATE_KEY_CONFLICT, datatype.getClass());
                break;
            case ERR_CREATE_DUPLICATE_DTUID:
                changeDataTypeDtuid(datatype, new Dtuid());
                return;
            case ERR_ATTACH_WRONG_TYPE:
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                state = OnState.create(datatype, Code.ERR_ATTACH_FAIL,
                        "incorrect type is specified in the attach methods.", datatype.getClass());
                break;
            case ERR_NO_AUTHORITY_TO_READ:
                // The second queued operation carries the property the server now grants, and it
                // is set before the demotion.
                datatype.setProperty(((SnapshotOperation) opqp.getOpQueue().poll()).getProperty());
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                state = OnState.create(datatype, Code.ERR_NO_PROPER_AUTHORITY, "it is no more allowed to read the data type.", datatype.getClass());
                break;
            case ERR_NO_AUTHORITY_TO_WRITE:
                state = doNoAuthorityToWrite(opqp, datatype);
                break;
            case ERR_NO_AUTHORITY_TO_CREATE_OR_DELETE:
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                state = OnState.create(datatype, Code.ERR_NO_PROPER_AUTHORITY, "you do not have any authorities to create or delete", datatype.getClass());
                break;
            case ERR_OPERATION_SIZE_LIMIT_EXCEEDED:
                state = doOperationSizeLimitExceeded(opqp, datatype);
                break;
            case ERR_PROTOCOL_VIOLATION:
                datatype.getLogHelper().error("occurred ERR_PROTOCOL_VIOLATION : {}", datatype.toDumpData());
                datatype.updateFullState(FullDataState.MEMORY_ONLY);
                state = OnState.create(datatype, Code.ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION,
                        "protocol violation with unknown error", datatype.getClass());
                break;
        }

        if (state != null) {
            datatype.callDataHandlerForStateChanged(state);
        }
    }

    /**
     * The handler receives a MEMORY_ONLY copy made before the snapshot reset, holding the local
     * state that was discarded.
     */
    OnState<? extends KaleidoDataType> doNoAuthorityToWrite(OpQueuePack opqp, KaleidoDataTypeImpl datatype) {
        KaleidoDataTypeImpl old_datatype = applySnapshotOpQueuePack(opqp, datatype);
        return OnState.create(old_datatype, Code.ERR_NO_PROPER_AUTHORITY,
                "it is not allowed to modify the data type, and some local operations are ignored",
                old_datatype.getClass());
    }

    OnState<? extends KaleidoDataType> doOperationSizeLimitExceeded(OpQueuePack opqp, KaleidoDataTypeImpl datatype) {
        KaleidoDataTypeImpl old_datatype = applySnapshotOpQueuePack(opqp, datatype);
        return OnState.create(old_datatype, Code.ERR_OPERATION_SIZE_LIMIT_EXCEEDED,
                "it is not allowed to modify the data type, and some local operations are ignored because of the operation size limit",
                old_datatype.getClass());
    }

    /**
     * Storage returns shells keyed by storage row key; each is given this broker and mapped by
     * Dtuid and user key, but stays unloaded until getDatatype asks for it.
     */
    void prefetchAllDatatypes() throws KaleidoStorageException {
        Map<Integer, KaleidoDataTypeImpl> pres = storage.prefetchAllDatatypes(clientId);
        for (Entry<Integer, KaleidoDataTypeImpl> pre : pres.entrySet()) {
            int storageKey = pre.getKey();
            KaleidoDataTypeImpl datatype = pre.getValue();
            datatype.setDataBroker(this);

            keyMapper.put(datatype.getDtuid(), new SimpleEntry<>(datatype.getKey(), storageKey));
            prefetch.put(datatype.getKey(), datatype);
        }
    }

    /**
     * Clones first so the pre-reset state survives resetToSnapshot. A detach bit queues the data
     * type for sync, and a delete bit demotes it to MEMORY_ONLY.
     */
    private KaleidoDataTypeImpl applySnapshotOpQueuePack(OpQueuePack opqp, KaleidoDataTypeImpl datatype) {
        KaleidoDataTypeImpl old_datatype = PrivDataFactory.DataFactory.clone(datatype);
        old_datatype.setFullState(FullDataState.MEMORY_ONLY);

        datatype.resetToSnapshot(opqp);

        if (opqp.hasDetachBit()) {
            pushPullTask.addUpdatedDatatype(datatype);
        }

        if (opqp.hasDeleteBit()) {
            datatype.updateFullState(FullDataState.MEMORY_ONLY);
        }
        return old_datatype;
    }


    /**
     * Promotes the shell to attached only if its reloaded state is not MEMORY_ONLY; otherwise it
     * stays in prefetch, but is still returned. A cseq below seq, for example 3 against 5, means
     * local operations not yet confirmed by the server, so it is queued for push.
     */
    private KaleidoDataTypeImpl loadDatatype(int storageKey, KaleidoDataTypeImpl datatype, DataHandler<? extends KaleidoDataType> dataHandler) throws KaleidoStorageException {
        datatype.setDataBroker(this);
        datatype.setDataHandler(dataHandler);

        resetDataTypeFromStorage(datatype);

        if (datatype.getState() != DataTypeState.MEMORY_ONLY) {
            keyMapper.put(datatype.getDtuid(), new SimpleEntry<>(datatype.getKey(), storageKey));
            datatypes.put(datatype.getKey(), datatype);
            prefetch.remove(datatype.getKey());

            datatype.callDataHandlerForStateChanged(OnState.create(datatype, Code.OK_LOAD, datatype.getClass()));

            if (datatype.getCheckPoint().getCseq() < datatype.getSeq()) {
                pushPullTask.addUpdatedDatatype(datatype);
            }
        }

        return datatype;
    }

    /**
     * Replays stored pack operations newer than the data type's lamport, setting each one's
     * checkpoint and state before applying its pack. It stops at the first failed pack and leaves
     * the stored rows in place; the rows are deleted only after every pack has applied.
     */
    private boolean applyOpQueuePackOperations(int storageKey, KaleidoDataTypeImpl data) {

        List<Operation> opqpOpers = storage.getOpQueuePackOpFromLocalLamport(clientId, storageKey, data.getLamport());
        for (Operation opqpOper : opqpOpers) {
            OpQueuePackOperation opqpo = (OpQueuePackOperation) opqpOper;
            data.getLogHelper().info("applies OpQueuePackOperation: ({}) {}", -(opqpOper.getLocalLamport()), opqpOper);
            data.setCheckPoint(opqpo.getCheckPoint());
            data.setFullState(opqpo.getFullDataState());
            if (applyOpQueuePack(data, opqpo.getOpQueuePack(), true) == false) {
                return false;
            }
        }

        try {
            storage.deleteOpQueuePackOperations(clientId, storageKey);
        } catch (KaleidoStorageException e) {
            return false;
        }
        return true;
    }



    @Override
    public void insertLocalOperation(KaleidoDataTypeImpl data, Operation oper) throws KaleidoStorageException {
        Integer storageKey = getStorageKey(data.getDtuid());
        storage.insertLocalOperation(clientId, storageKey, oper);
    }

    @Override
    public void deliverOperation(KaleidoDataTypeImpl data, Operation oper) {
        int storageKey = getStorageKey(data.getDtuid());
        if (storageKey < 0) {
            pushPullTask.removeDatatypes(data);
            return;
        }

        if (oper.getSeq() > data.getCheckPoint().getCseq()) {
            pushPullTask.addUpdatedDatatype(data);
        }
    }

    @Override
    public void sync(KaleidoDataTypeImpl data) {
        pushPullTask.addUpdatedDatatype(data);
    }

    @Override
    public <T extends KaleidoDataType> Replayer<T> getReplayer(KaleidoDataTypeImpl data, List<Operation> opers) {
        Integer storageKey = getStorageKey(data.getDtuid());
        try {
            return (opers == null ? new ReplayerImpl<T>(storage, clientId, storageKey) : new ReplayerImpl<T>(storage, clientId, storageKey, opers));
        } catch (KaleidoStorageException e) {
            data.invokeDataHandlerForStorageException(e);
            return null;
        }
    }

    @Override
    public String getAllSeqOfLocalOperations(KaleidoDataTypeImpl data) throws KaleidoStorageException {
        Integer storageKey = getStorageKey(data.getDtuid());
        return storage.getAllSeqOfLocalOperations(clientId, storageKey);
    }

    @Override
    public OpQueue getOpQueueFromSeq(KaleidoDataTypeImpl data, int seq) throws KaleidoStorageException {
        Integer storageKey = getStorageKey(data.getDtuid());
        LinkedList<Operation> opers = storage.getLocalOperationsFromSeq(clientId, storageKey, seq);
        return new OpQueue(opers);
    }

    @Override
    public void resetToSnapshot(KaleidoDataTypeImpl data, OpQueue localQ) throws KaleidoStorageException {
        storage.resetToSnapshot(clientId, getStorageKey(data.getDtuid()), data, localQ);
    }

    @Override
    public Dtuid getOwner() {
        return clientId.getOwner();
    }

    @Override
    public ClientId getClientId() {
        return clientId;
    }

    @Override
    public void unload(KaleidoDataTypeImpl data) throws KaleidoStorageException {
        String key = data.getKey();
        datatypes.remove(key);

        KaleidoDataTypeImpl prefetched = storage.prefetchDatatype(clientId, getStorageKey(data.getDtuid()));
        prefetched.setDataBroker(this);
        prefetch.put(key, prefetched);

        if (pushPullTask.contains(data)) {
            pushPullTask.removeDatatypes(data);
        }
    }

    @Override
    public void updateState(KaleidoDataTypeImpl data) throws KaleidoStorageException {
        if (data.getFullState() == FullDataState.MEMORY_ONLY) {
            storage.deleteDatatype(clientId, getStorageKey(data.getDtuid()), data.getKey());
            unregisterKaleidoData(data);
            data.setDataBroker(null);
        } else {
            if (datatypes.containsKey(data.getKey())) {
                storage.updateDatatype(getStorageKey(data.getDtuid()), data);
            } else if (prefetch.containsKey(data.getKey())) {

            }

            if (data.getFullState() == FullDataState.LOCALLY_STORED) {
                pushPullTask.addUpdatedDatatype(data);
            }
        }
    }

    @Override
    public boolean changeDataKey(String oldKey, String newKey) {
        // Fails when the new key is taken or the old key is not attached; prefetched keys are not
        // consulted. The storage key is carried over unchanged, and its row takes the new key.
        if (datatypes.containsKey(newKey) || !datatypes.containsKey(oldKey)) {
            return false;
        } else {
            try {
                storage.updateDatatypeKey(getStorageKey(datatypes.get(oldKey).getDtuid()), newKey);
            } catch (KaleidoStorageException e) {
                return false;
            }
            // The maps change only after storage accepts the new key, so a storage failure leaves
            // them as they were; the keyMapper entry keeps its storage row key and takes the new
            // user key.
            KaleidoDataTypeImpl datatype = datatypes.remove(oldKey);
            SimpleEntry<String, Integer> dt = keyMapper.get(datatype.getDtuid());
            datatypes.put(newKey, datatype);
            keyMapper.put(datatype.getDtuid(), new SimpleEntry<String, Integer>(newKey, dt.getValue()));
            return true;
        }
    }

    @Override
    public void updateDatatypeOwner(ClientId cid, Dtuid dtuid) throws KaleidoStorageException {
        storage.updateDatatypeOwner(cid, getStorageKey(dtuid));
    }

    @Override
    public boolean syncable() {
        return true;
    }


}
