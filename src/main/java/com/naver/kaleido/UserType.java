package com.naver.kaleido;

/**
 * The kind of owner a client has. It is stored by its lowercase name, which of() reads back.
 */
public enum UserType {
    ANONYMOUS,
    NORMAL,
    MASTER;

    static UserType of(String name) {
        return valueOf(name.toUpperCase(java.util.Locale.ROOT));
    }

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
