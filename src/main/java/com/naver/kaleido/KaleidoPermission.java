package com.naver.kaleido;

/**
 * A permission that an ACE can hold, by its one-byte code.
 */
interface KaleidoPermission {
    byte getCode();
}
