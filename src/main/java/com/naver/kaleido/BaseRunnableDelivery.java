package com.naver.kaleido;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Base of each data type's RunnableDelivery, which builds the callbacks of its remote operation
 * handler. The handler is private so that the subclasses' super(opHandler) names the outer field.
 */
class BaseRunnableDelivery {
    private final OperationHandler handler;
    final Queue<Object> parameters = new LinkedList<>();

    BaseRunnableDelivery(OperationHandler handler) {
        this.handler = handler;
    }

    /**
     * True when there is no handler, so no callback is built.
     */
    boolean off() {
        return handler == null;
    }
}
