package com.naver.kaleido;

/**
 * 여러 실시간 객체를 KaleidoObject의 addSyncAgent 에 적용해서 실시간 동기화를 할 수 있다.
 */
public class JavaSyncAgents {
  /**
   * Set only through init, which the JavaContextImpl constructor calls. It stays null until then.
   */
  private static Class<? extends Context> clazz;

  private JavaSyncAgents(){}

  static void init(Class<? extends Context> _clazz){
    clazz = _clazz;
  }

  /**
   * This returns SyncAgent including every change of data property and object property change.
   * When using this for recieving data, data should be read whenever sync agent is notified.
   *
   * @return SyncAgent created automatically
   */
  public static SyncAgent createRealtime() {
    // By default, pushes come over socket.io.
    return createRealtime(false);
  }

  /**
   * This returns SyncAgent including every change of data property and object property change.
   * <p/>
   * When using this for recieving data, data should be read whenever sync agent is notified.
   *
   * @param handlerOnSyncCheck Handler for determine whether apply sync agent or not.
   * @return SyncAgent created automatically
   */
  public static SyncAgent createRealtime(BasicHandler<OnSync> handlerOnSyncCheck) {
    // Every factory calls checkInit first, so no agent is created before the context is
    // initialized.
    checkInit();
    // This variant takes pushes over socket.io.
    return new SyncAgentRealtime(handlerOnSyncCheck, false);
  }


  /**
   * This returns SyncAgent including every change of data property and object property change.
   * <p/>
   * When using this for recieving data, data should be read whenever sync agent is notified.
   *
   * @param isWebSocket true means pushes come over a websocket. false means over socket.io.
   * @return SyncAgent created automatically
   */
  public static SyncAgent createRealtime(boolean isWebSocket) {
    checkInit();
    return new SyncAgentRealtime(isWebSocket);
  }

  /**
   * This returns SyncAgent including every change of data property and object property change.
   * <p/>
   * When using this for recieving data, data should be read whenever sync agent is notified.
   * @param handlerOnSyncCheck Handler for determine whether apply sync agent or not.
   * @param isWebSocket         true means pushes come over a websocket. false means over socket.io.
   * @return SyncAgent created automatically
   */
  public static SyncAgent createRealtime(BasicHandler<OnSync> handlerOnSyncCheck, boolean isWebSocket) {
    checkInit();
    return new SyncAgentRealtime(handlerOnSyncCheck, isWebSocket);
  }

  /**
   * This returns SyncAgent notifies when KaleidoManager is called. This means all of information returned by KaleidoManger
   * should be applied when KaleidoManger is called
   *
   * @return SyncAgent created automatically
   */
  public static SyncAgent createManual() {
    checkInit();
    return new SyncAgentManual();
  }

  static void checkInit(){
    // Whether the registered class is accepted is decided by KaleidoManagerImpl.checkContext. The
    // message names the registered class, or "null" when init was never called.
    if(!KaleidoManagerImpl.checkContext(clazz)){
      throw new KaleidoRuntimeException(JavaSyncAgents.class.getName() + " can be used after initializing KaleidoContextJava, but " +
          (clazz == null ? "null" : clazz.getSimpleName()));
    }
  }
}
