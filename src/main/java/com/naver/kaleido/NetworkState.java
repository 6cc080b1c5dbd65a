/*
 * Two network states; available() is true only for AVAILABLE.
 */
package com.naver.kaleido;

enum NetworkState {
    AVAILABLE,
    UNAVAILABLE;

    boolean available() {
        return this == AVAILABLE;
    }
}
