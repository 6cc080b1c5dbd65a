/*
 * Supplies the Java-platform parts that Context asks for: a Jetty WebSocket, SQLite storage per
 * workspace key, and a configuration stream. The constructor records the main class and registers
 * this context class with JavaSyncAgents, whose factories check it before they create agents.
 * Configuration is found by a name taken from a system property or environment variable.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class JavaContextImpl extends Context {

    static final String KALEIDO_CONF = "kaleido_conf";
    /**
     * Used to resolve a classpath config resource and returned by getInitializedClass; may be
     * null.
     */
    Class clazz;

    /**
     *
     * @param clazz Main class
     */
    public JavaContextImpl(Class clazz) {
        this.clazz = clazz;
        JavaSyncAgents.init(JavaContextImpl.class);
    }

    @Override
    protected WebSocket createWebSocket(PrivAuthentication privAuthentication) {
        return new WebSocketJetty(privAuthentication);
    }

    @Override
    protected StorageManager getStorageManager(final String workspaceKey) {
        return new SQLiteStorageManagerJava(workspaceKey);
    }

    @Override
    protected InputStream getConfig() {
        // 1. 시스템 변수로 넘어온것
        String uri = System.getProperty(KALEIDO_CONF);

        // 2. os 환경변수로 넘어온것
        if (uri == null) {
            uri = System.getenv().get(KALEIDO_CONF);

        }

        if (uri == null)
        {
            // With neither setting, no configuration stream is given.
            return null;
        } else {
            InputStream ins = null;
            try {
                // The value is tried as a URL first; a malformed URL or failed open is an
                // IOException, which falls through to a classpath lookup.
                ins = new URL(uri).openStream();
            } catch (IOException e) {
                // consider uri as classpath
                if (clazz != null) {
                    // Class.getResourceAsStream resolves names without a leading '/' relative to
                    // that class's package.
                    ins = clazz.getResourceAsStream(uri);
                } else {
                    ins = JavaContextImpl.class.getResourceAsStream(uri);
                }
            }
            // A name that resolves neither way is logged and raised instead of returning null.
            if(ins == null){
                log.error("[KALEIDO] Could not loaded '{}' resource.", uri);
                throw new IllegalArgumentException("Could not loaded a resource: " + uri);
            }
            return ins;
        }
    }

    @Override
    protected Class getInitializedClass() {
        return clazz;
    }
}
