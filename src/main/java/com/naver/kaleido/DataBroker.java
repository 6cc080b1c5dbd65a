/*
 * Declares the calls a data type's implementation makes on its client. Most take the data type
 * itself; getOwner, getClientId, updateDatatypeOwner, changeDataKey and syncable do not. The
 * storage-facing calls declare KaleidoStorageException, so a failure there reaches the data type
 * as a checked exception.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.List;

/**
 * What a data type asks of its client: storing and delivering its operations, its history, its
 * owner and its state.
 */
interface DataBroker {
    void insertLocalOperation(KaleidoDataTypeImpl data, Operation oper) throws KaleidoStorageException;

    void deliverOperation(KaleidoDataTypeImpl data, Operation oper);

    void storeOpQueuePack(KaleidoDataTypeImpl data, OpQueuePack opqp, boolean resetHistory) throws KaleidoStorageException;

    void rollBack(KaleidoDataTypeImpl data);

    void sync(KaleidoDataTypeImpl data);

    /**
     * With null operations the replayer reads the stored history.
     */
    <T extends KaleidoDataType> Replayer<T> getReplayer(KaleidoDataTypeImpl data, List<Operation> opers);

    String getAllSeqOfLocalOperations(KaleidoDataTypeImpl data) throws KaleidoStorageException;

    OpQueue getOpQueueFromSeq(KaleidoDataTypeImpl data, int seq) throws KaleidoStorageException;

    void resetToSnapshot(KaleidoDataTypeImpl data, OpQueue localQ) throws KaleidoStorageException;

    Dtuid getOwner();

    ClientId getClientId();

    void updateDatatypeOwner(ClientId cid, Dtuid dtuid) throws KaleidoStorageException;

    void unload(KaleidoDataTypeImpl data) throws KaleidoStorageException;

    void updateState(KaleidoDataTypeImpl data) throws KaleidoStorageException;

    boolean changeDataKey(String oldKey, String newKey);

    boolean syncable();
}
