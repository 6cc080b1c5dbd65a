package com.naver.kaleido;

/**
 * What all users, and all logged-in users, may do with a data type. The code is a bit set: 1 all
 * users read, 2 all users write, 4 logged-in users read, 8 logged-in users write.
 */
public enum PublicPermission implements KaleidoPermission {
    ALL_NONE_LOGIN_NONE((byte) 0),
    ALL_NONE_LOGIN_READ((byte) 4),
    ALL_NONE_LOGIN_READ_WRITE((byte) 12),
    ALL_READ_LOGIN_READ((byte) 5),
    ALL_READ_LOGIN_READ_WRITE((byte) 13),
    ALL_READ_WRITE_LOGIN_READ_WRITE((byte) 15);

    private static final byte ALL_READ = 1;
    private static final byte ALL_WRITE = 2;
    private static final byte LOGIN_READ = 4;
    private static final byte LOGIN_WRITE = 8;

    private final byte code;

    PublicPermission(byte code) {
        this.code = code;
    }

    public static PublicPermission fromCode(byte code) {
        for (PublicPermission p : values()) {
            if (p.code == code) {
                return p;
            }
        }
        throw new KaleidoRuntimeException("There is no PublicPermission such that code " + code);
    }

    @Override
    public byte getCode() {
        return code;
    }

    public boolean hasAllUsersReadPermission() {
        return (code & ALL_READ) != 0;
    }

    public boolean hasAllUsersWritePermission() {
        return (code & ALL_WRITE) != 0;
    }

    public boolean hasAllLoginUsersReadPermission() {
        return (code & LOGIN_READ) != 0;
    }

    public boolean hasAllLoginUsersWritePermission() {
        return (code & LOGIN_WRITE) != 0;
    }
}
