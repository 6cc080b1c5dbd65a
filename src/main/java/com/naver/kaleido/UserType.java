package com.naver.kaleido;

import java.util.Locale;

/**
 * The kind of owner a client has. It is stored by its lowercase name, which of() reads back.
 */
public enum UserType {
    ANONYMOUS,
    NORMAL,
    MASTER;

    static UserType of(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
