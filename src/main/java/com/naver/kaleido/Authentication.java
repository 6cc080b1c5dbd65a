package com.naver.kaleido;

import javax.annotation.Nonnull;

/**
 * Who a client acts for: the owner type, the service id of the API gateway, and the user id and
 * access token sent with each request (both null for an anonymous owner). An optional handler
 * hears when the server refuses them.
 */
public class Authentication {
    private final UserType ownerType;
    private final String serviceId;
    private final String userId;
    private final String accessToken;
    private final BasicHandler<OnAuthFail> authFailHandler;

    public Authentication(@Nonnull UserType ownerType, String serviceId, String userId, String accessToken) {
        this(ownerType, serviceId, userId, accessToken, null);
    }

    public Authentication(@Nonnull UserType ownerType, String serviceId, String userId, String accessToken,
            BasicHandler<OnAuthFail> authFailHandler) {
        if (ownerType == null) {
            throw new KaleidoRuntimeException("the owner type is null.");
        }
        this.ownerType = ownerType;
        this.serviceId = serviceId;
        this.userId = userId;
        this.accessToken = accessToken;
        this.authFailHandler = authFailHandler;
    }

    public UserType getOwnerType() {
        return ownerType;
    }

    String getServiceId() {
        return serviceId;
    }

    String getUserId() {
        return userId;
    }

    String getAccessToken() {
        return accessToken;
    }

    BasicHandler<OnAuthFail> getAuthFailHandler() {
        return authFailHandler;
    }
}
