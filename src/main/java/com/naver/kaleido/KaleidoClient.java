package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * A local client of a workspace: it holds the data types, and syncs them with the server through
 * a sync agent. Got from KaleidoManager.getClient.
 */
public interface KaleidoClient {
    Future<OnSync> sync();

    Future<OnSync> sync(BasicHandler<OnSync> handler);

    Set<String> getKeySetOfAttachedDataTypes();

    Map<String, KaleidoDataType> getAndLoadAllDataTypes();

    /**
     * The data type of the key, loaded from the storage if needed, or null.
     */
    <T extends KaleidoDataType> T getDataType(@Nonnull String key);

    <T extends KaleidoDataType> T getDataType(@Nonnull String key, DataHandler<? extends KaleidoDataType> handler);

    int sizeOfDataTypes();

    boolean contains(@Nonnull String key);

    boolean contains(@Nonnull KaleidoDataType dataType);

    boolean isConnected();

    /**
     * The hashed client key.
     */
    String getName();

    String getWorkspaceKey();

    Authentication getAuthentication();

    void setAuthentication(Authentication authentication);

    String getSyncType();

    Future<OnConnect> connect(@Nonnull SyncAgent syncAgent);

    Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

    Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent);

    Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

    Future<UserQueryResult> queryUser(String userId);

    Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler);

    Future<UserQueryResult> queryUserForMasterUser(String userId, boolean privateMember, BasicHandler<UserQueryResult> handler);

    void disconnect();

    KaleidoAcl getDefaultAcl();

    void setDefaultAcl(KaleidoAcl acl);
}
