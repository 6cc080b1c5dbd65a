package com.naver.kaleido;

/**
 * A reply of the server, null when none was decoded, with the code of the exchange.
 */
class RequestSendResult {
    final PrivProtocol.Request reply;
    final OnSync code;

    RequestSendResult(PrivProtocol.Request reply, OnSync code) {
        this.reply = reply;
        this.code = code;
    }
}
