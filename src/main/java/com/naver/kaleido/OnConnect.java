/*
 * Carries the client, outcome code and message of a connect attempt; every code but OK counts as
 * an error.
 */
package com.naver.kaleido;

/**
 * The result of connecting a client to the server.
 */
public class OnConnect {
    public enum Code {
        OK,
        ERR_INTERNAL,
        ERR_AUTHENTICATION,
        ERR_DISK_EXCEPTION,
        ERR_INVALID_SYNCAGENT,
        ERR_INVALID_CUID,
        ERR_NOT_MATCHED_CUID,
        ERR_NOT_MATCHED_OWNER
    }

    private final KaleidoClient client;
    private final Code code;
    private final String message;

    OnConnect(KaleidoClient client, Code code, String message) {
        this.client = client;
        this.code = code;
        this.message = message;
    }

    public boolean isError() {
        return code != Code.OK;
    }

    public KaleidoClient getClient() {
        return client;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A missing message prints as null, as in "ERR_INTERNAL: null".
        return code + ": " + message;
    }
}
