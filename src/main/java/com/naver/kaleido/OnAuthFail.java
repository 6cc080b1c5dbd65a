package com.naver.kaleido;

/**
 * An authentication the server refused, given to the handler of the Authentication.
 */
public class OnAuthFail {
    public enum Code {
        ERR_NO_AUTHORIZATION,
        ERR_INVALID_ACCESS_TOKEN,
        ERR_INVALID_SERVICE_ID_OR_KEY
    }

    private final KaleidoClient client;
    private final Code code;

    OnAuthFail(KaleidoClient client, Code code) {
        this.client = client;
        this.code = code;
    }

    /**
     * The client that used the authentication, or null before it was given to a client.
     */
    public KaleidoClient getClient() {
        return client;
    }

    public Code getCode() {
        return code;
    }
}
