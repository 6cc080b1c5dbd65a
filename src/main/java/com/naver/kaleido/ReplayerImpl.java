/*
 * Replays a stored data type step by step. On the first next call, the record's snapshot is
 * rebuilt into a fresh in-memory instance, and each call then applies one more operation and
 * returns that same instance. The operations come either from storage, meaning everything after
 * the snapshot's lamport, or from the caller. In the caller's case, the stored operations between
 * the snapshot and the first given one are applied first, so the given ones start from the right
 * state.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.naver.kaleido.LogUtils.LogHeader;
import com.naver.kaleido.PrivDataFactory.DataFactory;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperations.Operation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReplayerImpl<T extends KaleidoDataType> implements Replayer<T>{
    static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
    final RecordKaleidoData record;
    final List<Operation> opList;
    private boolean shouldLoadBaseOpList = false;
    private List<Operation> baseOpList;
    private StorageQueries4DataType storage;
    private ClientId cid;
    private Integer dataIntKey;

    ReplayerImpl(StorageQueries4DataType storage, ClientId cid, Integer dataIntKey) throws KaleidoStorageException {
        this.storage = storage;
        this.cid = cid;
        this.dataIntKey = dataIntKey;
        this.shouldLoadBaseOpList = false;
        record = storage.getRawDataType(cid, dataIntKey);
        // Loads every stored operation from the snapshot's lamport onward.
        opList = storage.getOperationsFromLocalLamport(cid, dataIntKey, record.opId.getLamport());
        log.info("{}replayer", new LogHeader(cid, record.dtuid.toString()).get());
    }

    ReplayerImpl(StorageQueries4DataType storage, ClientId cid, Integer dataIntKey, List<Operation> operations) throws KaleidoStorageException {
        this.storage = storage;
        this.cid = cid;
        this.dataIntKey = dataIntKey;
        this.shouldLoadBaseOpList = true;
        record = storage.getRawDataType(cid, dataIntKey);
        opList = operations;
        // The logged base count is a lamport gap: a snapshot at 10 and a first new operation at 15
        // logs 5. operations must be non-empty, since its first element is read here and in the
        // iterator.
        log.info("{}Replayer base operations:{} + new operations:{}",
                new LogHeader(cid, record.dtuid.toString()).get(),
                opList.get(0).getLocalLamport() - record.opId.getLamport(), operations.size());
    }


    @Override
    public Iterator<T> iterator() {
        try {
            return new ReplayerIterator();
        } catch (KaleidoStorageException e) {
            // A storage failure is thrown on to the caller, not handed back as a null iterator.
            throw e;
        }
    }

    class ReplayerIterator implements Iterator<T> {
        int i = 0;
        KaleidoDataTypeImpl data;

        ReplayerIterator() throws KaleidoStorageException {
            if (shouldLoadBaseOpList) {
                baseOpList = storage.getOperationsBetweenLocalLamports(cid, dataIntKey, record.opId.getLamport(), opList.get(0).getLocalLamport());
                // The flag is cleared, so only the first iterator made loads the base operations.
                // Later iterators apply the same list, as a replay moves the operations' local
                // lamports on.
                shouldLoadBaseOpList = false;
            }
            data = null;
        }

        @Override
        public boolean hasNext() {
            return i < opList.size();
        }

        @Override
        public T next() {
            try {
                if (data == null) {
                    // Built once per iterator from the snapshot, with state MEMORY_ONLY. Every
                    // later call mutates and returns this same object, so a caller keeping an
                    // earlier result also sees the later operations.
                    data = DataFactory.create(record.dtuid, record.key, record.type.type, Integer.MIN_VALUE, record.typeSpec, null, record.snapshot);
                    data.setFullState(FullDataState.MEMORY_ONLY);
                    if (baseOpList != null)
                        data.restore(baseOpList, false);
                }
                // i advances before the operation is applied, so an operation that fails is
                // skipped rather than retried on the next call.
                data.restoreOperation(opList.get(i++));
            } catch (KaleidoStorageException e) {
                // A storage failure is reported to the data's handler and becomes a null element
                // instead of an exception.
                data.invokeDataHandlerForStorageException(e);
                return null;
            }

            return (T) data;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int size() {
        // Counts only the replayed operations, not any base operations applied before them.
        return opList.size();
    }

    @Override
    public List<JsonObject> getOperations() {
        List<JsonObject> operations = new ArrayList<>();
        for (Operation operation : opList)
            operations.add(operation.getAsJsonObject());
        return operations;
    }
}
