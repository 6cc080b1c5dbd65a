/*
 * Extends the realtime agent with reactions to the app's lifecycle and to the network. Going to
 * the background schedules a delayed connection close, and coming back to the foreground cancels
 * it, reconnects and syncs. When the network drops, connections are closed and a latch is closed;
 * the push-pull loop waits on that latch before each round until a network-available event opens
 * it. The listener callbacks are serialized on lock, and none of them acts unless the agent is
 * online.
 */
package com.naver.kaleido;

import java.util.concurrent.CountDownLatch;

class SyncAgentRealtimeAndroid extends SyncAgentRealtime implements ApplicationStateChangeListener, NetworkStateChangeListener {
    protected final Object lock = new Object();
    protected boolean isForeground = true;
    /**
     * Started when the app goes to the background, and stopped on returning to the foreground or
     * on network loss.
     */
    protected BackgroundConnectionCloseScheduler closeScheduler = new BackgroundConnectionCloseScheduler(this);

    public SyncAgentRealtimeAndroid(BasicHandler<OnSync> handler, boolean isWebSocket) {
        super(handler, isWebSocket);
        // The latch is created closed with a count of 1; opening it here lets the loop run until
        // the network is reported unavailable.
        unblockLatch();
    }

    public SyncAgentRealtimeAndroid() {
        this(null, true);
    }

    public SyncAgentRealtimeAndroid(boolean isWebSocket) {
        this(null, isWebSocket);
    }

    @Override
    public void onForeground() {
        synchronized (lock) {
            isForeground = true;
            if (!isOnline()) {
                log.info("||| Application comes up to the foreground but client is not online");
                return;
            }

            pushService.setKeepConnect(true);
            sync(null);

            if (closeScheduler.isRunning()) {
                closeScheduler.stop();
            }
        }
    }

    void disconnect() {
        pushService.setKeepConnect(false);
    }

    @Override
    public void onBackground() {
        synchronized (lock) {
            isForeground = false;
            if (!isOnline()) {
                log.info("Application goes into the background but client is not online");
                return;
            }

            if (!closeScheduler.isRunning()) {
                closeScheduler.schedule();
            }
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkState state) {
        // Index 3 skips getStackTrace, this method and its direct caller, so the log names the
        // frame one step further up.
        log.info("Called onNetworkStateChanged by {}", Thread.currentThread().getStackTrace()[3].toString());
        synchronized (lock) {
            if (!isOnline()) {
                log.info("||| Got network state change notification but session is not active");
                return;
            }

            // A null state counts as unavailable.
            if (state != null && state.available()) {
                handleNetworkAvailable();
            }
            else {
                handleNetworkUnavailable();
            }
        }
    }

    // Opens the latch in any case; reconnects and syncs only while in the foreground, and
    // onForeground does both later.
    protected void handleNetworkAvailable() {
        unblockLatch();
        if (!isForeground) {
            return;
        }

        pushService.setKeepConnect(true);
        sync(null);
    }

    protected void handleNetworkUnavailable() {
        if (closeScheduler.isRunning()) {
            log.info("||| Stop ConnectionCloseTask");
            closeScheduler.stop();
        }
        pushService.setKeepConnect(false);
        // A CountDownLatch can't be reset once it reaches zero, so a fresh closed latch replaces
        // it; later waitForNetworkAvailable calls block until unblockLatch.
        blockLatch();
        closeConnections();
    }

    /**
     * Volatile so the loop thread sees the latch that blockLatch swaps in.
     */
    private volatile CountDownLatch netStateLatch = new CountDownLatch(1);

    synchronized void blockLatch() {
        netStateLatch = new CountDownLatch(1);
    }

    synchronized void unblockLatch() {
        // Counting down a latch that is already open does nothing, so repeated calls do no harm.
        netStateLatch.countDown();
    }

    @Override
    boolean waitForNetworkAvailable() {
        try {
            // The wait is the gate; it ends early on interrupt, and the method always returns
            // true.
            netStateLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }
}
