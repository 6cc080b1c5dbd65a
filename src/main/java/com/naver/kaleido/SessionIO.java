/*
 * Keeps a socket.io push connection for the client and hands pushed payloads to the listener. A
 * connect attempt first asks the REST endpoint for an access URL and webhook id. It then builds a
 * websocket-only socket, registers listeners and waits on a latch that the connect event releases.
 * Disconnect, error and failing webhook events all close through handleClosingSocket, whose
 * tryLock lets one closer run while others return. Connect and close share the object's monitor,
 * so a close cannot run while a socket is being built and connected.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

class SessionIO extends PushService {
    private static final String CHANNEL = "nchat:channel";
    private static final String SEND_EVENT = "send";
    private static final String PUSH_EVENT = "push";
    private static final String WEBHOOK_RESPONSE = "nchat:webhook:response";
    /**
     * Opens a one-second window at each connect in which an error puts retrialDelay back to its
     * value at connect time.
     */
    private BackOff backOff = new BackOff();
    private Socket socket;
    /**
     * Replaced on each connect attempt before socket.connect, so onConnectListener releases the
     * wait of the attempt that created it.
     */
    private CountDownLatch latch;
    /**
     * Set by getAccessUrl; webhook responses carrying any other id are ignored.
     */
    private String webHookId;
    /**
     * Held only through tryLock, so a close requested while another is running returns at once
     * instead of waiting or closing twice.
     */
    private ReentrantLock closingLock = new ReentrantLock();

    protected SessionIO(PrivAuthentication authentication) {
        super(authentication);
    }

    /**
     * Failures of getAccessUrl, such as its IllegalStateException, surface from the future's get
     * as an ExecutionException, not from this call.
     */
    @Override
    Future<?> getConnectFuture() throws IOException {
        // Each call submits to a new single-thread executor, shut down once the task is in, so its
        // thread ends with it. The future completes when the connect event arrives or when the
        // configured timeout elapses, whichever comes first; a timeout raises nothing.
        ExecutorService connector = Executors.newSingleThreadExecutor();
        Future<?> connectFuture = connector.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Shares the monitor with the synchronized closeSocket, so a close cannot clear
                // socket between building it and calling connect.
                synchronized (SessionIO.this) {
                    String accessUrl = getAccessUrl();
                    socket = IO.socket(accessUrl, new IO.Options() {{
                        forceNew = false;
                        reconnection = false;
                        timeout = 2000;
                        transports = new String[]{"websocket"};
                        secure = true;

                        webSocketFactory = new OkHttpClient().newBuilder()
                                .connectTimeout(Config.Kaleido.getTimeout(), TimeUnit.MILLISECONDS)
                                .readTimeout(Config.Kaleido.getTimeout(), TimeUnit.MILLISECONDS)
                                .build();
                    }});

                    // Listeners go on before connect so the connect event cannot fire before
                    // onConnectListener is attached.
                    addListeners();

                    latch = new CountDownLatch(1);
                    socket.connect();
                }
                // Waiting outside the synchronized block leaves the monitor free, so an error
                // event can close the socket during the wait; the latch then just times out.
                latch.await(Config.Kaleido.getTimeout(), TimeUnit.MILLISECONDS);
                return null;
            }
        });
        connector.shutdown();
        return connectFuture;
    }

    @Override
    void close() {
        handleClosingSocket();
    }

    @Override
    void processConnectResult(Object result) {

    }

    @Override
    public void send(byte[] dat) {
    }

    /**
     * Posts the URL request for this client with a 3000 ms timeout. It throws
     * IllegalStateException on no result, a non-OK transport code or a non-OK reply code. The auth
     * token becomes a query parameter, so url U and auth A give U?auth=A.
     */
    private String getAccessUrl() {
        RequestSendResult res = RestfulHttpRequest.post(new PrivProtocol.SessionIOUrlRequest(cid.getNum()), authentication, 3000);
        if (res == null) {
            throw new IllegalStateException("Failed to get Session IO access url");
        }

        if (res.code != OnSync.OK) {
            throw new IllegalStateException("Failed to get Session IO access url. Code : " + res.code.getMessage());
        }

        PrivProtocol.SessionIOUrlReply reply = (PrivProtocol.SessionIOUrlReply) res.reply;
        if (reply.getCode() != PrivProtocol.SessionIOUrlReply.CODES.OK) {
            throw new IllegalStateException("Failed to get Session IO access url");
        }

        // Stored before the socket exists, so webhook responses are matched against the id from
        // this same request.
        webHookId = reply.getWebHookId();
        return String.format("%s?auth=%s", reply.getUrl(), reply.getAuth());
    }

    /**
     * Error, connect-error and connect-timeout share one listener, so each of them reverts the
     * back-off and closes the socket.
     */
    private void addListeners() {
        socket.on(Socket.EVENT_CONNECT, onConnectListener);
        socket.on(CHANNEL, onChannelListener);
        socket.on(SEND_EVENT, onSendListener);
        socket.on(Socket.EVENT_DISCONNECT, onDisconnectListener);
        socket.on(Socket.EVENT_ERROR, onErrorListener);
        socket.on(Socket.EVENT_CONNECT_ERROR, onErrorListener);
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, onErrorListener);
        socket.on(PUSH_EVENT, onPushListener);
        socket.on(WEBHOOK_RESPONSE, onWebHookResponseListener);
    }

    private void handleClosingSocket(){
        if (!closingLock.tryLock()) {
            log.trace("{}" + "Socket is already handled for closing.", headL);
            return;
        }
        try{
            closeSocket();
        }finally {
            closingLock.unlock();
        }
    }

    /**
     * A null socket means it is already closed, so repeated calls do nothing. The connect,
     * disconnect, error and push listeners are detached before close, so events the close triggers
     * do not reach handleClosingSocket again.
     */
    private synchronized void closeSocket() {
        if (socket == null) {
            return;
        }
        socket.off(Socket.EVENT_CONNECT, onConnectListener);
        socket.off(CHANNEL, onChannelListener);
        socket.off(SEND_EVENT, onSendListener);
        socket.off(Socket.EVENT_DISCONNECT, onDisconnectListener);
        socket.off(Socket.EVENT_ERROR, onErrorListener);
        socket.off(Socket.EVENT_CONNECT_ERROR, onErrorListener);
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, onErrorListener);
        socket.off(PUSH_EVENT, onPushListener);

        socket.close();
        socket = null;

        // The pause runs while this thread holds both the monitor and closingLock, so a new
        // connect task and other closers wait until setConnected(false) has run.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        setConnected(false);
    }

    /**
     * Opens the back-off window first, then releases the connect task waiting on the latch.
     */
    private Emitter.Listener onConnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            log.trace("{}" + "onConnect", headL);
            backOff.startAwaitingConnectionSuccess();
            latch.countDown();
        }
    };

    private Emitter.Listener onChannelListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String message = (String) args[0];
            log.trace("{}" + "onEvent : {}", headL, message);
        }
    };

    private Emitter.Listener onSendListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String message = (String) args[0];
            // Nothing to do with the response.
        }
    };

    private Emitter.Listener onDisconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            log.trace("{}" + "onDisconnect", headL);
            handleClosingSocket();
        }
    };

    private Emitter.Listener onErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            log.error("{}" + "onError : {}", headL, args[0].toString());
            backOff.revertBackOff();
            handleClosingSocket();
        }
    };

    /**
     * Expects a JSONObject whose DATA field holds base64 text; the decoded bytes go to
     * listener.receive. A missing DATA field throws JSONException, which is logged, and the push
     * is dropped.
     */
    private Emitter.Listener onPushListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject message = (JSONObject) args[0];
            log.trace("{}" + "onPush : ", headL, message);
            try {
                String data = message.getString("DATA"); //Uppercase is correct.
                listener.receive(PrivProtocol.ServerPushOnly.decodeBase64(data));
            } catch (JSONException e) {
                log.error("Failed to parse Push event : {}", message.toString());
            }
        }
    };

    /**
     * Closes only when the id matches webHookId, the event is session.connected and the status is
     * not 200. For example, status 500 closes, while 200 or another event leaves the socket open.
     * Bad JSON or a missing field ends in the catch and is only logged.
     */
    private Emitter.Listener onWebHookResponseListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JsonParser parser = new JsonParser();

                JsonObject message = parser.parse((String) args[0]).getAsJsonObject();
                String webhookId = message.get("webhookId").getAsString();
                String event = message.get("event").getAsString();
                int statusCode = message.get("statusCode").getAsInt();

                log.trace("{}" + "onWebHookResponse : {}", headL, message);
                if (!webHookId.equals(webhookId)) {
                    return;
                }

                if (!event.equals("session.connected")) {
                    return;
                }

                if (statusCode != 200) {
                    log.error("{}" + "Server did not correctly response on WebHook connected event. webHookId : {}. code {}", headL, webhookId, statusCode);
                    handleClosingSocket();
                }
            }catch( Exception ex ) {
                log.error("{}" + "Failed to parse WebHook Response. {}", headL, args[0]);
            }
        }
    };

    /**
     * Both methods synchronize on this object. A connect saves retrialDelay and starts a task that
     * sleeps one second, then clears executorService. While it is set, later starts are ignored
     * and revertBackOff restores the saved delay.
     */
    private class BackOff {
        private ExecutorService executorService;
        private int delayBeforeResetting;

        public synchronized void startAwaitingConnectionSuccess() {
            if (this.executorService != null) {
                return;
            }

            this.delayBeforeResetting = retrialDelay;
            this.executorService = Executors.newSingleThreadExecutor();
            this.executorService.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // keep the back-off delay revertible for a short time after connecting
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    synchronized (BackOff.this) {
                        executorService = null;
                    }
                }
            });
            // The one task is in, so the thread ends with it; revertBackOff may still shut it down.
            this.executorService.shutdown();
        }

        /**
         * Clears executorService after restoring, so a second error in the same window changes
         * nothing.
         */
        public synchronized void revertBackOff() {
            if (this.executorService != null) {
                log.debug("{}" + "requests reverting back-off delay from {} to {}", headL, retrialDelay,
                        this.delayBeforeResetting);
                retrialDelay = this.delayBeforeResetting;
                this.executorService.shutdown();
                this.executorService = null;
            }
        }
    }
}
