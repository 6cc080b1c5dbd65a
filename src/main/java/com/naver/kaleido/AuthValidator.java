package com.naver.kaleido;

class AuthValidator {
    /**
     * A client accepts only an authentication of its own owner type.
     */
    static boolean checkAuthType(UserType ownerType, Authentication auth) {
        return auth != null && auth.getOwnerType() == ownerType;
    }
}
