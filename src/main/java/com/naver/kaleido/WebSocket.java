/*
 * Holds failure handling shared by the platform WebSocket subclasses: it maps the HTTP status of a
 * failed upgrade to an authentication callback and to the push service's connection state.
 */
package com.naver.kaleido;

abstract class WebSocket extends PushService {

    protected WebSocket(PrivAuthentication ai) {
        super(ai);
    }

    protected void handleAuthenticationFailure(int statusCode) {
        // For a rejected token or service key, the callback runs first; then authentication is
        // cleared and keep-connect is turned off. The null checks cover a call made after an
        // earlier failure has already cleared it.
        switch (statusCode) {
            case PrivProtocol.HTTP_CODES.ERR_INVALID_AUTHENTICATION:
                log.info("{}Authentication fail: invalid access token", headL);
                if (authentication != null) {
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN);
                }
                setAuthentication(null);
                setKeepConnect(false);
                break;
            case PrivProtocol.HTTP_CODES.ERR_INVALID_SERVICE_ID_OR_KEY:
                log.info("{}Authentication fail: invalid service id or key.", headL);
                if (authentication != null) {
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY);
                }
                setAuthentication(null);
                setKeepConnect(false);
                break;
            // Internal server errors and unknown statuses only log, leaving authentication and
            // keep-connect unchanged.
            case PrivProtocol.HTTP_CODES.ERR_INTERNAL_SERVER:
                log.info("{}Authentication fail: internal server errors.", headL);
                break;
            default:
                log.info("{}WebSocket upgrade error occurs. (status:{})", headL, statusCode);
                break;
        }
    }
}
