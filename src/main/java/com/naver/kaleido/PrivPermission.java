/*
 * Maps the public Permission to the byte code stored in user ACEs, and back. NONE has code 0 and
 * no Permission, so fromPermission(null) matches NONE and getPermission on NONE gives null.
 */
package com.naver.kaleido;

class PrivPermission {
    /**
     * The permission of a user ACE, where NONE records that a permission was removed.
     */
    public enum FullPermission implements KaleidoPermission {
        NONE((byte) 0, null),
        READ((byte) 1, Permission.READ),
        READ_WRITE((byte) 2, Permission.READ_WRITE);

        private final byte code;
        private final Permission permission;

        FullPermission(byte code, Permission permission) {
            this.code = code;
            this.permission = permission;
        }

        public static FullPermission fromCode(byte code) {
            // Codes 0, 1 and 2 are the only valid ones; any other byte throws
            // KaleidoRuntimeException.
            for (FullPermission p : values()) {
                if (p.code == code) {
                    return p;
                }
            }
            throw new KaleidoRuntimeException("There is no FullPermission such that code " + code);
        }

        public static FullPermission fromPermission(Permission permission) {
            for (FullPermission p : values()) {
                // Compares by identity in declaration order, so null stops at NONE, and READ or
                // READ_WRITE stops at its own constant.
                if (p.permission == permission) {
                    return p;
                }
            }
            return NONE;
        }

        /**
         * null for NONE.
         */
        public Permission getPermission() {
            return permission;
        }

        @Override
        public byte getCode() {
            return code;
        }
    }
}
