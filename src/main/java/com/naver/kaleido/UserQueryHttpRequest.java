/*
 * Posts a user-query protocol request over HTTP and turns the outcome into a UserQueryResult code
 * instead of throwing. The steps run in order: validate the input, send it, map the HTTP status,
 * then decode the protocol reply into a KaleidoUser. For the two authentication failure statuses,
 * the authentication object's callback is notified before the result is returned.
 */
package com.naver.kaleido;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

class UserQueryHttpRequest extends KaleidoHttpRequest {
    public static UserQueryResult post(PrivProtocol.Request request, PrivAuthentication ai, long readTimeout) {
        // Invalid input is rejected before any network call is made, so nothing is sent.
        if (!validate(request, ai)) {
            return new UserQueryResult(UserQueryResult.Code.ERR_INVALID_PARAMETER);
        }

        OkHttpWrapper.Response response;
        try {
            // Send HTTP request
            response = OkHttpWrapper.post(makeUrl(request, ai), ai.getHeaders(),
                    "application/kaleido", request.toBytes(), readTimeout);

            // A null response gets the same code as failed validation, not a network error.
            if (response == null) {
                return new UserQueryResult(UserQueryResult.Code.ERR_INVALID_PARAMETER);
            }
        } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
            // Timeouts, refused connections and unresolved hosts map to ERR_NETWORK_UNREACHABLE;
            // any other exception falls through to ERR_UNKNOWN below.
            logger.error(headL(request.getClientNum()) + "[ERROR] HTTP request fails due to {}", e.getMessage(), e);
            return new UserQueryResult(UserQueryResult.Code.ERR_NETWORK_UNREACHABLE);
        } catch (Exception e) {
            logger.error(headL(request.getClientNum()) + "[ERROR] HTTP request fails due to {}", e.getMessage(), e);
            return new UserQueryResult(UserQueryResult.Code.ERR_UNKNOWN);
        }

        // Parse HTTP response
        switch (response.getCode()) {
            // Only OK continues to reply decoding; every other status returns from inside this
            // switch.
            case PrivProtocol.HTTP_CODES.OK:
                break;
            case PrivProtocol.HTTP_CODES.ERR_USER_NOT_FOUND:
                logger.info(headL(request.getClientNum()) + "user not found.");
                return new UserQueryResult(UserQueryResult.Code.ERR_USER_NOT_FOUND);
            // Both authentication statuses give the caller ERR_UNAUTHORIZED, but the callback code
            // tells the listener which credential was rejected.
            case PrivProtocol.HTTP_CODES.ERR_INVALID_AUTHENTICATION:
                logger.info(headL(request.getClientNum()) + "authentication failed. {} {}",
                        response.getCode(), response.getBody());
                ai.callback(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN);
                return new UserQueryResult(UserQueryResult.Code.ERR_UNAUTHORIZED);
            case PrivProtocol.HTTP_CODES.ERR_INVALID_SERVICE_ID_OR_KEY:
                logger.info(headL(request.getClientNum()) + "authentication failed. {} {}",
                        response.getCode(), response.getBody());
                ai.callback(OnAuthFail.Code.ERR_INVALID_SERVICE_ID_OR_KEY);
                return new UserQueryResult(UserQueryResult.Code.ERR_UNAUTHORIZED);
            default:
                logger.error(headL(request.getClientNum()) + "[ERROR] HTTP response's status code is {} {}",
                        response.getCode(), response.getBody());
                return new UserQueryResult(UserQueryResult.Code.ERR_UNKNOWN_STATUS_CODE);
        }

        // Parse Kaleido response
        try {
            // Any decoding failure ends as ERR_INVALID_RESPONSE, including a reply that is not a
            // ClientUserQueryReply, where the cast below throws.
            RequestSendResult kp = translateResponse(response);
            PrivProtocol.ClientUserQueryReply clientUserQueryReply = (PrivProtocol.ClientUserQueryReply) kp.reply;
            KaleidoUser user = new KaleidoUser(clientUserQueryReply.uid, clientUserQueryReply.userId);
            return new UserQueryResult(UserQueryResult.Code.OK, user);
        } catch (Exception e) {
            logger.error(headL(request.getClientNum()) + "[ERROR] response is invalid.");
            return new UserQueryResult(UserQueryResult.Code.ERR_INVALID_RESPONSE);
        }
    }
}
