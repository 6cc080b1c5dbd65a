/*
 * Holds a client's authentication for one workspace and turns it into request headers. getHeaders
 * builds the user-id and access-token headers from whichever of the two values are set, and
 * setAuthInfoToHeaders copies them onto a WebSocket upgrade request. callback reports a refusal to
 * the handler that the authentication carries. The authentication can be replaced through
 * setAuthentication, and later header builds and getters read the new one. The client reaches the
 * failure event only if setClient was called before the refusal.
 */
package com.naver.kaleido;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The authentication of a client in one workspace, as the requests and push connections send it.
 */
final class PrivAuthentication {
    static final Logger log = LoggerFactory.getLogger(PrivAuthentication.class);

    /**
     * These header names are used for both kinds of transport: getHeaders puts them in the map,
     * and setAuthInfoToHeaders puts that map on the upgrade request.
     */
    static final String USER_ID_HEADER = "X-KALEIDO-user-id";
    static final String ACCESS_TOKEN_HEADER = "X-KALEIDO-access-token";

    /**
     * Not final, because setAuthentication swaps it; every getter and header build reads whichever
     * one is current.
     */
    private Authentication authentication;
    private final String workspaceKey;
    /**
     * Set after creation through setClient; until then callback puts null as the client into
     * OnAuthFail.
     */
    private KaleidoClientImpl client;

    private PrivAuthentication(Authentication authentication, String workspaceKey) {
        this.authentication = authentication;
        this.workspaceKey = workspaceKey;
    }

    static PrivAuthentication create(Authentication authentication, String workspaceKey) {
        return new PrivAuthentication(authentication, workspaceKey);
    }

    Authentication getAuthentication() {
        return authentication;
    }

    void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    void setClient(KaleidoClientImpl client) {
        this.client = client;
    }

    String getWorkspaceKey() {
        return workspaceKey;
    }

    String getApiGwServiceId() {
        return authentication.getServiceId();
    }

    UserType getType() {
        return authentication.getOwnerType();
    }

    /**
     * A new map on every call, since callers add their own headers to it.
     */
    Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // A header is left out when its value is null, so an authentication with only a token
        // sends one header, and one with neither sends none.
        if (authentication.getUserId() != null) {
            headers.put(USER_ID_HEADER, authentication.getUserId());
        }
        if (authentication.getAccessToken() != null) {
            headers.put(ACCESS_TOKEN_HEADER, authentication.getAccessToken());
        }
        return headers;
    }

    void setAuthInfoToHeaders(ClientUpgradeRequest request) {
        // Builds the map again on each call, so the request gets the headers of the authentication
        // current at this moment.
        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * Hands the refusal to the authentication's handler, on the shared executor.
     */
    void callback(OnAuthFail.Code code) {
        log.info("authentication is refused: {}", code);
        BasicHandler<OnAuthFail> handler = authentication.getAuthFailHandler();
        // With no handler, the refusal is only logged.
        if (handler != null) {
            SimpleFutureCall.doHandler(handler, new OnAuthFail(client, code));
        }
    }
}
