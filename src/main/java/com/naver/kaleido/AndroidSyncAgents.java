/*
 * Factories for realtime and manual sync agents on Android. init stores the context class, network
 * manager and lifecycle handler. Each create call first checks that the context is initialized,
 * then registers the new agent with both the network manager and the lifecycle handler before
 * returning it, so their events reach it from its first use.
 */
package com.naver.kaleido;

/** Android platform에서 사용할 수 있는 SyncAent들을 묶어서 관리하는 manager다.
 *
 */
public class AndroidSyncAgents {
    /**
     * Set by init; checkInit reports its simple name, or null when init has not run.
     */
    static Class<? extends Context> contextClass;
    
    private static ActivityLifeCycleHandler handler;
    private static NetworkStateManager manager;
    
    /**
     * Package-private; every member is static.
     */
    AndroidSyncAgents() {}
    
    /**
     * Called from AndroidContextImpl's constructor; a later call replaces all three values.
     */
    static void init(Class<? extends Context> context,
    								 NetworkStateManager manager,
    								 ActivityLifeCycleHandler handler) {
        AndroidSyncAgents.contextClass = context;
        AndroidSyncAgents.manager = manager;
        AndroidSyncAgents.handler = handler;
    }
    
    /**
     * The overloads default to no data handler and isWebSocket false.
     */
    public static SyncAgent createRealtime() {
        return createRealtime(false);
    }
    
    public static SyncAgent createRealtime(BasicHandler<OnSync> dataHandler) {
        return createRealtime(dataHandler, false);
    }
    
    public static SyncAgent createRealtime(boolean isWebSocket) {
        return createRealtime(null, isWebSocket);
    }
    
    /** Android platform에서 사용할 수 있는 Realtime SyncAgent를 생성한다.
     */
    public static SyncAgent createRealtime(BasicHandler<OnSync> dataHandler, boolean isWebSocket) {
        checkInit();
        
        SyncAgentRealtimeAndroid syncAgent = new SyncAgentRealtimeAndroid(dataHandler, isWebSocket);

        manager.register(syncAgent);
        handler.register(syncAgent);

        return syncAgent;
    }
    
    /** Android platform에서 사용할 수 있는 Manual SyncAgent를 생성한다.
     */
    public static SyncAgent createManual() {
        checkInit();
        
        SyncAgentManualAndroid syncAgent = new SyncAgentManualAndroid();

        manager.register(syncAgent);
        handler.register(syncAgent);

        return syncAgent;
    }
    
    /** Kaleido Context가 init되었는지 확인하고 아닌 경우 예외를 발생시킨다.
     *
     */
    static void checkInit() {
        if (KaleidoManagerImpl.checkContext(contextClass) == false) {
            // The message names JavaSyncAgents and the current context class.
            throw new KaleidoRuntimeException(
                    JavaSyncAgents.class.getName()
                    + " can be used after initializing KaleidoContextAndroid, but "
                    + ((contextClass == null) ? "null" : contextClass.getSimpleName()));
        }
    }
}
