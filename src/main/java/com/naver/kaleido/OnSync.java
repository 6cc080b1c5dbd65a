/*
 * Lists sync outcomes, each with a fixed English message; only OK passes isOk.
 */
package com.naver.kaleido;

/**
 * The result of a sync with the server.
 */
public enum OnSync {
    OK("Synchronized successfully."),
    ERR_INVALID_PARAMETER("The request or the authentication is invalid."),
    ERR_AUTHENTICATION("The authentication is refused."),
    ERR_CLIENT_CORRUPTED("The client is not known to the server."),
    ERR_NETWORK_UNREACHABLE("The server is unreachable."),
    ERR_SYNCAGENT_UNAVAILABLE("The sync agent is not online."),
    ERR_UNKNOWN("Failed to sync due to an unknown error.");

    private final String message;

    /**
     * The message is bound per constant, so it carries no details of the actual failure.
     */
    OnSync(String message) {
        this.message = message;
    }

    public boolean isOk() {
        return this == OK;
    }

    public String getMessage() {
        return message;
    }
}
