package com.naver.kaleido;

/**
 * What a sync agent hands the server's replies and pushes to.
 */
interface RequestHandlers {
    void handleServerPushOnly(PrivProtocol.ServerPushOnly reply);

    void handleClientPushPullReply(PrivProtocol.ClientPushPullReply reply);

    void handleClientActivateReply(PrivProtocol.ClientActivateReply reply);
}
