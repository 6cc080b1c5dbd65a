package com.naver.kaleido;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform the library runs on, given to KaleidoManager.init: it opens the storage and the
 * push connection, and supplies the configuration. KaleidoContextJava and KaleidoContextAndroid
 * are the two there are.
 */
public abstract class Context {
    static final Logger log = LoggerFactory.getLogger(Context.class);

    protected abstract WebSocket createWebSocket(PrivAuthentication auth);

    protected abstract StorageManager getStorageManager(String workspaceKey);

    /**
     * The JSON configuration, or null when none is set.
     */
    protected abstract InputStream getConfig();

    protected abstract Class getInitializedClass();
}
