package com.naver.kaleido;

import java.util.List;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Public facade. Each method delegates to a static method of KaleidoManagerImpl, which holds the
 * shared state.
 */
public final class KaleidoManager extends KaleidoManagerImpl {

    /**
     * Initializes KaleidoManager with given context and workspace key.
     *
     * @param context project which uses Kaleido library.
     * @param workspaceKey a key that acts as a scope of all clients and data objects.
     */
    public static void init(@Nonnull Context context, String workspaceKey) {
        KaleidoManagerImpl.init(context, workspaceKey);
    }

    /**
     * Initializes KaleidoManager with given context and no workspace key.
     *
     * @param context project which uses Kaleido library.
     */
    public static void init(@Nonnull Context context) {
        // The null workspace key reaches context.getStorageManager in KaleidoManagerImpl.init. On
        // a repeat call only the context is replaced.
        KaleidoManager.init(context, null);
    }

    /**
     * Acquires a {@link KaleidoClient} with the given workspaceKey and clientKey.
     * If the given client does not exist in the local storage, a new one is created.
     * Use {@link #getLocalClientList(String)} to get a list of local clients.
     *
     * @param authentication authentication object to verify usage of the client
     * @param workspaceKey scope of all clients
     * @param clientKey name of the client in the workspace
     * @return the client. If failed, returns null.
     */
    @Nullable
    public static KaleidoClient getClient(@Nonnull Authentication authentication, @Nonnull String workspaceKey, @Nonnull String clientKey) {
        // The clientKey is hashed with SHA-256 before lookup, so the same raw key always maps to
        // the same client. An authentication whose type does not match the existing owner type
        // throws KaleidoRuntimeException instead of returning null.
        return KaleidoManagerImpl.doGetClient(authentication, workspaceKey, clientKey);
    }


    /**
     * Gets list of all {@link KaleidoClient} that has a record in the local storage.
     * The clientKey in the list is a denormalized value which is actually a hash value of the real value.
     *
     * @param workspaceKey an identifier of the workspace.
     * @return the list of local clientKey. If any error in storage access, returns null.
     */
    @Nullable
    public static List<String> getLocalClientList(@Nonnull String workspaceKey) {
        return KaleidoManagerImpl.doGetLocalClientList(workspaceKey);
    }

    /**
     * Deletes all local storages related to the given workspace specified by workspaceKey.
     * If the workspace is in used by a loaded client, the delete will fail and returns false.
     *
     * @param workspaceKey a workspace identifier.
     * @return {@code true} if all local storages related to the given workspace are deleted.
     */
    public static boolean deleteLocalWorkspace(@Nonnull String workspaceKey) {
        return KaleidoManagerImpl.doDeleteLocalWorkspace(workspaceKey);
    }


    /**
     * Delete local storage data related to the given client specified by clientKey.
     * This clientKey can be a realKey and it is hanlded as an denormalized key after hashing.
     * If the client is loaded, the delete will fail and returns false.
     *
     * @param workspaceKey a workspace identifier.
     * @param clientKey a name of the client.
     * @return {@code true} if the local storage related to the client is deleted. Otherwise, {@code false}.
     */
    public static boolean deleteLocalClient(@Nonnull String workspaceKey, @Nonnull String clientKey) {
        return KaleidoManagerImpl.doDeleteLocalClient(workspaceKey, clientKey);
    }


    /**
     * Unloads a client and all its data in the memory cache.
     * After this client gets unloaded, the future is set to {@code true} if it succeed.
     * Otherwise, the future is set to {@code false}.
     *
     * @param client the client to unload.
     * @return a future whose result will be set to indicate whether the client is unloaded.
     *         If the client is not loaded, returns null.
     */
    public static Future<Boolean> unloadClient(@Nonnull KaleidoClient client) {
        // Returns null when the client is not among the active clients. Otherwise it is removed
        // from them before its destroy future is returned.
        return KaleidoManagerImpl.removeClient(client);
    }

    protected static String getInitializedClassName() {
        Class initClass = KaleidoManagerImpl.getInitializedClass();
        // null when init has not been called.
        return initClass == null ? null : initClass.getName();
    }
}
