package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.PrivProtocol.ClientPushPull;
import com.naver.kaleido.PrivProtocol.ClientPushPullReply;
import com.naver.kaleido.PrivProtocol.Request;

/**
 * SyncAgent handles the interaction with the Kaleido server,
 * making calls of 'send & receive via HTTP'.<br>
 * Derived agents implement activation and inactivation of a client.
 */
public abstract class SyncAgent {
  final static Logger log = LoggerFactory.getLogger(SyncAgent.class);

  /**
   * useCount is 0 while idle, counts the pushes and pulls in flight, and holds Integer.MIN_VALUE
   * once disposed.
   */
  private final static int NOT_SYNCING = 0;
  private final static int DISPOSED = Integer.MIN_VALUE;

  protected ClientId cid;
  protected PrivAuthentication authentication;

  protected boolean online;

  protected Future<RequestSendResult> requestSendFuture;

  // use or mutate this fields after checking useCount == NOT_SYNCING or DISPOSED
  protected RequestHandlers reqHandlers;
  protected PushPullTask pushPullTask;

  protected AtomicInteger useCount;

  protected LogUtils.LogHeader headL;

  protected PrivSyncType.SyncType syncType;

  public SyncAgent(PrivSyncType.SyncType syncType) {
    this.syncType = syncType;
    // Placeholder header for logs written before setOnline() supplies the client id.
    headL = new LogUtils.LogHeader(null, Integer.MIN_VALUE);
  }



  //
  // Public APIs
  //
  @Override
  public String toString() {
    return syncType.name();
  }

  /**
   * Asynchronous execution of ClientPushPull commit(CPPC) between client-Kaleido server.
   *
   * @param handler handler after execution
   * @return future of execution
   */
  Future<OnSync> sync(BasicHandler<OnSync> handler) {
    // While offline, the caller gets an already completed future holding
    // ERR_SYNCAGENT_UNAVAILABLE, and no request is sent.
    if (!online) {
      return new SimpleFutureCall<>(OnSync.ERR_SYNCAGENT_UNAVAILABLE).getFuture(handler);
    }
    return new AsynchronouslySendClientPushPull().getFuture(handler);
  }


  //
  // SDK internal APIs
  //
  void init(PrivAuthentication auth) {
    authentication = auth;
    useCount = new AtomicInteger(NOT_SYNCING);
    initSubClass();
  }
  abstract void initSubClass();

  /**
   *
   * @return future of the last sent request
   */
  public Future<RequestSendResult> getRequestSendFuture() {
    return requestSendFuture;
  }

  void setRequestHandlers(RequestHandlers handlers) {
    reqHandlers = handlers;
  }

  void setPushPullTask(PushPullTask task) {
    pushPullTask = task;
  }

  byte getType() {
    return syncType.type();
  }

  PrivSyncType.SyncType getSyncType() {
    return syncType;
  }

  boolean isOnline() {
    return online;
  }

  abstract void setAuthentication(PrivAuthentication auth);

  void setOnline(ClientId cid) {
    this.online = true;
    this.cid = cid;
    headL = new LogUtils.LogHeader(cid);

    activatePush();
  }

  void setOffline() {
    this.online = false;

    inactivatePush();
  }

  /**
   * cancel(false) does not interrupt a request that is already sending. The connections are closed
   * in finally, so they close even when the cancel throws.
   */
  Future closeConnections() {
    ExecutorService daemon = Executors.newSingleThreadExecutor();

    // The executor is shut down once this one task is submitted, so its thread ends with it.
    Future closing = daemon.submit(new Runnable() {
      @Override
      public void run() {
        try {
          if (requestSendFuture != null) {
            requestSendFuture.cancel(false);
          }
        } catch (Exception e) {
          throw new KaleidoRuntimeException(e);
        } finally {
          OkHttpWrapper.closeConnections();
        }
      }
    });
    daemon.shutdown();
    return closing;
  }

  void dispose() {
    // wait until no sync is running, then mark as disposed; an agent already disposed stays so
    while(!useCount.compareAndSet(NOT_SYNCING, DISPOSED) && useCount.get() != DISPOSED) { }

    this.online = false;
    reqHandlers = null;
    pushPullTask = null;
  }


  //
  // Sends & Handles
  //
  interface Sender {
    RequestSendResult send(Request req, PrivAuthentication auth);
  }

  /**
   * Can be replaced to change how requests are delivered.
   */
  protected Sender sender = new Sender() {
    @Override
    public RequestSendResult send(Request req, PrivAuthentication auth) {
      return RestfulHttpRequest.post(req, auth, Config.Kaleido.getTimeout());
    }
  };

  RequestSendResult synchronouslySendRequest(Request req) {
    log.info("{}sends REQ: {}", headL, req);

    RequestSendResult result = sender.send(req, authentication);

    log.info("{}receives REQ: {}:{}", headL, result.code, result.reply);

    return result;
  }

  abstract void activatePush();
  abstract void inactivatePush();

  class AsynchronouslySendClientPushPull implements Callable<OnSync> {
    BasicHandler<OnSync> handler;
    Future<OnSync> future = null;

    Future<OnSync> getFuture(BasicHandler<OnSync> handler) {
      this.handler = handler;
      future = FixedExecutorService.submit(this);
      return future;
    }

    @Override
    public OnSync call() {
      // After dispose the count is Integer.MIN_VALUE. Incrementing gives MIN_VALUE + 1, which is ≤
      // 0 and is rejected, and the finally block restores MIN_VALUE.
      int thisUserCount = useCount.incrementAndGet();
      try {
        if (thisUserCount <= NOT_SYNCING) {
          if (handler != null) {
            SimpleFutureCall.doHandler(handler, OnSync.ERR_SYNCAGENT_UNAVAILABLE);
          }
          return OnSync.ERR_SYNCAGENT_UNAVAILABLE;
        }

        // Make a push pull request
        final ClientPushPull pushPullRequest = pushPullTask.createPushPullRequest();

        // Send a request
        RequestSendResult result = synchronouslySendRequest(pushPullRequest);

        // handle the result
        if (result.code == OnSync.OK) {
          // The reply is acknowledged to the push-pull task only when the code is OK.
          pushPullTask.receiveReply(pushPullRequest.pushPullId);

          // reply handlers may have been cleared
          if (reqHandlers != null) {
            reqHandlers.handleClientPushPullReply((ClientPushPullReply) result.reply);
          }
        }

        if (handler != null) {
          // The handler gets the result code on every path that returns normally, failures
          // included. When an exception is caught, the handler is not called and ERR_UNKNOWN is
          // returned.
          SimpleFutureCall.doHandler(handler, result.code);
        }

        return result.code;
      } catch (Exception e) {
        log.error("{} unexpected exception while asynchronous", headL, e);
        return OnSync.ERR_UNKNOWN;
      } finally {
        useCount.decrementAndGet();
      }
    }
  }
}
