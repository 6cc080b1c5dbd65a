/*
 * Runs a realtime sync agent that holds a push connection, either a WebSocket connection or a
 * SessionIO as chosen at construction, and keeps pushing and pulling while online. setOnline
 * starts a loop on its own single thread; each round waits for updates, pauses briefly so changes
 * gather, then calls sync and blocks on its result. setOffline stops the loop. setAuthentication
 * and setOnline dereference pushService, which only initSubClass creates, so initSubClass has to
 * run first. Bytes pushed by the server are decoded in receive and dispatched to the request
 * handlers under the same mutex that dispose holds. A failed sync makes later rounds back off with
 * a doubling delay.
 */
package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class SyncAgentRealtime extends SyncAgentManual implements PushServiceListener, Runnable {
    protected PushService pushService;

    /**
     * Pause before each push-pull so that several local changes go out in one sync rather than one
     * sync each.
     */
    private final static int ACCUMULATION_TIME = 20; // ms

    /**
     * May be null, as the shorter constructors pass; it is handed to every sync made by the loop.
     */
    private BasicHandler<OnSync> handler;
    private boolean isWebSocket;
    private final Object mutex = new Object();

    /**
     * Outcome of the latest loop sync; anything but OK makes the next waitForBackOff sleep and
     * skip the wait for updates. initSubClass starts it at OK.
     */
    OnSync lastSyncResult;
    ExecutorService pushPullLoopExecutor;

    SyncAgentRealtime(BasicHandler<OnSync> handler, boolean isWebSocket) {
        super(PrivSyncType.SyncType.REALTIME);
        this.handler = handler;
        this.isWebSocket = isWebSocket;
    }

    SyncAgentRealtime() {
        this(null, true);
    }

    SyncAgentRealtime(boolean isWebSocket) {
        this(null, isWebSocket);
    }

    @Override
    void initSubClass() {
        if(isWebSocket) {
            pushService = KaleidoManagerImpl.createConnection(authentication);
        }
        else {
            pushService = new SessionIO(authentication);
        }
        pushService.setListener(this);
        lastSyncResult = OnSync.OK;
    }

    @Override
    void setAuthentication(PrivAuthentication authentication) {
        super.setAuthentication(authentication);
        pushService.setAuthentication(authentication);
        pushService.setKeepConnect(true);
    }

    @Override
    protected void setOnline(ClientId clientId) {
        super.setOnline(clientId);
        pushService.setClientId(clientId);
        pushService.setKeepConnect(true);
        // The future completes once pushService stops connecting, with OK if it then reports
        // connected and ERR_UNKNOWN otherwise.
        requestSendFuture = getConnectingFuture();
        log.info("{}enablePushPullLoop", headL);
        pushPullTask.resetWait();
        // A new executor each time the agent goes online, because setOffline shuts the previous
        // one down; run keeps looping on it while online is true.
        pushPullLoopExecutor = Executors.newSingleThreadExecutor();
        pushPullLoopExecutor.submit(this);
    }

    private Future<RequestSendResult> getConnectingFuture() {
        return FixedExecutorService.submit(new Callable<RequestSendResult>() {
            @Override
            public RequestSendResult call() throws Exception {
                while (pushService.connecting.get());
                return new RequestSendResult(null,  pushService.isConnected() ? OnSync.OK : OnSync.ERR_UNKNOWN);
            }
        });
    }

    @Override
    protected void setOffline() {
        super.setOffline();
        pushService.setKeepConnect(false);
        log.info("{}disablePushPullLoop", headL);
        pushPullTask.suspendWaitForPushPull();
        pushPullLoopExecutor.shutdown();
    }

    @Override
    public void run() {
        while (online) {
            // Stays HAS_UPDATED when back-off cuts the round short or updates are already pending,
            // so sync is tried again right away; e.g. after a failed sync, waitForBackOff sleeps,
            // returns false, and the loop syncs again without waiting for a push.
            PushPullTask.PushPullType waitResult = PushPullTask.PushPullType.HAS_UPDATED;
            if (waitForNetworkAvailable() && waitForBackOff()) {
                if (!pushPullTask.hasUpdatedDatatype()) {
                    waitResult = pushPullTask.waitForPushPull();
                }
            }
            switch (waitResult) {
                case HAS_UPDATED:
                    accumulation();
                    sendPushPull();
                default:
                    break;
            }
        }

        log.info("{}Escape loop", headL);
    }

    @Override
    protected void dispose() {
        synchronized (mutex) {
            // An agent still online here is one whose connect failed after setOnline; going offline
            // ends the push-pull loop that setOnline started.
            if (online) {
                setOffline();
            }
            super.dispose();
            // Dropping keep-connect after super.dispose lets pushService end its connection.
            pushService.setKeepConnect(false);
        }
    }

    private void accumulation() {
        try {
            Thread.sleep(ACCUMULATION_TIME);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void sendPushPull() {
        try {
            // Blocks the loop thread until the sync finishes; each of the caught exceptions is
            // recorded as ERR_UNKNOWN, so the next round backs off.
            lastSyncResult = sync(handler).get();
            log.info("{}realtimeSync result: {}", headL, lastSyncResult.name());
        } catch (InterruptedException|ExecutionException|NullPointerException e) {
            e.printStackTrace();
            lastSyncResult = OnSync.ERR_UNKNOWN;
        }

        // Only a successful sync resets the delay, so the next failure after it begins again with
        // no sleep and then the initial delay.
        if (lastSyncResult == OnSync.OK) {
            retrialDelay = 0;
        }
    }

    @Override
    public void receive(byte[] b) {
        synchronized (mutex) {
            // Messages that arrive while no request handlers are set are dropped.
            if (reqHandlers == null) {
                return;
            }

            PrivProtocol.Request request = PrivProtocol.Request.decode(b);
            log.info("{}receives {}", headL, request);
            // Request types other than these two are ignored.
            switch (request.getRequestNum()) {
                case PrivProtocol.Request.SERVER_PUSHONLY:
                    reqHandlers.handleServerPushOnly((PrivProtocol.ServerPushOnly) request);
                    break;
                case PrivProtocol.Request.CLIENT_ACTIVATE_REPLY:
                    reqHandlers.handleClientActivateReply((PrivProtocol.ClientActivateReply) request);
                    break;
            }
        }
    }

    /**
     * Never blocks here; the Android subclass overrides it to wait on a network latch.
     */
    boolean waitForNetworkAvailable() {
        return true;
    }

    private int retrialDelay = 0;
    boolean waitForBackOff() {
        if (lastSyncResult != OnSync.OK) {
            try {
                Thread.sleep(retrialDelay);
                log.info("{}realtimeSync back-off {} ms", headL, retrialDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Doubles up to the configured maximum; say the initial delay is 100 and the maximum
            // 800: successive failures sleep 0, 100, 200, 400, 800, 800 ms.
            retrialDelay = Math.min(retrialDelay == 0 ? Config.Kaleido.getInitialRetrialDelay() : retrialDelay*2, Config.Kaleido.getMaxRetrialDelay());
            return false;
        }
        return true;
    }

    /**
     * Both are no-ops; the connection is driven by the keep-connect flag set in setOnline,
     * setOffline and dispose.
     */
    @Override
    void activatePush() {}

    @Override
    void inactivatePush() {}
}
