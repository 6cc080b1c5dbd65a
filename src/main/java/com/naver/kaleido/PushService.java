/*
 * Keeps a push connection to the server alive in the background. When the connection should be
 * kept and is down, tryConnect schedules run on a shared single-thread executor, and connect waits
 * for the platform's connect future. A failure schedules another attempt, with a delay that
 * doubles up to a cap. The connecting flag, claimed by compareAndSet and cleared when an attempt
 * ends or is cancelled, keeps at most one attempt pending. Turning keepConnect off closes a live
 * connection or cancels a pending attempt, and subclasses supply the connect future, result
 * handling, close and send.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class has common push services that are implemented in each platform.
 */
abstract class PushService implements Runnable {
    private static final int DEFAULT_IDLE_TIMEOUT = 60 * 60 * 1000;
    protected static final Logger log = LoggerFactory.getLogger(PushService.class);
    /**
     * Static, so every PushService instance shares this one thread and their connect attempts run
     * one after another.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    protected PrivAuthentication authentication;
    protected ClientId cid;

    protected PushServiceListener listener;

    protected AtomicBoolean connecting;
    private ScheduledFuture future;
    protected volatile int retrialDelay = 0;

    protected volatile boolean connected = false;
    private boolean keepConnect = false;
    private int idleTimeout = DEFAULT_IDLE_TIMEOUT;
    protected LogUtils.LogHeader headL;

    protected PushService(PrivAuthentication authentication) {
        this.authentication = authentication;
        this.connecting = new AtomicBoolean(false);
        // cid is still null at this point; setClientId rebuilds the log header once the client id
        // is known.
        this.headL = new LogUtils.LogHeader(this.cid);
    }

    /**
     * This replaces a old authentication with new one specified as parameter.
     */
    public void setAuthentication(PrivAuthentication authentication) {
        this.authentication = authentication;
    }

    void setClientId(ClientId cid) {
        this.cid = cid;
        this.headL = new LogUtils.LogHeader(this.cid);
    }

    public void setListener(PushServiceListener listener) {
        this.listener = listener;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /**
     * This method checks whether the connection should be kept.
     */
    public boolean isKeepConnect() {
        return keepConnect;
    }

    void setKeepConnect(boolean keepConnect) {
        this.keepConnect = keepConnect;
        // Resetting the delay makes the first attempt after a change run at once instead of after
        // the last backed-off delay.
        this.retrialDelay = 0;
        tryConnect();
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(final boolean connected) {
        this.connected = connected;
        tryConnect();
    }


    /**
     * It connects to server and tries again on failure.
     */
    void connect() {
        try {
            Future<?> connectFuture = getConnectFuture();
            // Waits at most Config.Kaleido.getTimeout() milliseconds; an expired wait raises
            // TimeoutException and goes to the retry path below.
            Object result = connectFuture.get(Config.Kaleido.getTimeout() ,
                    TimeUnit.MILLISECONDS);
            processConnectResult(result);
            this.connected = true;
            this.retrialDelay = 0;
            log.info("{}Connection has succeeded", headL);
            return;
        } catch (Exception e) {
            onConnectException(e);
        } finally {
            // connecting must be false before tryConnect runs, otherwise its compareAndSet fails
            // and no retry is scheduled; the success path's return also passes through here.
            this.connecting.set(false);
        }
        tryConnect();
    }

    /**
     * Only logs; exceptions of other types, such as unchecked ones, are dropped without a log
     * line.
     */
    protected void onConnectException(Exception e) {
        if (e instanceof InterruptedException) {
            log.error("{}Connection is interrupted: {}", headL, e.getLocalizedMessage());
        } else if (e instanceof ExecutionException) {
            log.error("{}Connection has failed: {}", headL, e.toString());
        } else if (e instanceof TimeoutException) {
            log.error("{}Connection timeout", headL);
        } else if (e instanceof IOException) {
            log.error("{}Unexpected exception: {}", headL, e.toString());
        }
    }

    abstract Future<?> getConnectFuture() throws IOException;

    abstract void processConnectResult(Object result);

    abstract void close();

    /**
     * This actually sends a request to server.
     */
    abstract public void send(byte[] msgBytes);


    /**
     * This makes headers required for requests.
     */
    Map<String, List<String>> getHeaders() {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("X-KALEIDO-auth-type", Collections.singletonList(authentication.getType().name()));
        headers.put("X-KALEIDO-apigw-partner", Collections.singletonList(Config.Kaleido.getApiGwConsumerId()));
        // Client headers are sent only once setClientId has run; before that, only the auth type
        // and partner id go out.
        if(this.cid != null) {
            headers.put("X-KALEIDO-cuid", Collections.singletonList(cid.getCuid().toString()));
            headers.put("X-KALEIDO-client-num", Collections.singletonList("" + cid.getNum()));
            headers.put("X-KALEIDO-client-owner", Collections.singletonList((cid.getOwner().toString())));
        }

        return headers;
    }


    synchronized void tryConnect() {
        log.info("{}tryConnect: {} {} {}", headL, keepConnect, connected, connecting.get());

        if (keepConnect) {
            // compareAndSet tests and claims the connecting flag in one step, so a second caller
            // while an attempt is pending schedules nothing.
            if (!connected && authentication != null && connecting.compareAndSet(false, true)) {
                log.info("{}reserves a connect retrial after {} msec", headL, retrialDelay);
                try {
                    future = executor.schedule(this, retrialDelay, TimeUnit.MILLISECONDS);
                } catch (Throwable e) {
                    log.error("{}retry connection because of an error : {}", headL, e.getMessage());
                    tryConnect();
                } finally {
                    // Runs whether or not scheduling succeeded: 0 becomes the initial delay and
                    // later values double, capped at the maximum; with an initial delay of 500 and
                    // a cap of 4000, the attempts wait 0, 500, 1000, 2000, 4000, 4000.
                    retrialDelay = Math.min(
                            (retrialDelay == 0 ? Config.Kaleido.getInitialRetrialDelay() : retrialDelay * 2),
                            Config.Kaleido.getMaxRetrialDelay());
                }
            }
        }
        else {
            if (connected)
                this.close();
            else {
                if (future != null &&!future.isDone() && !future.isCancelled()) {
                    // cancel(true) may interrupt an attempt that is already running; clearing
                    // connecting lets a later setKeepConnect(true) schedule again.
                    future.cancel(true);
                    future = null;
                    connecting.set(false);
                }
            }
        }
    }

    @Override
    public void run() {
        connect();
    }
}
