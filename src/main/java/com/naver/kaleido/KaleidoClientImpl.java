/*
 * Keeps a client's data types in local storage and connects it to a server through a sync agent.
 * The constructor builds the data manager and push-pull task. init() registers the client row when
 * cid has no key, then prefetches data types. connect() hands the agent to a single ConnectCall,
 * which sends a create request when the client has no number and an activate request otherwise.
 * Server replies come back through requestHandlers, which give operation packs to the data manager
 * while useCount marks them in use. destroy() waits until useCount can be swapped to a negative
 * sentinel, then disconnects and releases the data manager and task.
 */
package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class KaleidoClientImpl implements KaleidoClient {
  final static Logger log = LoggerFactory.getLogger(KaleidoClientImpl.class);

  private LogUtils.LogHeader header;
  private ClientId cid;
  private KaleidoAcl defaultAcl;

  /**
   * Read without locking by isConnected, disconnect and reconnect while the connect thread writes
   * it through setState; volatile makes those writes visible to the other threads.
   */
  private volatile ClientState state;

  private StorageQueries storageQueries;
  private String workspaceKey;
  private PrivAuthentication privAuthentication;
  private KaleidoUser owner;

  private SyncAgent syncAgent;
  /**
   * Counts reply handlers currently using the data manager. destroy swaps 0 for Integer.MIN_VALUE,
   * so later increments stay non-positive and accquireAvailability refuses them.
   */
  private AtomicInteger useCount = new AtomicInteger(0);
  private PushPullTask pushPullTask = null;

  private ConnectCall connectCall;
  private DataManager dataManager;

  /**
   * Starts OFFLINE. The log header is built here from the number already in cid and is rebuilt
   * after a create reply assigns a new one.
   */
  KaleidoClientImpl(ClientId cid, PrivAuthentication privAuthentication,
      String workspaceKey, StorageQueries storageQueries) {
    this.cid = cid;
    this.state = ClientState.OFFLINE;
    pushPullTask = new PushPullTask(cid);
    this.storageQueries = storageQueries;
    this.dataManager = new DataManager(cid, this.storageQueries, pushPullTask);
    connectCall = new ConnectCall();
    this.workspaceKey = workspaceKey;
    this.owner = new KaleidoUser();
    this.privAuthentication = privAuthentication;
    defaultAcl = KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_NONE);
    setHeader();
  }

  /**
   * Returns false if storage fails while registering or prefetching, leaving state, the
   * authentication link and the owner untouched. On success privAuthentication points back at this
   * client and owner takes the owner uid from cid.
   */
  boolean init() {
    try {
      // When there is no key, any existing row for cid is deleted before the insert, and both
      // timestamps get the current time.
      if (cid.getKey() == null) {
        storageQueries.deleteClient(cid);
        storageQueries.insertClient(cid, System.currentTimeMillis(), System.currentTimeMillis(),
            state.getCode());
      }
      this.dataManager.prefetchAllDatatypes();
    } catch (KaleidoStorageException e) {
      log.error("Failed to init KaleidoClient.", e);
      return false;
    }
    setState(ClientState.OFFLINE);
    privAuthentication.setClient(this);
    owner.setUid(cid.getOwner());
    return true;
  }

  /**
   * Only a client with a stored key can change its cuid. The in-memory cid is updated before
   * storage, so when storage fails the false result comes back while cid already holds the new
   * cuid.
   */
  boolean changeCuid(PrivUid.Cuid cuid) {
    if (cid.getKey() != null) {
      cid.setCuid(cuid);
      try {
        storageQueries.changeCuid(cid);
      } catch (KaleidoStorageException e) {
        log.error("Failed to change client id.", e);
        return false;
      }

    } else {
      return false;
    }
    return true;
  }

  void setHeader() {
    // With no cid the header gets Integer.MIN_VALUE, the same value isServerAuthorized compares
    // the number against.
    int num = (cid != null) ? cid.getNum() : Integer.MIN_VALUE;
    this.header = new LogUtils.LogHeader(null, num);
  }

  /**
   * Returning a future which has Boolean type. The future will be returned true when the instance
   * is destroyed.
   */
  Future<Boolean> destroy() {
    // Runs on the shared executor so the caller does not block while reply handlers finish.
    return FixedExecutorService.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Succeeds only when no handler holds the client. Example: with two handlers active
        // useCount is 2, and the loop retries until both release and it reads 0. After the swap,
        // accquireAvailability gives MIN_VALUE+1, which is not greater than 0.
        while (!useCount.compareAndSet(0, Integer.MIN_VALUE)) {
          //spin until the useCount is set zero
        }
        doDestroy();
        return true;
      }
    });
  }

  /**
   * disconnect runs while syncAgent and state are still set. The fields are nulled only
   * afterwards, so any later call reaching dataManager, pushPullTask, storageQueries or cid gets
   * null.
   */
  private void doDestroy() {
    // force disconnection
    disconnect();

    dataManager.destroy();
    dataManager = null;
    pushPullTask.finish();
    pushPullTask = null;
    storageQueries = null;
    cid = null;
  }

  /**
   * Increments even when it refuses. The caller must still call releaseAvailability to undo it,
   * which the handlers do in finally.
   */
  boolean accquireAvailability() {
    return this.useCount.incrementAndGet() > 0;
  }

  void releaseAvailability() {
    this.useCount.decrementAndGet();
  }

  /**
   * Blocks on the request. A ClientCreateReply goes to handleClientCreateReply; anything else is
   * treated as a sync code and ends the connect with the matching OnConnect.
   */
  void sendClientCreate() {
    // try request clientCreate
    PrivProtocol.ClientCreate create =
        new PrivProtocol.ClientCreate(this.cid.getCuid(), this.syncAgent.getType());
    RequestSendResult result = syncAgent.synchronouslySendRequest(create);
    if (result.reply instanceof PrivProtocol.ClientCreateReply) {
      handleClientCreateReply((PrivProtocol.ClientCreateReply) result.reply);
    } else {
      handleOnSyncCodeForOnConnect(result.code);
    }
  }


  /**
   * After setOnline, the activation result is taken from the agent's request future. State is set
   * from the result code only when the reply is not a ClientActivateReply; the reply handler sets
   * state on the other path.
   */
  void sendClientActivate() {
    syncAgent.setOnline(cid);
    try {
      // try request clientActivate
      RequestSendResult result = syncAgent.getRequestSendFuture().get();
      if (result.reply instanceof PrivProtocol.ClientActivateReply) {
        requestHandlers.handleClientActivateReply((PrivProtocol.ClientActivateReply) result.reply);
      } else {
        setState(result.code.isOk() ? ClientState.ONLINE : ClientState.OFFLINE);
        handleOnSyncCodeForOnConnect(result.code);
      }
    } catch (Exception e) {
      log.info("{}Fail to activate client :{}", header, e.getMessage());
      connectCall.finishWithCode(
          new OnConnect(this, OnConnect.Code.ERR_INTERNAL,
              syncAgent.getSyncType().name() + " syncAgent fail to activate client."));
    }
  }

  /**
   * ERR_INTERNAL and the generic message stay as defaults for any OnSync value without a case.
   * Only OK and ERR_AUTHENTICATION map to their own connect codes; the other listed cases change
   * only the message.
   */
  void handleOnSyncCodeForOnConnect(OnSync onSync) {
    OnConnect.Code connectCode = OnConnect.Code.ERR_INTERNAL;
    String errMessage = "internal error";
    switch (onSync) {
      case OK:
        connectCode = OnConnect.Code.OK;
        errMessage = "Connected successfully for " + syncAgent.getSyncType().name() + " syncAgent.";
        break;
      case ERR_AUTHENTICATION:
        connectCode = OnConnect.Code.ERR_AUTHENTICATION;
        errMessage = "provided authentication is not matched with the original user";
        break;
      case ERR_NETWORK_UNREACHABLE:
        errMessage = "unreachable network";
        break;
      case ERR_CLIENT_CORRUPTED:
        errMessage = "client is corrupted for ";
        break;
      case ERR_UNKNOWN:
        errMessage = "fail to connect due to unknown error";
        break;
    }
    connectCall.finishWithCode(new OnConnect(this, connectCode, errMessage));
  }

  /**
   * On OK, the server number and owner are written to cid and owner and persisted. The client then
   * goes ONLINE and rebuilds the header, so later log lines carry the new number.
   */
  void handleClientCreateReply(PrivProtocol.ClientCreateReply reply) {
    switch (reply.code) {
      case PrivProtocol.ClientCreateReply.CODES.OK:
        cid.setNum(reply.getClientNum());
        cid.setOwner(reply.owner);
        owner.setUid(reply.owner);
        // update the stored client
        try {
          // Storage is written before the state changes. On a disk failure the connect ends with
          // ERR_DISK_EXCEPTION and state is unchanged, although cid already holds the new number
          // and owner in memory.
          storageQueries.updateClient(cid, reply.createTime, owner.getUid().toBytes());
          dataManager.updateClientId();
        } catch (KaleidoStorageException e) {
          log.error("Failed to update client.", e);
          connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.ERR_DISK_EXCEPTION,
              "Disk Exception is occurred while updating client."));
          return;
        }
        setState(ClientState.ONLINE);
        setHeader();
        log.info("{}Client Created: {} with {}", header, cid, syncAgent.toString());

        if (syncAgent != null) {
          syncAgent.setOnline(cid);
        }

        connectCall.finishWithCode(
            new OnConnect(this, OnConnect.Code.OK, "Client is successfully connected"));
        break;
      // A fresh cuid is generated and stored, then the create is sent again. This recursion
      // repeats for as long as the server returns this code and the change succeeds.
      case -102:
        // cuid duplicated
        PrivUid.Cuid newCuid = new PrivUid.Cuid();
        log.error("{}duplicated cuid: {} -> {}", header, cid.getStringCuid(), newCuid.toString());
        if (changeCuid(newCuid)) {
          sendClientCreate();
        } else {
          connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.ERR_DISK_EXCEPTION,
              "Disk Exception is occurred while changing client id."));
        }
        break;
      case PrivProtocol.ClientCreateReply.CODES.ERR_INVALID_SYNCAGENT:
        connectCall.finishWithCode(
            new OnConnect(this, OnConnect.Code.ERR_INVALID_SYNCAGENT,
                "Invalid sync agent."));
        break;
      default:
        connectCall.finishWithCode(
            new OnConnect(this, OnConnect.Code.ERR_INTERNAL, "Unexpected case."));
        break;
    }
  }

  /**
   * Callbacks given to the sync agent in setSyncAgent. The two data handlers apply packs only
   * while accquireAvailability succeeds. The release sits in finally, so the count drops again
   * when acquisition was refused or applying throws.
   */
  RequestHandlers requestHandlers = new RequestHandlers() {
    @Override
    public void handleServerPushOnly(PrivProtocol.ServerPushOnly reply) {
      try {
        if (!accquireAvailability()) {
          return;
        }
        dataManager.applyServerPushOnly(reply.opQueuePackMap);
      } finally {
        releaseAvailability();
      }
    }

    @Override
    public void handleClientPushPullReply(PrivProtocol.ClientPushPullReply reply) {
      try {
        if (!accquireAvailability()) {
          return;
        }
        dataManager.applyOpQueuePackList(reply.opQueuePacks);
      } finally {
        releaseAvailability();
      }
    }

    @Override
    public void handleClientActivateReply(PrivProtocol.ClientActivateReply reply) {
      log.info("{}{} receives REQ: {}", header, cid, reply);
      // Reset to OFFLINE first, so every code except OK leaves the client offline.
      setState(ClientState.OFFLINE);

      switch (reply.code) {
        case PrivProtocol.ClientActivateReply.CODES.OK:
          setState(ClientState.ONLINE);
          connectCall.finishWithCode(new OnConnect(KaleidoClientImpl.this.getClient(), OnConnect.Code.OK,
              "client is successfully activated"));
          break;
        case PrivProtocol.ClientActivateReply.CODES.ERR_INVALID_CUID:
          connectCall.finishWithCode(
              new OnConnect(KaleidoClientImpl.this.getClient(), OnConnect.Code.ERR_INVALID_CUID,
                  "Client \"" + cid.getLocalKey() + "\" has been deleted in the Kaleido Cloud."));
          break;
        case PrivProtocol.ClientActivateReply.CODES.ERR_INVALID_SYNCAGENT:
          connectCall.finishWithCode(
              new OnConnect(KaleidoClientImpl.this.getClient(), OnConnect.Code.ERR_INVALID_SYNCAGENT,
                  syncAgent.getSyncType().name() + " syncAgent is invalid."));
          break;
        case PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_CUID:
          connectCall.finishWithCode(
              new OnConnect(KaleidoClientImpl.this.getClient(), OnConnect.Code.ERR_NOT_MATCHED_CUID,
                  "Encountered internal error."));
          break;
        case PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER:
          connectCall.finishWithCode(
              new OnConnect(KaleidoClientImpl.this.getClient(), OnConnect.Code.ERR_NOT_MATCHED_OWNER,
                  "Authenticated user is invalid"));
          break;
        default:
          connectCall.finishWithCode(new OnConnect(KaleidoClientImpl.this.getClient(), OnConnect.Code.ERR_INTERNAL,
              "Unexpected case."));
          break;
      }
    }
  };

  @SuppressWarnings({"unchecked", "unused"})
  public <T extends KaleidoDataType> T getDataType(@Nonnull String key) {
    return getDataType(key, null);
  }

  @SuppressWarnings({"unchecked", "unused"})
  public <T extends KaleidoDataType> T getDataType(@Nonnull String key,
      DataHandler<? extends KaleidoDataType> eventHandler) {
    return (T) doGetDataType(key, null, null, eventHandler);
  }

  /**
   * Returns null when storage fails. The public getDataType overloads pass null for dataType and
   * fullDataTypeSpec.
   */
  @SuppressWarnings("unchecked")
  <T extends KaleidoDataType> T doGetDataType(@Nonnull String key, DataType dataType,
      PrivDataTypeSpec.FullDataTypeSpec fullDataTypeSpec,
      DataHandler<? extends KaleidoDataType> eventHandler) {
    try {
      return (T) this.dataManager.getDatatype(key, dataType, fullDataTypeSpec, eventHandler);
    } catch (KaleidoStorageException e) {
      return null;
    }
  }

  public int sizeOfDataTypes() {
    return dataManager.sizeOfAttachedData();
  }

  public boolean contains(@Nonnull String key) {
    return dataManager.contains(key);
  }

  public boolean contains(@Nonnull KaleidoDataType dataType) {
    return dataManager.contains(dataType.getKey());
  }

  /**
   * Both create and attach log a storage failure and rethrow it, so the caller still receives it.
   */
  void createKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
    try {
      dataManager.createKaleidoData(dataType);
    } catch (KaleidoStorageException e) {
      log.error("Failed to create DataType.", e);
      throw e;
    }
  }

  void attachKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
    try {
      this.dataManager.attachKaleidoData(dataType);
    } catch (KaleidoStorageException e) {
      log.error("Failed to attach DataType.", e);
      throw e;
    }
  }

  @Override
  public Future<OnSync> sync(BasicHandler<OnSync> handler) {
    // With no agent no sync is attempted, and the result is ERR_UNKNOWN.
    if (syncAgent == null) {
      return new SimpleFutureCall<>(OnSync.ERR_UNKNOWN).getFuture(handler);
    }
    return this.syncAgent.sync(handler);
  }

  @Override
  public Set<String> getKeySetOfAttachedDataTypes() {
    return this.dataManager.getKeySetOfAttachedDataTypes();
  }

  @Override
  public Map<String, KaleidoDataType> getAndLoadAllDataTypes() {
    // Returns null, not an empty map, when storage fails.
    try {
      return this.dataManager.getAndLoadAllDataTypes();
    } catch (KaleidoStorageException e) {
      log.error("Failed to load list of DataType.", e);
    }
    return null;
  }

  @Override
  public Future<OnSync> sync() {
    return sync(null);
  }

  @Override
  public boolean isConnected() {
    return (state == ClientState.ONLINE);
  }

  @Override
  public String getName() {
    return cid != null ? cid.getLocalKey() : null;
  }

  public String getWorkspaceKey() {
    return workspaceKey;
  }

  KaleidoClient getClient() {
    return this;
  }

  @Override
  public Authentication getAuthentication() {
    return privAuthentication.getAuthentication();
  }

  @Override
  public void setAuthentication(Authentication authentication) {
    if (authentication == null) {
      throw new KaleidoRuntimeException("the authentication is null.");
    }
    // The new authentication must match the owner type recorded in cid. It is then also handed to
    // a present sync agent so that agent uses it too.
    if (!AuthValidator.checkAuthType(this.getClientId().getOwnerType(), authentication)) {
      throw new KaleidoRuntimeException("improper authentication is set.");
    }

    this.privAuthentication.setAuthentication(authentication);
    if (this.syncAgent != null) {
      this.syncAgent.setAuthentication(privAuthentication);
    }
  }

  @Override
  public String getSyncType() {
    if (this.syncAgent != null) {
      return this.syncAgent.getSyncType().name();
    }
    return "NONE";
  }

  public String toString() {
    return String.format("Kaleido Client [Workspace key : %s, State : %s] %s", this.workspaceKey,
        this.getState().name(), this.dataManager);
  }

  boolean isServerAuthorized() {
    // A number other than Integer.MIN_VALUE sends ConnectCall.call down the activate path instead
    // of create.
    return cid.getNum() != Integer.MIN_VALUE;
  }

  ClientId getClientId() {
    return cid;
  }

  synchronized ClientState getState() {
    return state;
  }

  /**
   * The old state is captured only for the log line.
   */
  void setState(ClientState newState) {
    ClientState oldState = state;
    state = newState;
    log.info("{}changes state {} -> {}", header, oldState.name(), state.name());
  }

  @Override
  public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
    // Only an ONLINE client is disconnected first; in any other state the new agent goes straight
    // to connect.
    if (state == ClientState.ONLINE) {
      disconnect();
    }

    return connect(syncAgent, handler);
  }

  @Override
  public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent) {
    return reconnect(syncAgent, null);
  }

  @Override
  public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
    // An agent that is already online short-circuits with OK, and the agent passed in is not
    // installed. The message uses the name of the passed agent.
    if (this.syncAgent != null && this.syncAgent.isOnline()) {
      OnConnect op = new OnConnect(this, OnConnect.Code.OK,
          syncAgent.getSyncType().name() + " syncAgent has already connected.");
      return new SimpleFutureCall<>(op).getFuture(handler);
    }
    return connectCall.getFuture(syncAgent, handler);
  }

  @Override
  public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent) {
    return connect(syncAgent, null);
  }

  @Override
  public Future<UserQueryResult> queryUser(String userId) {
    return queryUserForMasterUser(userId, false, null);
  }

  @Override
  public Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler) {
    return queryUserForMasterUser(userId, false, handler);
  }

  @Override
  public Future<UserQueryResult> queryUserForMasterUser(String userId, boolean privateMember,
      BasicHandler<UserQueryResult> handler) {
    // Returns null instead of a future while not connected, so callers must check for null.
    if (isConnected()) {
      return new UserQueryCall().getFuture(userId, privateMember, handler);
    }
    return null;
  }

  KaleidoUser getOwner() {
    return this.owner;
  }

  /*
    Internal Logic for Sync agent
  *********************************************************************************************/
  private void setSyncAgent(SyncAgent syncAgent) {
    this.syncAgent = syncAgent;
    this.syncAgent.init(privAuthentication);
    this.syncAgent.setPushPullTask(pushPullTask);
    this.syncAgent.setRequestHandlers(requestHandlers);
  }

  /**
   * Callers check that syncAgent is non-null before calling this.
   */
  private void unsetSyncAgent() {
    syncAgent.dispose();
    syncAgent = null;
  }

  @Override
  public void disconnect() {
    // Decides by state alone, so an OFFLINE client keeps any agent installed by a connect that is
    // still running.
    if (state == ClientState.OFFLINE) {
      log.info("{}Client has already been disconnected", header);
      return;
    }
    if (syncAgent != null) {
      syncAgent.setOffline();
      unsetSyncAgent();
    }
    setState(ClientState.OFFLINE);
  }

  @Override
  public KaleidoAcl getDefaultAcl() {
    return new KaleidoAcl(this.defaultAcl);
  }

  @Override
  public void setDefaultAcl(KaleidoAcl acl) {
    this.defaultAcl = new KaleidoAcl(acl);
  }

  /**
   * Each query gets a new instance, because getFuture stores its arguments in fields before
   * submitting itself.
   */
  private class UserQueryCall implements Callable<UserQueryResult> {
    private Future<UserQueryResult> future;
    BasicHandler<UserQueryResult> handler = null;
    private String userId;
    private boolean makeIfNotExist;

    Future<UserQueryResult> getFuture(String userId, boolean makeIfNotExist,
        BasicHandler<UserQueryResult> handler) {
      this.handler = handler;
      this.userId = userId;
      this.makeIfNotExist = makeIfNotExist;
      this.future = FixedExecutorService.submit(this);
      return future;
    }

    @Override
    public UserQueryResult call() throws Exception {
      // Uses the client number from cid and posts with the configured timeout.
      PrivProtocol.ClientUserQuery uq =
          new PrivProtocol.ClientUserQuery(KaleidoClientImpl.this.cid.getNum(), userId, makeIfNotExist);
      UserQueryResult result = UserQueryHttpRequest.post(uq, KaleidoClientImpl.this.privAuthentication,
          Config.Kaleido.getTimeout());
      if (handler != null) {
        // The handler runs on the shared executor, so the returned future completes without waiting
        // for it.
        FixedExecutorService.execute(new Runnable() {
          @Override
          public void run() {
            handler.handle(result);
          }
        });
      }
      return result;
    }
  }

  /**
   * One instance serves every connect of the client. Phase 1 means idle and 0 means a connect is
   * being set up or running. future holds the running task until call resets both.
   */
  private class ConnectCall implements Callable<OnConnect> {
    volatile Future<OnConnect> future;
    OnConnect onConnect;

    AtomicInteger phase = new AtomicInteger(1);

    BasicHandler<OnConnect> handler = null;

    /**
     * Only the caller that moves phase from 1 to 0 installs the agent and handler and submits the
     * connect; other callers wait for that future and return it. If that connect ends before its
     * future is read, the caller connects again.
     */
    Future<OnConnect> getFuture(SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
      if (this.phase.compareAndSet(1, 0)) {
        this.handler = handler;
        KaleidoClientImpl.this.setSyncAgent(syncAgent);
        // The connect waits on tasks of the shared pool (the activate request, the push channel),
        // so it runs on a thread of its own and never holds a pool thread that they need.
        FutureTask<OnConnect> task = new FutureTask<OnConnect>(this);
        future = task;
        Thread thread = new Thread(task, "kaleido-connect");
        thread.setDaemon(true);
        thread.start();
        return task;
      } else {
        Future<OnConnect> running;
        // future is written after phase becomes 0, so a waiter can read null in between. It keeps
        // spinning while phase is still 0 and stops once a future appears or the connect has
        // ended.
        while ((running = future) == null && phase.get() == 0) {
        }
        return running != null ? running : KaleidoClientImpl.this.connect(syncAgent, handler);
      }
    }

    /**
     * Only records the result. call reads it after the create or activate step returns, so every
     * path through those steps must set it first.
     */
    void finishWithCode(OnConnect res) {
      onConnect = res;
    }

    @Override
    public OnConnect call() throws Exception {
      // try 1st connect
      if (!isServerAuthorized()) {
        sendClientCreate();
      } else {
        sendClientActivate();
      }

      // phase and future are reset in finally, so even if this block throws, the next connect can
      // claim the call.
      try {
        // handle onConnect result
        if (onConnect.isError()) {
          // An error disposes the agent, so the next connect installs the agent it is given.
          unsetSyncAgent();
        }

        if (handler != null) {
          // The handler gets the same result the future returns and runs on the shared executor.
          FixedExecutorService.execute(new ClientRunnable(handler, onConnect));
        }
      } finally {
        phase.set(1);
        future = null;
      }
      return onConnect;
    }
  }

  /**
   * Carries a handler and its result to the executor without holding a reference to the client.
   */
  private static class ClientRunnable implements Runnable {
    final BasicHandler<OnConnect> handler;
    final OnConnect result;

    ClientRunnable(BasicHandler<OnConnect> handler, OnConnect result) {
      this.handler = handler;
      this.result = result;
    }

    @Override
    public void run() {
      handler.handle(result);
    }
  }

  /**
   * A storage failure is only logged; the caller gets no signal.
   */
  void changeDataTypeDtuidForTest(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivUid.Dtuid newDtuid) {
    try {
      this.dataManager.changeDataTypeDtuid(impl, newDtuid);
    } catch (KaleidoStorageException e) {
      log.error("Failed to change Dtuid of DataType.", e);
    }
  }
}
