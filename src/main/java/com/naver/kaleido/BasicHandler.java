package com.naver.kaleido;

/**
 * Receives the result of an asynchronous call.
 */
public interface BasicHandler<R> {
    void handle(R result);
}
