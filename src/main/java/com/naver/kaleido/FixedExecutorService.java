package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool of Config.Kaleido MaxExecutors threads that runs handlers, requests and syncs.
 * Its threads are daemons, so a plain Java host can exit.
 */
final class FixedExecutorService {
    private static final ExecutorService executor =
            Executors.newFixedThreadPool(Config.Kaleido.getMaxExecutors(), new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "kaleido-executor-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private FixedExecutorService() {
    }

    static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    static <T> Future<T> submit(Callable<T> callable) {
        return executor.submit(callable);
    }
}
