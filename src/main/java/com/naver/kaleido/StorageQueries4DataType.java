/*
 * Declares the storage calls for datatypes and their operation logs: datatype rows, local and
 * remote operations looked up by local sequence or lamport, and op-queue packs saved with a
 * checkpoint. Every call may throw KaleidoStorageException.
 */
package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Datatypes are addressed by ClientId plus an int datatype id. Only loadDatatype takes the
 * datatype's String key instead, and it returns the record paired with its Integer id.
 */
interface StorageQueries4DataType {

    int insertDatatype(ClientId cid, PrivKaleidoData.KaleidoDataTypeImpl privKaleidoData) throws KaleidoStorageException;

    void updateDatatypeOwner(ClientId cid, int datatypeId) throws KaleidoStorageException;

    /**
     * Addressed by a row id alone, without a ClientId.
     */
    void updateDatatype(int datatypeRowId,
            PrivKaleidoData.KaleidoDataTypeImpl privKaleidoData) throws KaleidoStorageException;

    void updateDatatypeKey(int datatypeRowId, String key) throws KaleidoStorageException;

    /**
     * Local and remote inserts share one signature; the method chosen decides which kind is
     * stored.
     */
    void insertLocalOperation(ClientId cid, int datatypeId,
            PrivOperations.Operation operation) throws KaleidoStorageException;

    void insertRemoteOperation(ClientId cid, int datatypeId,
            PrivOperations.Operation operation) throws KaleidoStorageException;

    /**
     * Removes one operation of a datatype, picked by its lamport.
     */
    void deleteOperation(ClientId cid, int datatypeId,
            long lamport) throws KaleidoStorageException;

    /**
     * Takes a starting local sequence and returns the operations as a LinkedList.
     */
    LinkedList<PrivOperations.Operation> getLocalOperationsFromSeq(ClientId cid, int datatypeId,
            int startLocalSeq) throws KaleidoStorageException;

    /**
     * Returns the local sequences as a single String rather than a list.
     */
    String getAllSeqOfLocalOperations(ClientId cid, int datatypeId) throws KaleidoStorageException;

    RecordKaleidoData getRawDataType(ClientId cid, int datatypeId) throws KaleidoStorageException;

    PrivKaleidoData.KaleidoDataTypeImpl prefetchDatatype(ClientId cid, int datatypeId) throws KaleidoStorageException;

    /**
     * Covers every datatype of the client, keyed by Integer datatype id.
     */
    Map<Integer, PrivKaleidoData.KaleidoDataTypeImpl> prefetchAllDatatypes(ClientId cid) throws KaleidoStorageException;

    int getMaxSeq(ClientId cid, int datatypeId) throws KaleidoStorageException;

    List<PrivOperations.Operation> getAllOperations(ClientId cid, int datatypeId) throws KaleidoStorageException;

    List<PrivOperations.Operation> getOperationsFromLocalLamport(ClientId cid,
            int datatypeId, long localLamport) throws KaleidoStorageException;

    AbstractMap.SimpleEntry<Integer, RecordKaleidoData> loadDatatype(ClientId cid, String key) throws KaleidoStorageException;

    /**
     * Takes the datatype and its op queue together in one call.
     */
    void resetToSnapshot(ClientId cid, int datatypeId, PrivKaleidoData.KaleidoDataTypeImpl privKaleidoData, PrivOpQueue.OpQueue opQueue) throws KaleidoStorageException;

    /**
     * Needs both the datatype id and its key.
     */
    void deleteDatatype(ClientId cid, int datatypeId, String key) throws KaleidoStorageException;

    void deleteOpQueuePackOperations(ClientId cid, int datatypeId) throws KaleidoStorageException;

    /**
     * Stores a checkpoint together with its operations; the flag decides whether the stored
     * operations are deleted first.
     */
    void insertOpQueuePack(ClientId cid,
                           int datatypeId,
                           PrivCheckPoint.CheckPoint checkPoint,
                           List<PrivOperations.Operation> oqOperations,
                           boolean resetHistory) throws KaleidoStorageException;

    List<PrivOperations.Operation> getOpQueuePackOpFromLocalLamport(ClientId cid,
                                                                    int datatypeId,
                                                                    long localLamport) throws KaleidoStorageException;

    /**
     * Takes both a start and an end lamport, unlike the two from-lamport lookups above.
     */
    List<PrivOperations.Operation> getOperationsBetweenLocalLamports(ClientId cid,
                                                              int datatypeId,
                                                              long start,
                                                              long end) throws KaleidoStorageException;

}
