/*
 * Declares the storage calls for client records. Rows are checked, loaded and listed by client id
 * string, and updated or deleted by ClientId. Their state is changed through an int client key,
 * and every call may throw KaleidoStorageException.
 */
package com.naver.kaleido;

import java.util.List;

interface StorageQueries4Client {

    int insertClient(ClientId cid, long createTime, long accessTime, int state) throws KaleidoStorageException;

    boolean existClient(String clientIdString) throws KaleidoStorageException;

    RecordClient loadClient(String clientIdString) throws KaleidoStorageException;

    List<String> getClientList() throws KaleidoStorageException;

    int updateClient(ClientId cid, long accessTime, byte[] owner) throws KaleidoStorageException;

    void deleteClient(ClientId cid) throws KaleidoStorageException;

    void updateClientState(int clientKey, long accessTime, int state) throws KaleidoStorageException;

    void changeCuid(ClientId newClientId) throws KaleidoStorageException;
}
