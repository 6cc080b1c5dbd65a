/*
 * Sends one protocol request as an HTTP POST with a body of type application/kaleido, and turns
 * the outcome into a RequestSendResult holding an OnSync code. Authentication failures also notify
 * the authentication's callback.
 */
package com.naver.kaleido;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestfulHttpRequest extends KaleidoHttpRequest {
    static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    public static RequestSendResult post(PrivProtocol.Request request, PrivAuthentication authentication, long timeout)
    {
        // Invalid input is reported without sending anything.
        if (!validate(request, authentication)) {
            return new RequestSendResult(null, OnSync.ERR_INVALID_PARAMETER);
        }

        try {
            OkHttpWrapper.Response response = OkHttpWrapper.post(makeUrl(request, authentication), makeHeaders(authentication), "application/kaleido", request.toBytes(), timeout);
            if(response == null) {
                // A null response from the wrapper is reported as an invalid parameter, not as a
                // network error.
                return new RequestSendResult(null, OnSync.ERR_INVALID_PARAMETER);
            }
            // 401 triggers an invalid-token callback and 403 a no-authorization callback; both,
            // like the service id/key code, give the caller ERR_AUTHENTICATION.
            switch(response.getCode()) {
                case HttpURLConnection.HTTP_OK:
                    return translateResponse(response);
                case HttpURLConnection.HTTP_FORBIDDEN:
                    authentication.callback(OnAuthFail.Code.ERR_NO_AUTHORIZATION);
                    return new RequestSendResult(null, OnSync.ERR_AUTHENTICATION);
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN);
                    return new RequestSendResult(null, OnSync.ERR_AUTHENTICATION);
                case HttpURLConnection.HTTP_NOT_FOUND:
                    return new RequestSendResult(null, OnSync.ERR_CLIENT_CORRUPTED);
                case PrivProtocol.HTTP_CODES.ERR_INVALID_SERVICE_ID_OR_KEY:
                    authentication.callback(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY);
                    return new RequestSendResult(null, OnSync.ERR_AUTHENTICATION);
                default:
                    // Any other status is logged with its body decoded as UTF-8.
                    logger.error(headL(request.getClientNum()) + "[ERROR] HTTP response's status code is {} {}", response.getCode(), new String(response.getBody(), Config.UTF_8));
                    return new RequestSendResult(null, OnSync.ERR_UNKNOWN);
            }
        } catch(SocketTimeoutException | ConnectException | UnknownHostException e) {
            // Timeouts, refused connections and unresolved hosts count as an unreachable network
            // and are logged at info level, not error.
            logger.info(headL(request.getClientNum()) + "[ERROR] HTTP request fails due to {}", e.getMessage());
            return new RequestSendResult(null, OnSync.ERR_NETWORK_UNREACHABLE);
        } catch(Exception e) {
            // This catch must stay after the network one; it logs the stack trace and reports
            // ERR_UNKNOWN.
            logger.error(headL(request.getClientNum()) + "[ERROR] HTTP request fails due to {}", e.getMessage(), e);
            return new RequestSendResult(null, OnSync.ERR_UNKNOWN);
        }
    }
}
