package com.belravel.config;

/**
 * 空的R类占位。
 */

public final class R {
    private R() {}

}
