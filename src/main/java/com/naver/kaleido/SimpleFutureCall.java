package com.naver.kaleido;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A result known at once, handed out as a completed future.
 */
class SimpleFutureCall<T> {
    private final T value;

    SimpleFutureCall(T value) {
        this.value = value;
    }

    /**
     * A non-null handler also gets the value, on the shared executor.
     */
    Future<T> getFuture(BasicHandler<T> handler) {
        if (handler != null) {
            doHandler(handler, value);
        }
        return CompletableFuture.completedFuture(value);
    }

    static <T> void doHandler(final BasicHandler<T> handler, final T result) {
        FixedExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                handler.handle(result);
            }
        });
    }
}
