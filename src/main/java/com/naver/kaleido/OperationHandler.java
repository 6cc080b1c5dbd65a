package com.naver.kaleido;

/**
 * Marker of the handlers of remote operations; each data type nests its own OperationHandler.
 */
public interface OperationHandler {
}
