package com.naver.kaleido;

/**
 * The result of a user query: a code, and the user when it is OK.
 */
public class UserQueryResult {
    public enum Code {
        OK,
        ERR_INVALID_PARAMETER,
        ERR_NETWORK_UNREACHABLE,
        ERR_UNKNOWN,
        ERR_USER_NOT_FOUND,
        ERR_UNAUTHORIZED,
        ERR_UNKNOWN_STATUS_CODE,
        ERR_INVALID_RESPONSE
    }

    private final Code code;
    private final KaleidoUser user;

    UserQueryResult(Code code) {
        this(code, null);
    }

    UserQueryResult(Code code, KaleidoUser user) {
        this.code = code;
        this.user = user;
    }

    public Code getCode() {
        return code;
    }

    public KaleidoUser getUser() {
        return user;
    }
}
