/*
 * KaleidoManagerImpl keeps process-wide static state: the context, one storage manager, and the
 * map of loaded clients. init must run first, because every other entry point calls checkInit,
 * which throws until a context is set. doGetClient returns the cached client for a workspace and
 * hashed client key, or else loads or creates one through the workspace storage and registers it.
 * removeClient undoes that registration and destroys the client. The delete operations refuse to
 * touch a client or workspace that is still loaded.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class KaleidoManagerImpl {
    static final Logger log = LoggerFactory.getLogger(KaleidoManagerImpl.class);
    private static Context context;
    /**
     * Keyed by getKeyForClient, using the SHA-256 form of the client key. In this class it is read
     * and written only inside the synchronized static methods, which share the class lock.
     */
    static final Map<String, KaleidoClientImpl> activeClients = new HashMap<>();
    private static StorageManager storageManager;

    /**
     * Initializes KaleidoManager with given context and workspace key.
     * If already initialized, only the context is replaced.
     *
     * @param ctx project which uses Kaleido library.
     * @param workspaceKey a key that acts as a scope of all clients and data objects.
     */
    protected static <C extends Context> void init(C ctx, String workspaceKey) {
        log.info("KaleidoManager.init =======================================================================================================>");

        // A non-null context marks the manager as initialized. A second init swaps in the new
        // context, but it does not reload the config or replace storageManager, so a different
        // workspaceKey passed here has no effect.
        if (context != null) {
            context = ctx;
            return;
        }

        context = ctx;
        // The try-with-resources closes the config stream. A load failure is only logged, so init
        // still goes on to set storageManager.
        try (InputStream config = context.getConfig()) {
            Config.load(Config.class, config);
        } catch (IOException | IllegalAccessException e) {
            log.error("[KALEIDO] Could not loaded a configuration.", e);
        }

        storageManager = context.getStorageManager(workspaceKey);
    }

    protected synchronized static KaleidoClient doGetClient(Authentication authentication, String workspaceKey, String clientKey) {
        checkInit();
        PrivAuthentication auth = PrivAuthentication.create(authentication, workspaceKey);

        // The key is hashed before lookup, so repeated calls with the same plain key reach the
        // same map entry and stored record.
        String denormalizedClientKey = PrivTransform.Transform.sha256(clientKey);
        String fullKey = getKeyForClient(workspaceKey, denormalizedClientKey);
        KaleidoClientImpl existingClient = activeClients.get(fullKey);

        // A cached client is returned only when the caller's authentication type matches the
        // client's owner type. A mismatch throws instead of returning null.
        if (existingClient != null) {
            if (!AuthValidator.checkAuthType(existingClient.getClientId().getOwnerType(), authentication)) {
                throw new KaleidoRuntimeException("improper authentication is set.");
            }
            return existingClient;
        }

        StorageQueries storage = getStorage(workspaceKey);
        if (storage == null) {
            return null;
        }

        RecordClient rc;
        try {
            rc = storage.loadClient(denormalizedClientKey);
        } catch (KaleidoStorageException e) {
            log.error("Failed to get Client.", e);
            return null;
        }

        ClientId clientId;
        // With no stored record, a new local ClientId takes the caller's owner type. With a stored
        // record, the recorded owner type must match the caller's authentication.
        if (rc == null) {
            clientId = ClientId.createLocal(denormalizedClientKey, authentication.getOwnerType());
        } else {
            clientId = rc.getClientId();
            if (!AuthValidator.checkAuthType(clientId.getOwnerType(), authentication)) {
                throw new KaleidoRuntimeException("improper authentication is set.");
            }
        }

        KaleidoClientImpl clientImpl = new KaleidoClientImpl(clientId, auth, workspaceKey, storage);
        // The client is registered only after init succeeds, so a failed init leaves no map entry
        // and the next call tries again.
        if (!clientImpl.init()) {
            return null;
        }

        activeClients.put(fullKey, clientImpl);
        return clientImpl;
    }

    static Class getInitializedClass() {
        return (context == null) ? null : context.getInitializedClass();
    }

    static void checkInit() {
        if (context == null) {
            throw new KaleidoRuntimeException("Call KaleidoManager.init() method before creating Kaleido client");
        }
    }

    static boolean checkContext(Class<? extends Context> cls) {
        checkInit();
        return cls != null && cls.isInstance(context);
    }

    static WebSocket createConnection(PrivAuthentication auth) {
        checkInit();
        return context.createWebSocket(auth);
    }

    /**
     * By string concatenation, a null workspaceKey becomes the prefix "null".
     */
    static String getKeyForClient(String workspaceKey, String clientKey) {
        return workspaceKey + clientKey;
    }

    /**
     * For removeClient to find the entry, getName must return the same hashed key used when the
     * client was registered.
     */
    static String getKeyForClient(KaleidoClientImpl kaleidoClient) {
        return getKeyForClient(kaleidoClient.getWorkspaceKey(), kaleidoClient.getName());
    }

    protected synchronized static Future<Boolean> removeClient(KaleidoClient kaleidoClient) {
        checkInit();

        KaleidoClientImpl ka = (KaleidoClientImpl) kaleidoClient;
        String key = getKeyForClient(ka);
        // The entry is removed before destroy, so a later getClient builds a fresh client instead
        // of returning the one being torn down. It returns null when the client is not registered.
        if (activeClients.containsKey(key)) {
            activeClients.remove(key);
            return ka.destroy();
        }
        return null;
    }

    /**
     * Gets list of all clients that exists in the storage at the device.
     * The clientKey in the list is a denormalized value, which is actually a hash value of the real value.
     *
     * @param workspaceKey an identifier of the workspace.
     * @return the list of client key; an empty list if the workspace has no storage, or null on a storage error.
     */
    protected static List<String> doGetLocalClientList(String workspaceKey) {
        checkInit();

        // getStorageIfExist is used so that listing never creates a storage. A missing workspace
        // gives an empty list, while a storage error gives null.
        StorageQueries storage = storageManager.getStorageIfExist(workspaceKey);
        if (storage == null) {
            return new ArrayList<>();
        }

        List<String> clientList;
        try {
            clientList = storage.getClientList();
        } catch (KaleidoStorageException e) {
            log.error("Failed to get client list.", e);
            return null;
        }
        return clientList;
    }

    protected synchronized static boolean doDeleteLocalClient(String workspaceKey, String clientKey) {
        checkInit();

        // Returns false when the storage is absent, the client is loaded, or there is no record.
        // It returns true only after deleteClient succeeds.
        if (!storageManager.existStorage(workspaceKey)) {
            return false;
        }

        String denormalizedClientKey = PrivTransform.Transform.sha256(clientKey);
        String fullKey = getKeyForClient(workspaceKey, denormalizedClientKey);
        KaleidoClientImpl existingClient = activeClients.get(fullKey);
        if (existingClient != null) {
            log.warn("Cannot delete Kaleido client; the client is in use.");
            return false;
        }

        StorageQueries storage = storageManager.getStorageIfExist(workspaceKey);
        if (storage == null) {
            return false;
        }

        RecordClient rc;
        try {
            rc = storage.loadClient(denormalizedClientKey);
        } catch (KaleidoStorageException e) {
            log.error("Failed to load client.", e);
            return false;
        }
        if (rc == null) {
            return false;
        }

        ClientId clientId = rc.getClientId();
        try {
            storage.deleteClient(clientId);
        } catch (KaleidoStorageException e) {
            log.error("Failed to delete client.", e);
            return false;
        }

        return true;
    }

    protected static boolean doDeleteLocalWorkspace(String workspaceKey) {
        checkInit();

        // A loaded workspace is left alone, and false is returned.
        if (storageManager.isLoaded(workspaceKey)) {
            log.warn("Cannot clear workspace; the workspace \"{}\" is in use.", workspaceKey);
            return false;
        }

        return storageManager.removeStorage(workspaceKey);
    }

    static StorageQueries getStorage(String workspaceKey) {
        checkInit();
        return storageManager.getStorage(workspaceKey);
    }

    /**
     * Unlike doDeleteLocalWorkspace, this removes the storage without checking isLoaded and
     * discards the result of removeStorage.
     */
    static void deleteDatabase(String workspaceKey) {
        checkInit();
        storageManager.removeStorage(workspaceKey);
    }
}
