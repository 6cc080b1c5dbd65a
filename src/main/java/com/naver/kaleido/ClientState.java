package com.naver.kaleido;

/**
 * Whether a client is connected; the code is stored in the client row.
 */
enum ClientState {
    OFFLINE(0),
    ONLINE(1);

    private final int code;

    ClientState(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
