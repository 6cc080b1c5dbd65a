package com.naver.kaleido;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disconnects a realtime agent CLOSE_DELAY (10,000 ms) after scheduling. Calling stop() within
 * that window keeps the connection.
 */
class BackgroundConnectionCloseScheduler {
    private static final int CLOSE_DELAY = 10 * 1000; // 10secs
    
    static final Logger log = LoggerFactory.getLogger(BackgroundConnectionCloseScheduler.class);
    
    private ScheduledExecutorService closingConnectionScheduler = Executors.newSingleThreadScheduledExecutor();
    private SyncAgentRealtimeAndroid syncAgent;
    private Future future;
    
    /**
     * True from schedule() until the task disconnects or stop() clears it.
     */
    public synchronized boolean isRunning() {
        return future != null;
    }
    
    public BackgroundConnectionCloseScheduler(SyncAgentRealtimeAndroid syncAgent) {
        this.syncAgent = syncAgent;
    }

    public synchronized void schedule() {
        future = closingConnectionScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // cancel(true) interrupts only a task that is already running. A task cancelled
                // before it starts never runs. The lock keeps stop() and a newer schedule() from
                // running between the check and the clearing of future, so only this task's
                // future is cleared.
                synchronized (BackgroundConnectionCloseScheduler.this) {
                    if (Thread.interrupted()) {
                        log.info("Connection close scheduler was once reserved but canceled");
                    } else {
                        log.info("Connection closed. because application goes into the background");
                        syncAgent.disconnect();
                        future = null;
                    }
                }
            }
        }, CLOSE_DELAY, TimeUnit.MILLISECONDS);
    }
    
    public synchronized void stop() {
        if (future != null) {
            future.cancel(true);
            future = null;
        }
    }
}
